/*
 * Part of the start and test harness (start/), not the app: Robolectric as the app's host. The
 * app's HTTP client is Apache httpclient 4.5, as a phone's org.apache.http.legacy library would
 * serve it; android-all holds a few older classes of the same names, so org.apache.http is taken
 * from the class path (where httpclient comes first) instead.
 */
package com.pelnoren.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class AppRunner extends RobolectricTestRunner {

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("stub.api.")
                .build();
    }
}

/*
 * Stand-in for com.google.devtools.build.android.desugar.runtime.ThrowableExtension, the desugar
 * runtime class that Android build tools inject and that no package registry serves. Only
 * printStackTrace is used; it hands on to Throwable.printStackTrace().
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}

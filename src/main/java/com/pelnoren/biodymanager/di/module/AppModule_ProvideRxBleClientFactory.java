/*
 * Wraps AppModule.provideRxBleClient as a Dagger Factory. Each get() pulls a Context from the
 * provider, calls the module method, and throws NullPointerException if it returns null. create()
 * is a static constructor. proxyProvideRxBleClient skips that check and returns the module's
 * result as is.
 */
package com.pelnoren.biodymanager.di.module;

import android.content.Context;

import com.polidea.rxandroidble.RxBleClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideRxBleClientFactory implements Factory<RxBleClient> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public AppModule_ProvideRxBleClientFactory(
      AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public RxBleClient get() {
    // Each call builds a new client through RxBleClient.create, because this factory stores
    // nothing between calls.
    return
        Preconditions.checkNotNull(
            module.provideRxBleClient(contextProvider.get()),
            "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<RxBleClient> create(
      AppModule module, Provider<Context> contextProvider) {
    return new AppModule_ProvideRxBleClientFactory(module, contextProvider);
  }

  /**
   * Proxies {@link AppModule#provideRxBleClient(Context)}.
   */
  public static RxBleClient proxyProvideRxBleClient(AppModule instance, Context context) {
    return instance.provideRxBleClient(context);
  }
}

/*
 * Wraps AppModule.provideBluetoothAdapter as a Dagger Factory. Each get() takes a Context from the
 * supplied provider, calls the module method, and throws NullPointerException with a message if
 * the result is null. create() is a static constructor. proxyProvideBluetoothAdapter calls the
 * module method directly without that null check.
 */
package com.pelnoren.biodymanager.di.module;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideBluetoothAdapterFactory
    implements Factory<BluetoothAdapter> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public AppModule_ProvideBluetoothAdapterFactory(
      AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public BluetoothAdapter get() {
    // No caching happens here: every call runs the module method again, including its log line.
    return
        Preconditions.checkNotNull(
            module.provideBluetoothAdapter(contextProvider.get()),
            "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BluetoothAdapter> create(
      AppModule module, Provider<Context> contextProvider) {
    return new AppModule_ProvideBluetoothAdapterFactory(module, contextProvider);
  }

  /**
   * Proxies {@link AppModule#provideBluetoothAdapter(Context)}.
   */
  public static BluetoothAdapter proxyProvideBluetoothAdapter(
      AppModule instance, Context context) {
    return instance.provideBluetoothAdapter(context);
  }
}

/*
 * Wires AppModule's providers together: one Context factory feeds the BluetoothAdapter and
 * RxBleClient factories, and the two getter methods hand out what those providers return. build
 * refuses to run until appModule has been given, and initialize creates every factory once, in the
 * constructor, so the module is fixed for the component's whole life.
 */
package com.pelnoren.biodymanager.di.component;

import android.bluetooth.BluetoothAdapter;

import com.pelnoren.biodymanager.BiodyManagerApplication;
import com.pelnoren.biodymanager.di.module.AppModule;
import com.pelnoren.biodymanager.di.module.AppModule_ProvideBluetoothAdapterFactory;
import com.pelnoren.biodymanager.di.module.AppModule_ProvideContextFactory;
import com.pelnoren.biodymanager.di.module.AppModule_ProvideRxBleClientFactory;
import com.polidea.rxandroidble.RxBleClient;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * The @Singleton application component. Both providers are wrapped in DoubleCheck, so the whole
 * app shares one BluetoothAdapter and one RxBleClient, each built on first use.
 */
public final class DaggerAppComponent implements AppComponent {
  /**
   * Not wrapped in DoubleCheck, so each get calls provideContext again; here it is asked only when
   * one of the two singletons is first built.
   */
  private AppModule_ProvideContextFactory provideContextProvider;

  private Provider<BluetoothAdapter> provideBluetoothAdapterProvider;

  private Provider<RxBleClient> provideRxBleClientProvider;

  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    // Must be created first, because both factories below take it as their context source.
    this.provideContextProvider = AppModule_ProvideContextFactory.create(builder.appModule);
    this.provideBluetoothAdapterProvider =
        DoubleCheck.provider(
            AppModule_ProvideBluetoothAdapterFactory.create(
                builder.appModule, provideContextProvider));
    this.provideRxBleClientProvider =
        DoubleCheck.provider(
            AppModule_ProvideRxBleClientFactory.create(builder.appModule, provideContextProvider));
  }

  @Override
  public BluetoothAdapter bluetoothAdapter() {
    // The first call builds the adapter through the module, and every later call returns that same
    // instance.
    return provideBluetoothAdapterProvider.get();
  }

  @Override
  public RxBleClient rxBleClient() {
    return provideRxBleClientProvider.get();
  }

  @Override
  public void inject(BiodyManagerApplication biodyManagerApplication) {
    // BiodyManagerApplication has no @Inject members, so there is nothing to fill.
  }

  public static final class Builder {
    private AppModule appModule;

    private Builder() {}

    /**
     * Throws IllegalStateException when appModule was never called.
     */
    public AppComponent build() {
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }

    public Builder appModule(AppModule appModule) {
      // A null module is rejected here, at set time, rather than later when build runs.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}

/*
 * Builds a ServiceComponent that fills a BioManagerBleService's RxBleClient and BluetoothAdapter
 * fields from an AppComponent supplied to its Builder. The Builder must be given that AppComponent
 * before build(), which otherwise throws IllegalStateException. The ServiceModule setter only
 * null-checks its argument and keeps nothing. Each inject call fetches both objects from the
 * AppComponent again, so the service gets whatever instances that component hands out.
 */
package com.pelnoren.biodymanager.di.component;

import com.pelnoren.biodymanager.ble.module.base.BleService_MembersInjector;
import com.pelnoren.biodymanager.ble.module.bioManager.BioManagerBleService;
import com.pelnoren.biodymanager.di.module.ServiceModule;

import dagger.internal.Preconditions;

public final class DaggerServiceComponent implements ServiceComponent {
  private AppComponent appComponent;

  private DaggerServiceComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    this.appComponent = builder.appComponent;
  }

  @Override
  public void inject(BioManagerBleService service) {
    injectBioManagerBleService(service);
  }

  private BioManagerBleService injectBioManagerBleService(BioManagerBleService instance) {
    // A null from either accessor throws NullPointerException here, before anything is written to
    // the service.
    BleService_MembersInjector.injectRxBleClient(
        instance,
        Preconditions.checkNotNull(
            appComponent.rxBleClient(), "Cannot return null from a non-@Nullable component method"));
    BleService_MembersInjector.injectBluetoothAdapter(
        instance,
        Preconditions.checkNotNull(
            appComponent.bluetoothAdapter(),
            "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  public static final class Builder {
    private AppComponent appComponent;

    private Builder() {}

    public ServiceComponent build() {
      // This check is the only required step; a builder with no AppComponent fails here rather
      // than at injection time.
      if (appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerServiceComponent(this);
    }

    /**
     * @deprecated This module is declared, but an instance is not used in the component. This method
     *     is a no-op.
     */
    @Deprecated
    public Builder serviceModule(ServiceModule serviceModule) {
      Preconditions.checkNotNull(serviceModule);
      return this;
    }

    public Builder appComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }
}

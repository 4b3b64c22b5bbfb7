package com.pelnoren.biodymanager.di.component;

import com.pelnoren.biodymanager.ble.ui.BleActivity;
import com.pelnoren.biodymanager.ble.ui.BleActivity_MembersInjector;
import com.pelnoren.biodymanager.di.module.ActivityModule;

import dagger.internal.Preconditions;

/**
 * Holds only the AppComponent. The injected BluetoothAdapter is fetched from it on each inject
 * call, so every activity gets the application's single adapter.
 */
public final class DaggerActivityComponent implements ActivityComponent {
  private AppComponent appComponent;

  private DaggerActivityComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    this.appComponent = builder.appComponent;
  }

  @Override
  public void inject(BleActivity activity) {
    injectBleActivity(activity);
  }

  private BleActivity injectBleActivity(BleActivity instance) {
    BleActivity_MembersInjector.injectBluetoothAdapter(
        instance,
        Preconditions.checkNotNull(
            appComponent.bluetoothAdapter(),
            "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  public static final class Builder {
    private AppComponent appComponent;

    private Builder() {}

    public ActivityComponent build() {
      if (appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerActivityComponent(this);
    }

    /**
     * @deprecated This module is declared, but an instance is not used in the component. This method
     *     is a no-op.
     */
    @Deprecated
    public Builder activityModule(ActivityModule activityModule) {
      Preconditions.checkNotNull(activityModule);
      return this;
    }

    public Builder appComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }
}

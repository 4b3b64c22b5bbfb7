/*
 * Dagger members injector that supplies BioManagerBleService with the RxBleClient and
 * BluetoothAdapter its BleService base class declares, each taken from its own Provider.
 */
package com.pelnoren.biodymanager.ble.module.bioManager;

import android.bluetooth.BluetoothAdapter;

import com.pelnoren.biodymanager.ble.module.base.BleService_MembersInjector;
import com.polidea.rxandroidble.RxBleClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BioManagerBleService_MembersInjector implements MembersInjector<BioManagerBleService> {
  private final Provider<RxBleClient> rxBleClientProvider;

  private final Provider<BluetoothAdapter> bluetoothAdapterProvider;

  public BioManagerBleService_MembersInjector(Provider<RxBleClient> rxBleClientProvider,
      Provider<BluetoothAdapter> bluetoothAdapterProvider) {
    this.rxBleClientProvider = rxBleClientProvider;
    this.bluetoothAdapterProvider = bluetoothAdapterProvider;
  }

  public static MembersInjector<BioManagerBleService> create(
      Provider<RxBleClient> rxBleClientProvider,
      Provider<BluetoothAdapter> bluetoothAdapterProvider) {
    return new BioManagerBleService_MembersInjector(rxBleClientProvider, bluetoothAdapterProvider);
  }

  @Override
  public void injectMembers(BioManagerBleService instance) {
    // Delegates to the base class injector's static setters, so the fields filled are the
    // inherited ones. get() is called on every injection, so whether instances are shared depends
    // on the providers.
    BleService_MembersInjector.injectRxBleClient(instance, rxBleClientProvider.get());
    BleService_MembersInjector.injectBluetoothAdapter(instance, bluetoothAdapterProvider.get());
  }
}

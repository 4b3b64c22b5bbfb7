/*
 * Fills the two BLE dependencies of a BleService from providers. create builds the injector around
 * one provider for the BLE client and one for the Bluetooth adapter; injectMembers asks each
 * provider once per call, client first, and passes the results to the static setters, which write
 * the service's fields directly and can also be called on their own.
 */
package com.pelnoren.biodymanager.ble.module.base;

import android.bluetooth.BluetoothAdapter;

import com.polidea.rxandroidble.RxBleClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BleService_MembersInjector implements MembersInjector<BleService> {
  private final Provider<RxBleClient> rxBleClientProvider;

  private final Provider<BluetoothAdapter> bluetoothAdapterProvider;

  public BleService_MembersInjector(
      Provider<RxBleClient> rxBleClientProvider,
      Provider<BluetoothAdapter> bluetoothAdapterProvider) {
    this.rxBleClientProvider = rxBleClientProvider;
    this.bluetoothAdapterProvider = bluetoothAdapterProvider;
  }

  public static MembersInjector<BleService> create(
      Provider<RxBleClient> rxBleClientProvider,
      Provider<BluetoothAdapter> bluetoothAdapterProvider) {
    return new BleService_MembersInjector(rxBleClientProvider, bluetoothAdapterProvider);
  }

  @Override
  public void injectMembers(BleService instance) {
    // Each call takes fresh values from get(), so whether instances are shared depends on the
    // providers.
    injectRxBleClient(instance, rxBleClientProvider.get());
    injectBluetoothAdapter(instance, bluetoothAdapterProvider.get());
  }

  public static void injectRxBleClient(
      BleService instance, RxBleClient rxBleClient) {
    instance.rxBleClient = rxBleClient;
  }

  public static void injectBluetoothAdapter(
      BleService instance, BluetoothAdapter bluetoothAdapter) {
    instance.bluetoothAdapter = bluetoothAdapter;
  }
}

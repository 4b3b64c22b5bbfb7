/*
 * Sets BleActivity's injected bluetoothAdapter field from a Provider. injectMembers calls
 * provider.get on every injection, so whether instances share one adapter depends on the provider.
 * The static injectBluetoothAdapter writes a given adapter straight into the field.
 */
package com.pelnoren.biodymanager.ble.ui;

import android.bluetooth.BluetoothAdapter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BleActivity_MembersInjector implements MembersInjector<BleActivity> {
    private final Provider<BluetoothAdapter> bluetoothAdapterProvider;

    public BleActivity_MembersInjector(Provider<BluetoothAdapter> bluetoothAdapterProvider) {
        this.bluetoothAdapterProvider = bluetoothAdapterProvider;
    }

    public static MembersInjector<BleActivity> create(Provider<BluetoothAdapter> bluetoothAdapterProvider) {
        return new BleActivity_MembersInjector(bluetoothAdapterProvider);
    }

    @Override
    public void injectMembers(BleActivity instance) {
        injectBluetoothAdapter(instance, bluetoothAdapterProvider.get());
    }

    public static void injectBluetoothAdapter(BleActivity instance, BluetoothAdapter bluetoothAdapter) {
        instance.bluetoothAdapter = bluetoothAdapter;
    }
}

/*
 * Base for device models, holding the BLE library device each one wraps.
 */
package com.pelnoren.biodymanager.ble.model;

import com.polidea.rxandroidble.RxBleDevice;

public abstract class BMDevice {

   private RxBleDevice bleDevice;

    public BMDevice(RxBleDevice device) {
        this.bleDevice = device;
    }

    public RxBleDevice getDevice() {
        return bleDevice;
    }
}

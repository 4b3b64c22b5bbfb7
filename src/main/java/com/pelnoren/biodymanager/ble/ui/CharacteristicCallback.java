package com.pelnoren.biodymanager.ble.ui;

import android.support.annotation.Nullable;

import com.pelnoren.biodymanager.ble.model.characteristic.Characteristic;

/**
 * A callback that receives a characteristic value, possibly null.
 */
public interface CharacteristicCallback<T extends Characteristic> {
    /**
     * May receive null. subscribeToDeviceChar invokes this on the main thread.
     */
    void call(@Nullable T characteristic);
}

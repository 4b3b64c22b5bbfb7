/*
 * Contract for characteristics that decode raw integer readings for a device.
 */
package com.pelnoren.biodymanager.ble.model.characteristic;

import com.pelnoren.biodymanager.ble.model.biodyManagerDevices.BioManagerDevice;

public interface ReadableCharacteristic {

    void readValue(int[] data, BioManagerDevice device);

    boolean isReaded(BioManagerDevice device);
}

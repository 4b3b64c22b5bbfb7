/*
 * Device model that keeps its characteristics in a map keyed by UUID; the constructor registers
 * one DeviceCharacteristic under BMConstants.DEVICE_UUID, and getDeviceCharacteristic returns it
 * so callers can feed it raw readings and query the decoded values.
 */
package com.pelnoren.biodymanager.ble.model.biodyManagerDevices;

import com.pelnoren.biodymanager.ble.model.BMDevice;
import com.pelnoren.biodymanager.ble.model.characteristic.Characteristic;
import com.pelnoren.biodymanager.ble.model.characteristic.biomanager.DeviceCharacteristic;
import com.pelnoren.biodymanager.ble.utils.BMConstants;
import com.polidea.rxandroidble.RxBleDevice;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BioManagerDevice extends BMDevice {

    private static final String TAG = "BioManagerDevice";

    BMDevice device;

    private final Map<UUID, Characteristic> characteristicsMap = new HashMap<>();

    public BioManagerDevice(RxBleDevice device) {

        super(device);
        DeviceCharacteristic deviceCharacteristic = new DeviceCharacteristic();
        characteristicsMap.put(BMConstants.DEVICE_UUID, deviceCharacteristic);

    }

    public DeviceCharacteristic getDeviceCharacteristic() {
        // The cast holds because the constructor stores a DeviceCharacteristic under this key and
        // this class never replaces it.
        return (DeviceCharacteristic) characteristicsMap.get(BMConstants.DEVICE_UUID);
    }
}

package com.pelnoren.biodymanager.ble.utils;

import java.util.UUID;

/**
 * Constants of the "XPERT" BLE meter.
 */
public class BMConstants {

    /** The meter's notify characteristic: one big-endian 16-bit value a notification. */
    public static final UUID DEVICE_UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");

}

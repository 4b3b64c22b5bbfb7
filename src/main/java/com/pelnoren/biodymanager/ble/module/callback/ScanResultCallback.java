package com.pelnoren.biodymanager.ble.module.callback;

import com.pelnoren.biodymanager.ble.model.BleScanResult;

/**
 * A callback that receives a BLE scan result.
 */
public interface ScanResultCallback {
    /**
     * Called once for each result from the bound service's scan stream.
     */
    void call(BleScanResult result);
}

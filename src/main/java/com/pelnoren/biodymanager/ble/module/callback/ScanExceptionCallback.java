package com.pelnoren.biodymanager.ble.module.callback;

import com.pelnoren.biodymanager.ble.exception.BleScanOperationException;

/**
 * A callback that receives a BLE scan exception.
 */
public interface ScanExceptionCallback {
    /**
     * BleActivity.subscribeToScanException passes each scan failure from the bound service here.
     */
    void call(BleScanOperationException exception);
}

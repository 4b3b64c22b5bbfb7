/*
 * Holds a snapshot of devices mapped to integer scores and returns them sorted.
 */
package com.pelnoren.biodymanager.ble.model;

import com.polidea.rxandroidble.RxBleDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleScanResult {

    private final Map<RxBleDevice, Integer> scanResultMap = new HashMap<>();


    /**
     * putAll copies the entries, so later changes to the caller's map do not show up here.
     */
    public BleScanResult(Map<RxBleDevice, Integer> scanResultMap) {
        this.scanResultMap.putAll(scanResultMap);
    }

    public List<RxBleDevice> getDevices() {
        // order scan results - higher rssi first; devices with equal RSSI are all kept
        List<RxBleDevice> devices = new ArrayList<RxBleDevice>(scanResultMap.keySet());
        // Descending order: with a at -40 and b at -70, compare(-70, -40) is negative, so a comes
        // first; a null value would throw when unboxed.
        Collections.sort(devices, (a, b) -> Integer.compare(scanResultMap.get(b), scanResultMap.get(a)));
        return devices;
    }
}

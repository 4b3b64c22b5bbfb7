package com.pelnoren.biodymanager.ble.model;

import com.polidea.rxandroidble.RxBleDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class BleScanResult {

    private final Map<RxBleDevice, Integer> scanResultMap = new HashMap<>();


    /**
     * Entries are copied, so later changes to the caller's map do not affect this result.
     */
    public BleScanResult(Map<RxBleDevice, Integer> scanResultMap) {
        this.scanResultMap.putAll(scanResultMap);
    }

    /**
     * Devices come back ordered by descending RSSI, e.g. -40 before -70.
     */
    public List<RxBleDevice> getDevices() {
        // order scan results - higher rssi first
        SortedMap<Integer, RxBleDevice> sortedRssiMap = new TreeMap<>(Collections.reverseOrder());

        for (Map.Entry<RxBleDevice, Integer> device : scanResultMap.entrySet()) {
            // RSSI is the key, so devices with equal RSSI overwrite each other and only one per
            // value is returned.
            sortedRssiMap.put(device.getValue(), device.getKey());
        }
        return new ArrayList<RxBleDevice>(sortedRssiMap.values());
    }
}

/*
 * Decodes one reading of eleven integers into a battery level and five pairs of a and z values,
 * each stored as the distance of a raw entry from its own fixed offset. readValue has to run
 * before the getters, and the z getters also fold any value above 999 back into the stored field.
 */
package com.pelnoren.biodymanager.ble.model.characteristic.biomanager;

import android.support.annotation.NonNull;

import com.pelnoren.biodymanager.ble.model.biodyManagerDevices.BioManagerDevice;
import com.pelnoren.biodymanager.ble.model.characteristic.Characteristic;
import com.pelnoren.biodymanager.ble.model.characteristic.ReadableCharacteristic;
import com.pelnoren.biodymanager.ble.utils.BMConstants;

import java.util.UUID;

public class DeviceCharacteristic extends Characteristic implements ReadableCharacteristic {
    int battery_level;
    int a_5;
    int a_50;
    int a_20;
    int a_100;
    int a_200;
    double z_5;
    double z_50;
    double z_20;
    double z_100;
    double z_200;

    @Override
    @NonNull
    public UUID getUuid() {
        return BMConstants.DEVICE_UUID;
    }


    /**
     * data needs at least eleven entries, or indexing past its end throws
     * ArrayIndexOutOfBoundsException; the offsets rise by 5000 per entry and alternate between z
     * and a fields, so data[1] = 5320 gives z_5 = 320.
     */
    @Override
    public void readValue(int[] data, BioManagerDevice device) {
        battery_level = data[0];
        z_5      = Math.abs(5000  -  data[1]);
        a_5      = Math.abs(10000 -  data[2]);
        z_50    = Math.abs(15000 -  data[3]);
        a_50    = Math.abs(20000 -  data[4]);
        z_200   = Math.abs(25000 -  data[5]);
        a_200   = Math.abs(30000 -  data[6]);
        z_20    = Math.abs(35000 -  data[7]);
        a_20    = Math.abs(40000 -  data[8]);
        z_100   = Math.abs(45000 -  data[9]);
        a_100   = Math.abs(50000 -  data[10]);
    }

    public int getBattery_level(){ return battery_level; }


    public int getA_5() {
        return a_5;
    }


    public int getA_50() {
        return a_50;
    }


    public int getA_20() {
        return a_20;
    }


    public int getA_100() {
        return a_100;
    }

    public int getA_200() {
        return a_200;
    }


    /**
     * A value above 999 is replaced in place by its distance to the next multiple of 1000: 1320
     * gives ceil(1.32) = 2, so |1320 - 2000| = 680; the result is always below 1000, so later
     * calls return it unchanged.
     */
    public double getZ_5() {
        if (z_5 > 999)
            z_5 = Math.abs(z_5 -((Math.ceil(z_5/1000))*1000));
        return z_5;
    }


    public double getZ_50() {
        if (z_50 > 999) {
            z_50 = Math.abs(z_50 -((Math.ceil(z_50/1000))*1000));
        }
        return z_50;
    }


    public double getZ_20() {
        if (z_20 > 999){
            // Same folding as getZ_5, except the result is truncated to a whole number before it
            // is stored.
            z_20 = (int) Math.abs(z_20 -((Math.ceil(z_20/1000))*1000));
        }
        return z_20;
    }

    public double getZ_100() {
        if (z_100 > 999) {
            z_100 = Math.abs(z_100 -((Math.ceil(z_100/1000))*1000));
        }
        return z_100;
    }


    public double getZ_200() {
        if (z_200 > 999) {
            z_200 = Math.abs(z_200 -((Math.ceil(z_200/1000))*1000));
        }
        return z_200;
    }


    @Override
    public boolean isReaded(BioManagerDevice device) {
        return false;
    }
}

/*
 * Root type for characteristics, each identified by a non-null UUID.
 */
package com.pelnoren.biodymanager.ble.model.characteristic;

import android.support.annotation.NonNull;

import java.util.UUID;

public abstract class Characteristic {


    @NonNull
    public abstract UUID getUuid();
}

/*
 * Callback run after a Bluetooth action, receiving the action string, returning a boolean.
 */
package com.pelnoren.common.callbacks;

public interface BluetoothActionCallback {

    boolean executeMeAfterMyAction(String action);

}

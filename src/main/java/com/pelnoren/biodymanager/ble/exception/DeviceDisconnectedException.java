/*
 * Checked exception that carries only a message about a lost connection.
 */
package com.pelnoren.biodymanager.ble.exception;

public class DeviceDisconnectedException extends Exception {
    public DeviceDisconnectedException(String message) {
        super(message);
    }
}

/*
 * A checked exception that carries only a message, so callers must declare or catch it.
 */
package com.pelnoren.biodymanager.ble.utils;

public class UtilityException extends Exception {

    private static final long serialVersionUID = 3545800974716581680L;

    public UtilityException(String message) {
        super(message);
    }

}

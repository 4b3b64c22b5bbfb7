package com.pelnoren.biodymanager.ble.module.callback;

/**
 * A callback that takes no arguments and returns nothing.
 */

public interface Func {
    /**
     * Runs the registered action; it takes no input and returns no result.
     */
    void call();
}

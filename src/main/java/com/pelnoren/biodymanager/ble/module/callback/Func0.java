package com.pelnoren.biodymanager.ble.module.callback;

/**
 * A callback that receives a single value of type T.
 */
public interface Func0<T> {
    /**
     * Receives a single value of type T and returns nothing to the caller.
     */
    void call(T val);
}

/*
 * Wraps a scan failure reason from the BLE library together with a marker saying whether scanning
 * or connecting failed; the reason goes to the library exception unchanged and the marker is read
 * back through getOperation.
 */
package com.pelnoren.biodymanager.ble.exception;

import android.support.annotation.IntDef;

import com.polidea.rxandroidble.exceptions.BleScanException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BleScanOperationException extends BleScanException {

    public static final int SCAN_OPERATION = 0;
    public static final int CONNECT_OPERATION = 1;

    /**
     * SOURCE retention limits the allowed values to compile-time checks, so nothing enforces them
     * at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SCAN_OPERATION, CONNECT_OPERATION})
    public @interface Operation {}

    @Operation
    private final int operation;

    public BleScanOperationException(int reason, @Operation int operation) {
        super(reason);
        this.operation = operation;
    }

    public BleScanOperationException(int reason, @Operation int operation, Throwable cause) {
        super(reason, cause);
        this.operation = operation;
    }

    @Operation
    public int getOperation() {
        return this.operation;
    }
}

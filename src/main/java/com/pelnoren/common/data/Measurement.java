package com.pelnoren.common.data;

/**
 * The newMeasurement reply, read with Gson: {"status":..., "measurementId":...}.
 */
public class Measurement {

    private boolean status;
    private int measurementId;

    public boolean isStatus() {
        return status;
    }

    public int getMeasurementId() {
        return measurementId;
    }
}

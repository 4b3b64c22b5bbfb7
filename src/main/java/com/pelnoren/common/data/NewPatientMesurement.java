package com.pelnoren.common.data;

/**
 * The newPatient reply, read with Gson: {"status":..., "measurementId":..., "patientId":...}.
 */
public class NewPatientMesurement {

    private boolean status;
    private int measurementId;
    private int patientId;

    public boolean isStatus() {
        return status;
    }

    public int getMeasurementId() {
        return measurementId;
    }

    public int getPatientId() {
        return patientId;
    }
}

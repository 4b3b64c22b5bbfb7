/*
 * Mutable data holder pairing a patient id and name with impedance and phase values in five pairs
 * suffixed 5, 20, 50, 100 and 200. Every reading is kept as a String, so no numeric parsing, range
 * check or validation happens here. Each field has a plain getter and setter.
 */
package com.pelnoren.common.data;

public class BiodySync {


    /**
     * Primitive int, so it stays 0 when the no-argument constructor is used and no setter is
     * called.
     */
    private int idPatient;
    /**
     * Stored alongside idPatient; nothing here checks that the two refer to the same patient.
     */
    private String patientName;
    /**
     * Each impedance field pairs with the phase field of the same suffix, for example impedance5
     * with phase5.
     */
    private String impedance5;
    private String phase5;
    private String impedance20;
    private String phase20;
    private String impedance50;
    private String phase50;
    private String impedance100;
    private String phase100;
    private String impedance200;
    private String phase200;

    /**
     * Argument order differs from field order: impedance5 comes before patientName, so swapping
     * those two String arguments still compiles but stores each value in the other's field.
     */
    public BiodySync(int idPatient, String impedance5, String patientName, String phase5, String impedance20, String phase20, String impedance50, String phase50, String impedance100, String phase100, String impedance200, String phase200) {
        this.idPatient = idPatient;
        this.impedance5 = impedance5;
        this.patientName = patientName;
        this.phase5 = phase5;
        this.impedance20 = impedance20;
        this.phase20 = phase20;
        this.impedance50 = impedance50;
        this.phase50 = phase50;
        this.impedance100 = impedance100;
        this.phase100 = phase100;
        this.impedance200 = impedance200;
        this.phase200 = phase200;
    }

    /**
     * Leaves every String field null and idPatient 0 until setters fill them.
     */
    public BiodySync() {
    }

    public int getIdPatient() {
        return idPatient;
    }

    public void setIdPatient(int idPatient) {
        this.idPatient = idPatient;
    }

    /**
     * Getters and setters return and store the references as given, with no null checks.
     */
    public String getPhase200() {
        return phase200;
    }

    public void setPhase200(String phase200) {
        this.phase200 = phase200;
    }

    public String getImpedance200() {
        return impedance200;
    }

    public void setImpedance200(String impedance200) {
        this.impedance200 = impedance200;
    }

    public String getPhase100() {
        return phase100;
    }

    public void setPhase100(String phase100) {
        this.phase100 = phase100;
    }

    public String getImpedance100() {
        return impedance100;
    }

    public void setImpedance100(String impedance100) {
        this.impedance100 = impedance100;
    }

    public String getPhase50() {
        return phase50;
    }

    public void setPhase50(String phase50) {
        this.phase50 = phase50;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getImpedance5() {
        return impedance5;
    }

    public void setImpedance5(String impedance5) {
        this.impedance5 = impedance5;
    }

    public String getPhase5() {
        return phase5;
    }

    public void setPhase5(String phase5) {
        this.phase5 = phase5;
    }

    public String getImpedance20() {
        return impedance20;
    }

    public void setImpedance20(String impedance20) {
        this.impedance20 = impedance20;
    }

    public String getPhase20() {
        return phase20;
    }

    public void setPhase20(String phase20) {
        this.phase20 = phase20;
    }

    public String getImpedance50() {
        return impedance50;
    }

    public void setImpedance50(String impedance50) {
        this.impedance50 = impedance50;
    }
}

package com.pelnoren.common.data;

/**
 * One patient of the patientList reply (and of the cached PatientsList file), read with Gson.
 */
public class Patient {

    private int id;
    private String firstName;
    private String lastName;
    private String birthDate;

    public int getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getBirthDate() {
        return birthDate;
    }
}

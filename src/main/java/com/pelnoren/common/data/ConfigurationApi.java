/*
 * Web service endpoints, client identification constants and a process-wide language setting, all
 * held in static state. Most endpoints embed a %s that callers must fill before use.
 */
package com.pelnoren.common.data;

import java.util.Locale;

public class ConfigurationApi {

    public static final String BASE_URL = "https://api.example/";
    public static final String SERVICE_LOGIN = BASE_URL + "api/login_check";
    /**
     * The %s is the first path segment after the base, so formatting with "x" yields the base
     * followed by "x/api/v1/requestResetPassword".
     */
    public static final String SERVICE_RESET_PASSWORD = BASE_URL + "%s/api/v1/requestResetPassword";
    public static final String SERVICE_NEW_PATIENT = BASE_URL + "%s/api/v1/newPatient";
    public static final String SERVICE_LIST_PHYSICAL_ACTIVITIES = BASE_URL + "%s/api/v1/physicalActivities";
    public static final String SERVICE_PATIENTS_LIST = BASE_URL + "%s/api/v1/patientList";
    public static final String SERVICE_NEW_MEASUREMENT = BASE_URL + "%s/api/v1/newMeasurement";
    public static final String SERVICE_GROUP_NAME = BASE_URL + "%s/api/v1/checkGroupName";

    public static final String APPLICATION_NAME = "BiodyManagerAndroid";
    public static final String APPLICATION_VERSION = "2.1.2";

    /**
     * Taken from the default locale once at class initialization; later locale changes apply only
     * through setLanguage.
     */
    private static String language = Locale.getDefault().getLanguage();

    public static String getLanguage() {
        return language;
    }

    public static void setLanguage(String language) {
        ConfigurationApi.language = language;
    }

}

package com.pelnoren.common.data;

/**
 * One physical-activity entry of the spinnerList reply (and of spinner.json), read with Gson.
 */
public class SpinnerAthlet {

    private String name;
    private String athleticName;

    public String getName() {
        return name;
    }

    public String getAthleticName() {
        return athleticName;
    }
}

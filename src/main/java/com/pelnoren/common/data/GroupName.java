package com.pelnoren.common.data;

/**
 * The checkGroupName reply, read with Gson: {"status":...}.
 */
public class GroupName {

    private boolean status;

    public boolean isStatus() {
        return status;
    }
}

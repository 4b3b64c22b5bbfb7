package com.pelnoren.common.data;

/**
 * The requestResetPassword reply, read with Gson: {"status":...}.
 */
public class ForgottenPassword {

    private boolean status;

    public boolean isStatus() {
        return status;
    }
}

/*
 * Callback receiving an asynchronous task's JSON response string once it finishes.
 */
package com.pelnoren.common.callbacks;

public interface AsyncTaskCallback {

    void onAsyncTaskFinished(String jsonResponse);

}

package com.pelnoren.common.helpers;

import android.content.Context;

import java.io.File;

/**
 * Deletes files that JsonFileHelper wrote in the app's files directory.
 */
public class FileHelper {

    /**
     * Returns true when the file was deleted; a missing file gives false.
     */
    public static boolean deleteFile(Context context, String name) {
        File file = JsonFileHelper.getFile(context, name);
        return file.exists() && file.delete();
    }
}

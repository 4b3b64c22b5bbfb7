/*
 * Maps each name straight to a file in getFilesDir, then reads or replaces that file as a whole.
 * getData reads in 4096-byte chunks into memory and decodes the bytes as UTF-8 at the end.
 * saveData truncates the file and writes the new text. Neither method throws on an IOException:
 * both log it under TAG, getData returns null, and saveData gives the caller no signal.
 */
package com.pelnoren.common.helpers;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes whole text files (the JSON caches and queues) in the app's files directory.
 */
public class JsonFileHelper {

    private static final String TAG = "JsonFileHelper";

    static File getFile(Context context, String name) {
        // The name is appended unchanged, and FileHelper.deleteFile resolves its names through
        // this same method.
        return new File(context.getFilesDir().getPath() + "/" + name);
    }

    /**
     * Returns the file's text, or null when the file does not exist or cannot be read.
     */
    public static String getData(Context context, String name) {
        File file = getFile(context, name);
        if (!file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // read returns -1 at end of file, which ends the loop; a partly filled buffer is
            // copied only up to read.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding once at the end keeps a multi-byte character intact even when it is split
            // across two chunks.
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "getData " + name + ": " + e.getMessage());
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Replaces the whole file with data, written as UTF-8.
     */
    public static void saveData(Context context, String data, String name) {
        OutputStream out = null;
        try {
            // false opens the file for overwriting, not appending, so the old contents are lost
            // even if the write fails.
            out = new FileOutputStream(getFile(context, name), false);
            // A null data argument writes an empty file rather than throwing.
            out.write((data == null ? "" : data).getBytes("UTF-8"));
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "saveData " + name + ": " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}

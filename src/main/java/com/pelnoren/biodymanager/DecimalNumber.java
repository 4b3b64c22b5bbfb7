package com.pelnoren.biodymanager;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

public class DecimalNumber implements InputFilter {


    public static String TAG = "DecimalNumber";
    private Pattern pattern;

    /**
     * Each size is one more than the digits allowed, so intSize 3 allows {1,2}.
     */
    public DecimalNumber(int intSize, int decimalSize) {
        pattern = Pattern.compile("/^[0-9]{1," + (intSize -1) + "}([,.][0-9]{1," + (decimalSize -1) + "})?$/");
    }

    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Returning "" drops the typed input and null keeps it. The test is run on dest, the
            // text as it was before this edit.
            if (!pattern.matcher(dest).matches()) return ""; else return null;

    }


}

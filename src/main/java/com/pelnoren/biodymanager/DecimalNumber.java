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
        pattern = Pattern.compile("^[0-9]{1," + (intSize -1) + "}([,.][0-9]{0," + (decimalSize -1) + "})?$");
    }

    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Returning "" drops the typed input and null keeps it. The test is run on the text as
            // it would be after this edit.
            String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
            if (!pattern.matcher(result).matches()) return ""; else return null;

    }


}

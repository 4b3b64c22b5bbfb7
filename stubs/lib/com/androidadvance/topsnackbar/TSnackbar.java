/*
 * Stand-in for com.androidadvance.topsnackbar.TSnackbar (the "topsnackbar" library), which no
 * package registry serves. It offers only the members the app calls and hands each of them on to a
 * wrapped android.support.design.widget.Snackbar, so the message shows at the bottom rather than
 * the top. The snackbar's TextView carries the design library's id snackbar_text, which the build
 * also exposes as com.androidadvance.topsnackbar.R.id.snackbar_text.
 */
package com.androidadvance.topsnackbar;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.view.View;

public final class TSnackbar {

    public static final int LENGTH_INDEFINITE = Snackbar.LENGTH_INDEFINITE;
    public static final int LENGTH_SHORT = Snackbar.LENGTH_SHORT;
    public static final int LENGTH_LONG = Snackbar.LENGTH_LONG;

    private final Snackbar snackbar;

    private TSnackbar(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    @NonNull
    public static TSnackbar make(@NonNull View view, @StringRes int resId, int duration) {
        return new TSnackbar(Snackbar.make(view, resId, duration));
    }

    @NonNull
    public TSnackbar setActionTextColor(@ColorInt int color) {
        snackbar.setActionTextColor(color);
        return this;
    }

    @NonNull
    public View getView() {
        return snackbar.getView();
    }

    public void show() {
        snackbar.show();
    }
}

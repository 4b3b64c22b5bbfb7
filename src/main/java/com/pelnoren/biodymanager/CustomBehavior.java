/*
 * Keeps a view above a Snackbar in a CoordinatorLayout by shifting it up as the Snackbar slides
 * in.
 */
package com.pelnoren.biodymanager;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

public class CustomBehavior extends CoordinatorLayout.Behavior<View> {
    /**
     * This two-argument constructor lets the behavior be declared through XML layout attributes.
     */
    public CustomBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View snackbar){
       // Example: height 48 and translationY 0 give -48, lifting the view fully; while the bar is
       // still 48 below, the result is 0.
       child.setTranslationY(Math.min(0, snackbar.getTranslationY()-snackbar.getHeight()));
        return true;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dep) {

        return dep instanceof Snackbar.SnackbarLayout;

    }

}

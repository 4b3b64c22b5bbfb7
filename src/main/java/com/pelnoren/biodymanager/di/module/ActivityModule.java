/*
 * Keeps the Activity given at construction and returns it from getActivity; it declares no
 * Provides methods, so it adds nothing to the graph.
 */
package com.pelnoren.biodymanager.di.module;

import android.app.Activity;

import dagger.Module;

/**
 * @order 提供activity依赖
 */
@Module
public class ActivityModule {

    private final Activity activity;
    public ActivityModule(Activity activity) {
        this.activity = activity;
    }

    /**
     * 提供activity，如果需要添加更多的依赖
     */
    public final Activity getActivity() {
        return activity;
    }
}

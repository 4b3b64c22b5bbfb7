/*
 * Supplies app-wide objects from the application passed to its constructor. The first is that
 * application's context under the AppContext qualifier. From it come a BluetoothAdapter and an
 * RxBleClient, both marked Singleton, so a Singleton component builds each at most once. The
 * generated factories call these methods and reject a null result.
 */
package com.pelnoren.biodymanager.di.module;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.pelnoren.biodymanager.BiodyManagerApplication;
import com.pelnoren.biodymanager.di.annotation.AppContext;
import com.polidea.rxandroidble.RxBleClient;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * @order 提供全局依赖, 依赖提供者
 */
@Module
public class AppModule {
    /**
     * Log tag for the two error-level traces below, which mark each time a provider actually runs.
     */
    public static final String TAG = "AppModule";
    private final BiodyManagerApplication app;

    /***
     * @order app
     * @param application
     */
    public AppModule(BiodyManagerApplication application) {
        app = application;
    }

    /***
     * @order 获取全局context
     * @return 全局context
     */
    @AppContext
    @Provides
    Context provideContext() {
        // The application context outlives any activity, so objects built from it can be held
        // app-wide.
        return app.getApplicationContext();
    }

    /***
     * @order 提供BluetoothAdapter
     * @param context
     */
    @Provides
    @Singleton
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    BluetoothAdapter provideBluetoothAdapter(@AppContext Context context) {
        Log.e(TAG, "provideBluetoothAdapter");
        // A null adapter returned here makes the factory's null check throw instead of injecting
        // null.
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /***
     * @order 提供rxblueclient，可以查看RxBleClient.create(@NonNull Context context),
     * @param context
     */
    @Provides
    @Singleton
    RxBleClient provideRxBleClient(@AppContext Context context) {
        Log.e(TAG, "provideRxBleClient");
        return RxBleClient.create(context);
    }
}

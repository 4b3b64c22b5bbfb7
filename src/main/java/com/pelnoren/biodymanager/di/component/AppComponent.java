package com.pelnoren.biodymanager.di.component;

import android.bluetooth.BluetoothAdapter;

import com.pelnoren.biodymanager.BiodyManagerApplication;
import com.pelnoren.biodymanager.di.module.AppModule;
import com.polidea.rxandroidble.RxBleClient;

import dagger.Component;

import javax.inject.Singleton;

/**
 * @order 全局的Component
 */
@Singleton
@Component(modules = {AppModule.class})
public interface AppComponent {
    //获取bluetoothAdapter
    BluetoothAdapter bluetoothAdapter();
    //获取rxBleClient
    RxBleClient rxBleClient();
    //------------注入------------//
    //注入application
    void inject(BiodyManagerApplication biodyManagerApplication);
}

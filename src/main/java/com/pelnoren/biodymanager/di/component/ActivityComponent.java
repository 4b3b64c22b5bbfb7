package com.pelnoren.biodymanager.di.component;

import com.pelnoren.biodymanager.ble.ui.BleActivity;
import com.pelnoren.biodymanager.di.annotation.PerActivity;
import com.pelnoren.biodymanager.di.module.ActivityModule;

import dagger.Component;

/**
 * @order Activity层作用域的Component
 */

@PerActivity
@Component(dependencies = AppComponent.class, modules = {ActivityModule.class})
public interface ActivityComponent {
    //注入activity
    void inject(BleActivity activity);
}

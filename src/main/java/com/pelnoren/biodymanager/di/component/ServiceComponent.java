/*
 * Declares a PerService-scoped component that depends on AppComponent for its objects and can fill
 * a BioManagerBleService's injectable members.
 */
package com.pelnoren.biodymanager.di.component;

import com.pelnoren.biodymanager.ble.module.bioManager.BioManagerBleService;
import com.pelnoren.biodymanager.di.annotation.PerService;
import com.pelnoren.biodymanager.di.module.ServiceModule;

import dagger.Component;

/**
 * @order 注入service
 */
@PerService
@Component(dependencies = AppComponent.class, modules = ServiceModule.class)
public interface ServiceComponent {
    void inject(BioManagerBleService service);
}

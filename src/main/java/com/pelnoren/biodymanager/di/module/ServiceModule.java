/*
 * Holds a Service in a public, mutable field; it declares no Provides methods.
 */
package com.pelnoren.biodymanager.di.module;

import android.app.Service;

import dagger.Module;

/**
 * @order 依赖提供者
 */
@Module
public class ServiceModule {
    public Service service;

    public ServiceModule(Service service) {
        this.service = service;
    }
}

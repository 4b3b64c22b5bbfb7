package com.pelnoren.biodymanager.di.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

/**
 * @order Activity 级别
 */

@Scope
@Retention(RetentionPolicy.RUNTIME)
public @interface PerActivity {
    //activty层作用域
}

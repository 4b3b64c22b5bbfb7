package com.pelnoren.biodymanager.di.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

/**
 * @order service 级别
 */
@Scope
@Retention(RetentionPolicy.RUNTIME)
public @interface PerService {
}

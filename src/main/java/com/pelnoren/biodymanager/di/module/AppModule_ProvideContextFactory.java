package com.pelnoren.biodymanager.di.module;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides AppModule's @AppContext Context. Written by hand in the form dagger 2.16 generates,
 * because no annotation processor runs and provideContext is package-private, so the component in
 * di.component can only reach it through this factory.
 */
public final class AppModule_ProvideContextFactory implements Factory<Context> {
  private final AppModule module;

  public AppModule_ProvideContextFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return Preconditions.checkNotNull(
        module.provideContext(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static AppModule_ProvideContextFactory create(AppModule module) {
    return new AppModule_ProvideContextFactory(module);
  }

  /**
   * Proxies {@link AppModule#provideContext()}.
   */
  public static Context proxyProvideContext(AppModule instance) {
    return instance.provideContext();
  }
}

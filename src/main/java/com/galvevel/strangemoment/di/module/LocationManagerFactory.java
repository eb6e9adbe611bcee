/*
 * Supplies a LocationManager by asking LocationModule for one on each get, passing it the Context
 * from the given provider, and rejects a null result.
 */
package com.galvevel.strangemoment.di.module;

import android.content.Context;
import android.location.LocationManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LocationManagerFactory implements Factory<LocationManager> {
  private final LocationModule module;

  private final javax.inject.Provider<Context> contextProvider;

  /**
   * The asserts only run when JVM assertions are enabled; otherwise null arguments are stored and
   * fail later in get.
   */
  public LocationManagerFactory(LocationModule module, javax.inject.Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  /**
   * Throws NullPointerException with the message below if the module returns null, so injected
   * fields never receive null.
   */
  @Override
  public LocationManager get() {
    return Preconditions.checkNotNull(
        module.provideLocationManager(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LocationManager> create(LocationModule module, javax.inject.Provider<Context> contextProvider) {
    return new LocationManagerFactory(module, contextProvider);
  }
}

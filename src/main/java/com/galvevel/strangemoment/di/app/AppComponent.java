/*
 * Declares the singleton root Dagger component, which injects the application object and creates
 * activity subcomponents from a LocationModule.
 */
package com.galvevel.strangemoment.di.app;

import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.di.module.LocationModule;

import dagger.Component;

import javax.inject.Singleton;

@Component
@Singleton
public interface AppComponent {
  ActivitySubcomponent activitySubcomponent(LocationModule locationModule);

  void inject(MateApplication application);
}

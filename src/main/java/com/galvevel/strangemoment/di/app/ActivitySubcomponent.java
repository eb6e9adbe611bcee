/*
 * Declares a Dagger subcomponent that injects fields into a MainActivity instance.
 */
package com.galvevel.strangemoment.di.app;

import com.galvevel.strangemoment.ui.activity.MainActivity;

import dagger.Subcomponent;

@Subcomponent
public interface ActivitySubcomponent {
    void inject(MainActivity mainActivity);
}

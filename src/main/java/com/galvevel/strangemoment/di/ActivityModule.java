/*
 * Dagger module that exposes the activity it was built with as a Context. Each provideContext call
 * returns that activity's getBaseContext, not the activity itself.
 */
package com.galvevel.strangemoment.di;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import dagger.Module;
import dagger.Provides;

@Module
public abstract class ActivityModule {

    private final AppCompatActivity activity;

    public ActivityModule(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Provides
    public final Context provideContext() {
        return this.activity.getBaseContext();
    }
}

/*
 * Supplies the Context from an ActivityModule to the Dagger graph. get throws NullPointerException
 * if the module returns null, and create is a static shortcut for the constructor.
 */
package com.galvevel.strangemoment.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ActivityContextFactory implements Factory<Context> {

    private final ActivityModule module;

    public ActivityContextFactory(ActivityModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public Context get() {
        return Preconditions.checkNotNull(this.module.provideContext(), "Cannot return null from a non-@Nullable @Provides method");
    }


    public static Factory<Context> create(ActivityModule module) {
        return new ActivityContextFactory(module);
    }


}

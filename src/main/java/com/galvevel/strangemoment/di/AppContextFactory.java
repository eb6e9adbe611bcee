/*
 * Supplies the AppModule's Context, which is the application instance itself, to the Dagger graph.
 * get rejects a null result with a NullPointerException.
 */
package com.galvevel.strangemoment.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppContextFactory implements Factory<Context> {

    private final AppModule module;

    public  AppContextFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public Context get() {
        return Preconditions.checkNotNull(this.module.provideContext(), "Cannot return null from a non-@Nullable @Provides method");
    }


    public static Factory<Context> create (AppModule module) {
        return new AppContextFactory(module);
    }
}

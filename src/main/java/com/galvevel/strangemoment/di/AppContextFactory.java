package com.galvevel.strangemoment.di;

import android.content.Context;

import dagger.a.b_2;
import dagger.a.c_2;

public final class AppContextFactory implements b_2 {

    private final AppModule module;

    public  AppContextFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    /**
     * Returns the application as Context, asking the module again on each call.
     */
    public Context get() {
        return c_2.a(this.module.provideContext(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Object b() {
        return this.get();
    }

    public static b_2<Context> create (AppModule module) {
        return new AppContextFactory(module);
    }
}

package com.galvevel.strangemoment.di;

import android.content.Context;

import dagger.a.b_2;
import dagger.a.c_2;

/**
 * Calls the module on every get() and keeps no instance of its own.
 */
public final class ActivityContextFactory implements b_2 {

    private final ActivityModule module;

    public ActivityContextFactory(ActivityModule module) {
        // Checked only when Java assertions are enabled.
        assert module != null;
        this.module = module;
    }

    public Context get() {
        return c_2.a(this.module.provideContext(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Object b() {
        return this.get();
    }

    public static b_2<Context> create(ActivityModule module) {
        return new ActivityContextFactory(module);
    }


}

package com.galvevel.strangemoment.di;

import com.galvevel.strangemoment.MateApplication;

import dagger.a.b_2;
import dagger.a.c_2;

public final class AppApplicationFactory implements b_2 {

    private final AppModule module;

    public AppApplicationFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    /**
     * Asks the module on every call; this factory does not cache the application.
     */
    public MateApplication get() {
        return c_2.a(this.module.provideApplication(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Object b() {
        return this.get();
    }

    public static b_2<MateApplication> create(AppModule module) {
        return new AppApplicationFactory(module);
    }
}

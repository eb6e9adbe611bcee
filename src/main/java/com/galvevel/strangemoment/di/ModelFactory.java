package com.galvevel.strangemoment.di;

import com.galvevel.strangemoment.d.ApiClient;

import dagger.a.b_2;
import dagger.a.c_2;

public final class ModelFactory implements b_2 {

    private final AppModule module;

    public ModelFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    /**
     * Each call returns a new ApiClient; this factory does not reuse instances.
     */
    public ApiClient get() {
        return c_2.a(this.module.provideModel(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Object b() {
        return this.get();
    }

    public static b_2<ApiClient> create(AppModule module) {
        return new ModelFactory(module);
    }

}

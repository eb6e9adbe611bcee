package com.galvevel.strangemoment.di;

import android.content.Context;

import com.galvevel.strangemoment.util.gifcacheview.GifDiskCache;

import dagger.a.b_2;
import dagger.a.c_2;

import javax.inject.Provider;

public final class GifCacheFactory implements b_2 {

    private final AppModule module;
    private final Provider<Context> contextProvider;

    public GifCacheFactory(AppModule module, Provider<Context> contextProvider) {
        assert module != null;
        this.module = module;
        // Both asserts run only when Java assertions are enabled.
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    /**
     * Each call fetches a context and builds a new GifDiskCache; this factory never reuses one.
     */
    public GifDiskCache get() {
        return c_2.a(this.module.provideGifCache(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Object b() {
        return this.get();
    }

    public static b_2<GifDiskCache> create(AppModule module, Provider<Context> contextProvider) {
        return new GifCacheFactory(module, contextProvider);
    }
}

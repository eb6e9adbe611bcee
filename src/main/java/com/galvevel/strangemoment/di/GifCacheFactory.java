/*
 * Builds the GIF disk cache for the Dagger graph. Each get call takes a Context from the provider
 * and passes it to AppModule.provideGifCache, and a null result throws NullPointerException. The
 * factory keeps no instance, so every get call builds a new cache object.
 */
package com.galvevel.strangemoment.di;

import android.content.Context;

import com.galvevel.strangemoment.util.gifcacheview.GifDiskCache;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class GifCacheFactory implements Factory<GifDiskCache> {

    private final AppModule module;
    private final Provider<Context> contextProvider;

    public GifCacheFactory(AppModule module, Provider<Context> contextProvider) {
        // These asserts only run when assertions are enabled; with them off, a null argument fails
        // only when get is called.
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    @Override
    public GifDiskCache get() {
        return Preconditions.checkNotNull(this.module.provideGifCache(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }


    public static Factory<GifDiskCache> create(AppModule module, Provider<Context> contextProvider) {
        return new GifCacheFactory(module, contextProvider);
    }
}

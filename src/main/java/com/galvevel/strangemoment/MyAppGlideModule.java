package com.galvevel.strangemoment;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

/**
 * Glide module for this app; Glide's okhttp3 integration serves the GlideUrl to InputStream loads.
 */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }

    // Register custom implementations
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // Loads keyed on GlideUrl.class that produce InputStream.class go to the okhttp3 integration's
        // factory.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory());

    }

}

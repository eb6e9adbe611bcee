package com.galvevel.strangemoment;

import android.content.Context;

import com.bumptech.glide.c.c.g;
import com.bumptech.glide.c.c.o;
import com.bumptech.glide.j;

import java.io.InputStream;

/**
 * Glide module for this app; Glide's okhttp3 integration serves the g to InputStream loads.
 */
public final class MyAppGlideModule extends com.bumptech.glide.e.a_2 {

    @Override
    public boolean c() {
        return false;
    }

    // Register custom implementations
    @Override
    public void a(Context context, com.bumptech.glide.e_2 glide, j registry) {
        // Loads keyed on g.class that produce InputStream.class go to the okhttp3 integration's
        // factory.
        registry.b(g.class, InputStream.class, (o) (new com.bumptech.glide.integration.okhttp3.c_2.a_2()));

    }

}

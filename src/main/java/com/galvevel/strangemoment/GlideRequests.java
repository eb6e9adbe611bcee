package com.galvevel.strangemoment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.d.h;
import com.bumptech.glide.d.m;
import com.bumptech.glide.k;
import com.bumptech.glide.l;

/**
 * Request manager that hands out GlideRequestBuilder instances instead of the plain base builder.
 */
public class GlideRequests extends l {
    public GlideRequests(com.bumptech.glide.e_2 glide, h lifecycle, m requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    // Stored options are always wrapped as GlideRequestOptions
    @Override
    protected void a(com.bumptech.glide.g.e_2 toSet) {
        // Options that are already GlideRequestOptions pass through unchanged; anything else is
        // copied into a new instance.
        super.a(!(toSet instanceof GlideRequestOptions) ? new GlideRequestOptions().applyTyped(toSet) : toSet);
    }


    public GlideRequestBuilder<Drawable> loadDrawable(String string) {
        return (GlideRequestBuilder) super.a(string);
    }

    /**
     * Builds the typed builder directly, so any resource class yields a GlideRequestBuilder.
     */
    public <ResourceType> GlideRequestBuilder<ResourceType> asType(Class<ResourceType> resourceClass) {
        return new GlideRequestBuilder<>(this.a, this, resourceClass, this.b);
    }

    public GlideRequestBuilder<Bitmap> asBitmapTyped() {
        return (GlideRequestBuilder) super.f();
    }

    public GlideRequestBuilder<Drawable> asDrawableTyped() {
        return (GlideRequestBuilder) super.h();
    }

    /**
     * Casts the superclass result; it must already be a GlideRequestBuilder for this to succeed.
     */
    public GlideRequestBuilder<com.bumptech.glide.c.d.e.c_2> asGifTyped() {
        return (GlideRequestBuilder) super.g();
    }

    @Override
    public k a(String string) {
        return loadDrawable(string);
    }

    @Override
    public k a(Class resourceClass) {
        return asType(resourceClass);
    }

    @Override
    public k f() {
        return asBitmapTyped();
    }

    @Override
    public k g() {
        return asGifTyped();
    }

    @Override
    public k h() {
        return asDrawableTyped();
    }

}

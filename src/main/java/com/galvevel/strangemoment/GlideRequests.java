/*
 * RequestManager subclass whose request-starting methods return GlideRequestBuilder.
 * setRequestOptions converts incoming options to GlideRequestOptions before storing them.
 * as(Class) builds a GlideRequestBuilder directly through asType. The other as* and load overrides
 * forward to *Typed methods, which call the base method and cast its builder; those casts throw
 * ClassCastException unless the base returns a GlideRequestBuilder.
 */
package com.galvevel.strangemoment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequests extends RequestManager {
    public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    // Stored options are always wrapped as GlideRequestOptions
    @Override
    protected void setRequestOptions(RequestOptions toSet) {
        // A plain RequestOptions is copied onto a new GlideRequestOptions through applyTyped,
        // while one already of that type is passed on unchanged.
        super.setRequestOptions(!(toSet instanceof GlideRequestOptions) ? new GlideRequestOptions().applyTyped(toSet) : toSet);
    }


    public GlideRequestBuilder<Drawable> loadDrawable(String string) {
        return (GlideRequestBuilder) super.load(string);
    }

    /**
     * Takes the manager's inherited glide and context fields and passes this manager to the
     * builder as its request manager.
     */
    public <ResourceType> GlideRequestBuilder<ResourceType> asType(Class<ResourceType> resourceClass) {
        return new GlideRequestBuilder<>(this.glide, this, resourceClass, this.context);
    }

    /**
     * The cast holds when the base asBitmap builds its builder through as(Class), which this class
     * overrides to return a GlideRequestBuilder. The same applies to asDrawable and asGif.
     */
    public GlideRequestBuilder<Bitmap> asBitmapTyped() {
        return (GlideRequestBuilder) super.asBitmap();
    }

    public GlideRequestBuilder<Drawable> asDrawableTyped() {
        return (GlideRequestBuilder) super.asDrawable();
    }

    public GlideRequestBuilder<GifDrawable> asGifTyped() {
        return (GlideRequestBuilder) super.asGif();
    }

    @Override
    public GlideRequestBuilder<Drawable> load(String string) {
        return loadDrawable(string);
    }

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return asType(resourceClass);
    }

    @Override
    public GlideRequestBuilder<Bitmap> asBitmap() {
        return asBitmapTyped();
    }

    @Override
    public GlideRequestBuilder<GifDrawable> asGif() {
        return asGifTyped();
    }

    @Override
    public GlideRequestBuilder<Drawable> asDrawable() {
        return asDrawableTyped();
    }

}

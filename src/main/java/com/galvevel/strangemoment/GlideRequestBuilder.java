package com.galvevel.strangemoment;

import android.content.Context;

import com.bumptech.glide.c.b.i;
import com.bumptech.glide.k;
import com.bumptech.glide.l;
import com.bumptech.glide.m;

/**
 * Typed request builder. Each setter returns this same builder so calls can be chained.
 */
public class GlideRequestBuilder<TranscodeType>  extends k<TranscodeType> implements Cloneable {
    /**
     * Package-private, so only code in this package, such as GlideRequests.asType, creates
     * builders.
     */
    GlideRequestBuilder(com.bumptech.glide.e_2 glide, l requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }


    /**
     * The overrides send base-type calls to the typed methods. Those call super, so nothing
     * recurses back here.
     */
    @Override
    public k a(com.bumptech.glide.g.e_2 requestOptions) {
        return applyTyped(requestOptions);

    }

    @Override
    public k a(m transitionOptions) {
        return transformTyped(transitionOptions);
    }

    @Override
    public k a(Object model) {
        return loadTyped(model);
    }

    /**
     * A String model goes through loadDrawable rather than loadTyped. Both reach the superclass
     * overload that matches the argument's static type.
     */
    @Override
    public k a(String string) {
        return loadDrawable(string);
    }


    public GlideRequestBuilder<TranscodeType> loadTyped(Object model) {
        return (GlideRequestBuilder) super.a(model);
    }

    public GlideRequestBuilder<TranscodeType> loadDrawable(String model) {
        return (GlideRequestBuilder) super.a(model);
    }

    public GlideRequestBuilder<TranscodeType> applyTyped(com.bumptech.glide.g.e_2 requestOptions) {
        return (GlideRequestBuilder) super.a(requestOptions);

    }

    public GlideRequestBuilder<TranscodeType> transformTyped(m<?, ? super TranscodeType> transitionOptions) {
        return (GlideRequestBuilder) super.a( transitionOptions);
    }

    public GlideRequestBuilder<TranscodeType> cloneTyped() {
        return (GlideRequestBuilder) super.b();
    }

    @Override
    public k b() {
        return cloneTyped();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return cloneTyped();
    }

    public GlideRequestBuilder<TranscodeType> dontAnimate() {
        // Works on a GlideRequestOptions: a() if it already is one, otherwise a new one with b
        // applied. The result replaces b and this builder is returned. The same pattern is used in
        // the setters below.
        b = (a() instanceof GlideRequestOptions ? (GlideRequestOptions) a() : new GlideRequestOptions().applyTyped(b)).cloneDontTransform();
        return this;
    }


    public GlideRequestBuilder<TranscodeType> fitCenter() {
        b = (a() instanceof GlideRequestOptions ? (GlideRequestOptions) a() : new GlideRequestOptions().applyTyped(b)).cloneFitCenter();
        return this;
    }

    public GlideRequestBuilder<TranscodeType> diskCacheStrategy(i strategy) {
        b = (a() instanceof GlideRequestOptions ? (GlideRequestOptions) a() : new GlideRequestOptions().applyTyped(b)).optionTyped(strategy);
        return this;

    }

    public GlideRequestBuilder<TranscodeType> placeholder(int resourceId) {
        b = (a() instanceof GlideRequestOptions ? (GlideRequestOptions) a() : new GlideRequestOptions().applyTyped(b)).placeholderTyped(resourceId);
        return this;
    }

    public GlideRequestBuilder<TranscodeType> error(int resourceId) {
        b = (a() instanceof GlideRequestOptions ? (GlideRequestOptions) a() : new GlideRequestOptions().applyTyped(b)).errorTyped(resourceId);
        return this;
    }
}

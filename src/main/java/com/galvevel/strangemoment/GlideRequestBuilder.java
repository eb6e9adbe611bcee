/*
 * Wraps Glide's RequestBuilder so that chained calls keep returning GlideRequestBuilder. Each base
 * override forwards to a *Typed method, which calls the superclass and casts its result. The
 * option setters fold their change into a GlideRequestOptions stored in the inherited
 * requestOptions field. GlideRequests.asType constructs instances, and the other GlideRequests
 * paths cast what the base manager returns. Every cast throws ClassCastException if the base
 * method returns a builder of another class.
 */
package com.galvevel.strangemoment;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequestBuilder<TranscodeType>  extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Package-private, so code outside this package gets builders through GlideRequests rather
     * than constructing them.
     */
    GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }


    /**
     * The four overrides below narrow Glide's return types, so callers can chain apply, transition
     * and load on a GlideRequestBuilder without casting.
     */
    @Override
    public GlideRequestBuilder<TranscodeType> apply(RequestOptions requestOptions) {
        return applyTyped(requestOptions);

    }

    @Override
    public GlideRequestBuilder<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return transitionTyped(transitionOptions);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(Object model) {
        return loadTyped(model);
    }

    /**
     * A String model goes through loadDrawable, which resolves to the base load(String) overload,
     * not load(Object).
     */
    @Override
    public GlideRequestBuilder<TranscodeType> load(String string) {
        return loadDrawable(string);
    }


    /**
     * The cast works when super.load returns this builder or another GlideRequestBuilder.
     */
    public GlideRequestBuilder<TranscodeType> loadTyped(Object model) {
        return (GlideRequestBuilder) super.load(model);
    }

    public GlideRequestBuilder<TranscodeType> loadDrawable(String model) {
        return (GlideRequestBuilder) super.load(model);
    }

    public GlideRequestBuilder<TranscodeType> applyTyped(RequestOptions requestOptions) {
        return (GlideRequestBuilder) super.apply(requestOptions);

    }

    public GlideRequestBuilder<TranscodeType> transitionTyped(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (GlideRequestBuilder) super.transition( transitionOptions);
    }

    /**
     * clone() forwards here so that copies are typed as GlideRequestBuilder. The cast requires the
     * base clone to produce an instance of this class.
     */
    public GlideRequestBuilder<TranscodeType> cloneTyped() {
        return (GlideRequestBuilder) super.clone();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        return cloneTyped();
    }

    public GlideRequestBuilder<TranscodeType> dontAnimate() {
        // Works on a GlideRequestOptions: getMutableOptions() if it already is one, otherwise a new
        // one with requestOptions applied. The result replaces requestOptions and this builder is returned. The same pattern is used in
        // the setters below.
        requestOptions = (getMutableOptions() instanceof GlideRequestOptions ? (GlideRequestOptions) getMutableOptions() : new GlideRequestOptions().applyTyped(requestOptions)).cloneDontAnimate();
        return this;
    }


    /**
     * Same pattern as dontAnimate. It ends in GlideRequestOptions.cloneCenterCrop, which calls the
     * base centerCrop; fitCenter below does the same with cloneFitCenter.
     */
    public GlideRequestBuilder<TranscodeType> centerCrop() {
        requestOptions = (getMutableOptions() instanceof GlideRequestOptions ? (GlideRequestOptions) getMutableOptions() : new GlideRequestOptions().applyTyped(requestOptions)).cloneCenterCrop();
        return this;
    }

    public GlideRequestBuilder<TranscodeType> fitCenter() {
        requestOptions = (getMutableOptions() instanceof GlideRequestOptions ? (GlideRequestOptions) getMutableOptions() : new GlideRequestOptions().applyTyped(requestOptions)).cloneFitCenter();
        return this;
    }

    /**
     * The strategy is passed unchanged to diskCacheStrategyTyped on the options object.
     */
    public GlideRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        requestOptions = (getMutableOptions() instanceof GlideRequestOptions ? (GlideRequestOptions) getMutableOptions() : new GlideRequestOptions().applyTyped(requestOptions)).diskCacheStrategyTyped(strategy);
        return this;

    }

    /**
     * placeholder and error take an Android resource id and hand it to placeholderTyped or
     * errorTyped, which call the base setter.
     */
    public GlideRequestBuilder<TranscodeType> placeholder(int resourceId) {
        requestOptions = (getMutableOptions() instanceof GlideRequestOptions ? (GlideRequestOptions) getMutableOptions() : new GlideRequestOptions().applyTyped(requestOptions)).placeholderTyped(resourceId);
        return this;
    }

    public GlideRequestBuilder<TranscodeType> error(int resourceId) {
        requestOptions = (getMutableOptions() instanceof GlideRequestOptions ? (GlideRequestOptions) getMutableOptions() : new GlideRequestOptions().applyTyped(requestOptions)).errorTyped(resourceId);
        return this;
    }
}

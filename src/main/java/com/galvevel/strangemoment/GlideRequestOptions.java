/*
 * Subclass of Glide's RequestOptions whose setters all return GlideRequestOptions. Each *Typed or
 * clone* method calls the base setter and casts the result. Each base override forwards to one of
 * those methods, so chained calls made through the base API also stay typed. The casts throw
 * ClassCastException if a base setter returns an object of another class. GlideRequestBuilder and
 * GlideRequests turn a plain RequestOptions into this type with applyTyped.
 */
package com.galvevel.strangemoment;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

public final class GlideRequestOptions extends RequestOptions implements Cloneable {

    /**
     * Also backs clone() and the base clone() override, so every copy keeps this subclass type.
     */
    public final GlideRequestOptions cloneOptions() {
        return (GlideRequestOptions) super.clone();
    }


    public final GlideRequestOptions sizeMultiplierTyped(float sizeMultiplier) {
        return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    public final GlideRequestOptions overrideTyped(int width, int height) {
        return (GlideRequestOptions) super.override(width, height);
    }

    public final GlideRequestOptions downsampleTyped(DownsampleStrategy strategy) {
        return (GlideRequestOptions) super.downsample(strategy);
    }

    /**
     * The option and value share T, so a mismatched pair fails at compile time here. The raw set(Option,
     * Object) override below gives no such check.
     */
    public final <T> GlideRequestOptions setTyped(Option<T> option, T value) {
        return (GlideRequestOptions) super.set(option, value);
    }

    /**
     * Merges other into this object through the base apply. GlideRequestBuilder and GlideRequests
     * call it on a fresh instance to copy a plain RequestOptions into this type.
     */
    public final GlideRequestOptions applyTyped(RequestOptions other) {
        return (GlideRequestOptions) super.apply(other);
    }

    public final GlideRequestOptions priorityTyped(Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    public final GlideRequestOptions skipMemoryCacheTyped(boolean skipMemoryCache) {
        return (GlideRequestOptions) super.skipMemoryCache(skipMemoryCache);
    }

    public final GlideRequestOptions placeholderTyped(int id) {
        return (GlideRequestOptions) super.placeholder(id);
    }

    public final GlideRequestOptions errorTyped(int id) {
        return (GlideRequestOptions) super.error(id);
    }

    public final GlideRequestOptions diskCacheStrategyTyped(DiskCacheStrategy strategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(strategy);
    }

    public final GlideRequestOptions signatureTyped(Key signature) {
        return (GlideRequestOptions) super.signature(signature);
    }

    public final GlideRequestOptions transformTyped(Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.transform(transformation);
    }

    /**
     * Forwards to the base decode(Class).
     */
    public final GlideRequestOptions decodeTypeTyped(Class<?> clazz) {
        return (GlideRequestOptions) super.decode(clazz);
    }

    /**
     * cloneDontAnimate and cloneNoAnimate make the same base call, as do cloneDontTransform and
     * cloneNoTransform, so the two methods in each pair give the same result.
     */
    public final GlideRequestOptions cloneDontAnimate() {
        return (GlideRequestOptions) super.dontAnimate();
    }

    public final GlideRequestOptions cloneDontTransform() {
        return (GlideRequestOptions) super.dontTransform();
    }

    public final GlideRequestOptions cloneCenterCrop() {
        return (GlideRequestOptions) super.centerCrop();
    }

    public final GlideRequestOptions cloneFitCenter() {
        return (GlideRequestOptions) super.fitCenter();
    }

    public final GlideRequestOptions cloneCircleCrop() {
        return (GlideRequestOptions) super.circleCrop();
    }

    public final GlideRequestOptions cloneNoTransform() {
        return (GlideRequestOptions) super.dontTransform();
    }

    public final GlideRequestOptions cloneNoAnimate() {
        return (GlideRequestOptions) super.dontAnimate();
    }

    public final GlideRequestOptions onlyRetrieveFromCacheTyped(boolean onlyRetrieveFromCache) {
        return (GlideRequestOptions) super.onlyRetrieveFromCache(onlyRetrieveFromCache);
    }

    @Override
    public GlideRequestOptions clone() {
        return cloneOptions();
    }

    /**
     * From here on, each base override forwards to its typed counterpart, which makes the base
     * call. None of them adds behavior, so any change belongs in the typed method.
     */
    @Override
    public GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
        return sizeMultiplierTyped(sizeMultiplier);
    }

    @Override
    public GlideRequestOptions placeholder(int id) {
        return placeholderTyped(id);
    }

    @Override
    public GlideRequestOptions override(int width, int height) {
        return overrideTyped(width, height);
    }

    @Override
    public GlideRequestOptions downsample(DownsampleStrategy strategy) {
        return downsampleTyped(strategy);
    }

    @Override
    public GlideRequestOptions set(Option option, Object value) {
        return setTyped(option, value);
    }

    @Override
    public GlideRequestOptions apply(RequestOptions other) {
        return applyTyped(other);
    }

    @Override
    public GlideRequestOptions priority(Priority priority) {
        return priorityTyped(priority);
    }

    @Override
    public GlideRequestOptions skipMemoryCache(boolean skipMemoryCache) {
        return skipMemoryCacheTyped(skipMemoryCache);
    }

    @Override
    public GlideRequestOptions error(int id) {
        return errorTyped(id);
    }

    @Override
    public GlideRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return diskCacheStrategyTyped(strategy);
    }

    @Override
    public GlideRequestOptions signature(Key signature) {
        return signatureTyped(signature);
    }

    /**
     * The raw Transformation goes to transformTyped as a Transformation<Bitmap> with no type
     * check.
     */
    @Override
    public GlideRequestOptions transform(Transformation transformation) {
        return transformTyped(transformation);
    }

    /**
     * Forwards to decodeTypeTyped, which calls the base decode.
     */
    @Override
    public GlideRequestOptions decode(Class clazz) {
        return decodeTypeTyped(clazz);
    }

    @Override
    public GlideRequestOptions onlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        return onlyRetrieveFromCacheTyped(onlyRetrieveFromCache);
    }

    /**
     * dontAnimate, dontTransform, centerCrop, fitCenter and circleCrop forward to the clone*
     * variants, which call the base methods of the same names.
     */
    @Override
    public GlideRequestOptions dontAnimate() {
        return cloneDontAnimate();
    }

    @Override
    public GlideRequestOptions dontTransform() {
        return cloneDontTransform();
    }

    @Override
    public GlideRequestOptions centerCrop() {
        return cloneCenterCrop();
    }

    @Override
    public GlideRequestOptions fitCenter() {
        return cloneFitCenter();
    }

    @Override
    public GlideRequestOptions circleCrop() {
        return cloneCircleCrop();
    }

}

package com.galvevel.strangemoment;

import android.graphics.Bitmap;

import com.bumptech.glide.c.d.a.j;
import com.bumptech.glide.c.h;
import com.bumptech.glide.c.i;
import com.bumptech.glide.c.m;
import com.bumptech.glide.i_2;

/**
 * Typed wrappers over the base options class. Each wrapper calls the superclass directly and casts
 * the result back, so it relies on the superclass returning a GlideRequestOptions.
 */
public final class GlideRequestOptions extends com.bumptech.glide.g.e_2 implements Cloneable {

    /**
     * Also backs clone() and the base a() override, so every copy keeps this subclass type.
     */
    public final GlideRequestOptions cloneOptions() {
        return (GlideRequestOptions) super.a();
    }


    public final GlideRequestOptions sizeMultiplierTyped(float sizeMultiplier) {
        return (GlideRequestOptions) super.a(sizeMultiplier);
    }

    public final GlideRequestOptions overrideTyped(int width, int height) {
        return (GlideRequestOptions) super.a(width, height);
    }

    public final GlideRequestOptions priorityTyped(j priority) {
        return (GlideRequestOptions) super.a(priority);
    }

    /**
     * The option and value share T, so a mismatched pair fails at compile time here. The raw a(i,
     * Object) override below gives no such check.
     */
    public final <T> GlideRequestOptions setTyped(i<T> option, T value) {
        return (GlideRequestOptions) super.a(option, value);
    }

    public final GlideRequestOptions applyTyped(com.bumptech.glide.g.e_2 other) {
        return (GlideRequestOptions) super.a(other);
    }

    public final GlideRequestOptions signatureTyped(i_2 signature) {
        return (GlideRequestOptions) super.a(signature);
    }

    public final GlideRequestOptions skipMemoryCacheTyped(boolean skipMemoryCache) {
        return (GlideRequestOptions) super.a(skipMemoryCache);
    }

    /**
     * Only takes a resource id; no Drawable overload is offered here.
     */
    public final GlideRequestOptions placeholderTyped(int id) {
        return (GlideRequestOptions) super.a(id);
    }

    public final GlideRequestOptions errorTyped(int id) {
        return (GlideRequestOptions) super.b(id);
    }

    public final GlideRequestOptions optionTyped(com.bumptech.glide.c.b.i option) {
        return (GlideRequestOptions) super.b(option);
    }

    public final GlideRequestOptions diskCacheStrategyTyped(h strategy) {
        return (GlideRequestOptions) super.b(strategy);
    }

    public final GlideRequestOptions transformTyped(m<Bitmap> transformation) {
        return (GlideRequestOptions) super.b(transformation);
    }

    public final GlideRequestOptions decodeTypeTyped(Class<?> clazz) {
        return (GlideRequestOptions) super.b(clazz);
    }

    public final GlideRequestOptions cloneDontAnimate() {
        return (GlideRequestOptions) super.d();
    }

    public final GlideRequestOptions cloneDontTransform() {
        return (GlideRequestOptions) super.e();
    }

    public final GlideRequestOptions cloneCenterCrop() {
        return (GlideRequestOptions) super.f();
    }

    public final GlideRequestOptions cloneFitCenter() {
        return (GlideRequestOptions) super.g();
    }

    public final GlideRequestOptions cloneCircleCrop() {
        return (GlideRequestOptions) super.h();
    }

    public final GlideRequestOptions cloneNoTransform() {
        return (GlideRequestOptions) super.i();
    }

    public final GlideRequestOptions cloneNoAnimate() {
        return (GlideRequestOptions) super.j();
    }

    public final GlideRequestOptions onlyRetrieveFromCacheTyped(boolean onlyRetrieveFromCache) {
        return (GlideRequestOptions) super.b(onlyRetrieveFromCache);
    }

    /**
     * The overrides below send base-type calls to the typed wrappers. Callers holding the base
     * type then still get a GlideRequestOptions. There is no loop because the wrappers call super,
     * not these overrides.
     */
    @Override
    public com.bumptech.glide.g.e_2 a() {
        return cloneOptions();
    }

    @Override
    public com.bumptech.glide.g.e_2 a(float sizeMultiplier) {
        return sizeMultiplierTyped(sizeMultiplier);
    }

    @Override
    public com.bumptech.glide.g.e_2 a(int id) {
        return placeholderTyped(id);
    }

    @Override
    public com.bumptech.glide.g.e_2 a(int width, int height) {
        return overrideTyped(width, height);
    }

    @Override
    public com.bumptech.glide.g.e_2 a(j priority) {
        return priorityTyped(priority);
    }

    /**
     * Raw types: value is passed unchecked to setTyped.
     */
    @Override
    public com.bumptech.glide.g.e_2 a(i option, Object value) {
        return setTyped(option, value);
    }

    @Override
    public com.bumptech.glide.g.e_2 a(com.bumptech.glide.g.e_2 other) {
        return applyTyped(other);
    }

    @Override
    public com.bumptech.glide.g.e_2 a(i_2 signature) {
        return signatureTyped(signature);
    }

    @Override
    public com.bumptech.glide.g.e_2 a(boolean skipMemoryCache) {
        return skipMemoryCacheTyped(skipMemoryCache);
    }

    @Override
    public com.bumptech.glide.g.e_2 b(int id) {
        return errorTyped(id);
    }

    @Override
    public com.bumptech.glide.g.e_2 b(com.bumptech.glide.c.b.i option) {
        return optionTyped(option);
    }

    @Override
    public com.bumptech.glide.g.e_2 b(h strategy) {
        return diskCacheStrategyTyped(strategy);
    }

    @Override
    public com.bumptech.glide.g.e_2 b(m transformation) {
        return transformTyped(transformation);
    }

    @Override
    public com.bumptech.glide.g.e_2 b(Class clazz) {
        return decodeTypeTyped(clazz);
    }

    @Override
    public com.bumptech.glide.g.e_2 b(boolean onlyRetrieveFromCache) {
        return onlyRetrieveFromCacheTyped(onlyRetrieveFromCache);
    }

    /**
     * Never throws CloneNotSupportedException despite the signature; it delegates to cloneOptions.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return cloneOptions();
    }

    @Override
    public com.bumptech.glide.g.e_2 d() {
        return cloneDontAnimate();
    }

    @Override
    public com.bumptech.glide.g.e_2 e() {
        return cloneDontTransform();
    }

    @Override
    public com.bumptech.glide.g.e_2 f() {
        return cloneCenterCrop();
    }

    @Override
    public com.bumptech.glide.g.e_2 g() {
        return cloneFitCenter();
    }

    @Override
    public com.bumptech.glide.g.e_2 h() {
        return cloneCircleCrop();
    }

    @Override
    public com.bumptech.glide.g.e_2 i() {
        return cloneNoTransform();
    }

    @Override
    public com.bumptech.glide.g.e_2 j() {
        return cloneNoAnimate();
    }

}

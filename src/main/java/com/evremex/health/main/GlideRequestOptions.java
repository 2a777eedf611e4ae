package com.evremex.health.main;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Every override only narrows the return type so that chained calls keep GlideRequestOptions. The
 * behaviour is the superclass's. The casts assume super returns this class.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    @Override
    public GlideRequestOptions a(BaseRequestOptions<?> other) {
        return (GlideRequestOptions) super.a(other);
    }

    @Override
    public GlideRequestOptions b() {
        return (GlideRequestOptions) super.b();
    }

    @Override
    public GlideRequestOptions clone() {
        // The copy is cast back, and later changes to it do not touch this instance.
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public GlideRequestOptions d(Class<?> clazz) {
        return (GlideRequestOptions) super.d(clazz);
    }

    @Override
    public GlideRequestOptions e(DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequestOptions) super.e(diskCacheStrategy);
    }

    @Override
    public GlideRequestOptions f(DownsampleStrategy downsampleStrategy) {
        return (GlideRequestOptions) super.f(downsampleStrategy);
    }

    @Override
    public GlideRequestOptions I() {
        super.I();
        return this;
    }

    @Override
    public GlideRequestOptions J() {
        return (GlideRequestOptions) super.J();
    }

    @Override
    public GlideRequestOptions K() {
        return (GlideRequestOptions) super.K();
    }

    @Override
    public GlideRequestOptions L() {
        return (GlideRequestOptions) super.L();
    }

    @Override
    public GlideRequestOptions O(int overrideWidth, int overrideHeight) {
        // Width and height are passed through unchanged.
        return (GlideRequestOptions) super.O(overrideWidth, overrideHeight);
    }

    @Override
    public GlideRequestOptions P(int resId) {
        return (GlideRequestOptions) super.P(resId);
    }

    @Override
    public GlideRequestOptions Q(Priority priority) {
        return (GlideRequestOptions) super.Q(priority);
    }

    @Override
    public <Y> GlideRequestOptions U(Option<Y> option, Y y) {
        return (GlideRequestOptions) super.U(option, y);
    }

    @Override
    public GlideRequestOptions V(com.bumptech.glide.load.g_2 value) {
        return (GlideRequestOptions) super.V(value);
    }

    @Override
    public GlideRequestOptions W(float sizeMultiplier) {
        return (GlideRequestOptions) super.W(sizeMultiplier);
    }

    @Override
    public GlideRequestOptions X(boolean enabled) {
        return (GlideRequestOptions) super.X(enabled);
    }

    @Override
    public GlideRequestOptions Y(Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.Y(transformation);
    }

    @Override
    public GlideRequestOptions c0(boolean enabled) {
        return (GlideRequestOptions) super.c0(enabled);
    }
}

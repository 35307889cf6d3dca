/*
 * Glide module that makes Glide prefer ARGB_8888 bitmaps, which keep alpha at four bytes per
 * pixel; it registers no extra components.
 */
package com.ixlerel.dev6842.app631074;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {

    /**
     * Glide creates the module by reflection through this public no-argument constructor.
     */
    public GlideConfiguration() {
    }

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }

}

package com.ixlerel.dev6842.app631074;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Prefers full-quality ARGB_8888 decoding over lower-memory formats.
 */
public class GlideConfiguration implements a {

    public GlideConfiguration() {
    }

    @Override
    public final void a(GlideBuilder builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}

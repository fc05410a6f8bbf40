package com.veldania.thebeatlesmusicalbum;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule{

    @Override
    public final void a(GlideBuilder builder) {
        // Ask Glide to decode with an alpha channel at full colour depth rather than letting it
        // fall back to a smaller pixel format.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }

}

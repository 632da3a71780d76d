package com.evtenia.ringtonesnun3456;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide module that adjusts the builder when Glide is set up.
 */
public class GlideConfiguration implements GlideModule {
	@Override
	public final void a(GlideBuilder builder) {
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}

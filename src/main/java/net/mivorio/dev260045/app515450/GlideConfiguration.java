package net.mivorio.dev260045.app515450;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

/**
 * <p>GlideConfiguration class - This module allows applications to configure
 * the Glide Library.</p>
 *
 */
public class GlideConfiguration implements GlideModule {

	/**
	 * Decoded bitmaps prefer ARGB_8888, four bytes per pixel with alpha, instead of a smaller
	 * format.
	 */
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// Set PREFER_ARGB_8888 as the default decode format
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}

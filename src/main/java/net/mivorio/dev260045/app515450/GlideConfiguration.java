package net.mivorio.dev260045.app515450;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * <p>GlideConfiguration class - This module allows applications to configure
 * the Glide Library.</p>
 *
 */
public class GlideConfiguration implements a {

	/**
	 * Decoded bitmaps prefer ARGB_8888, four bytes per pixel with alpha, instead of a smaller
	 * format.
	 */
	@Override
	public final void a(f_2 builder) {
		// Set PREFER_ARGB_8888 as the default decode format
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}

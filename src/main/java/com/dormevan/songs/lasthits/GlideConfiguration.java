package com.dormevan.songs.lasthits;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
	@Override
	public final void a(f_2 builder) {
		// This prefers 32-bit ARGB_8888 decoding, which uses more memory per pixel.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}

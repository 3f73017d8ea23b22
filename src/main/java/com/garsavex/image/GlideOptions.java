package com.garsavex.image;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options that {@link GlideRequests} keeps. Glide's annotation processor would generate
 * this class with the options of the app's extensions; the app declares none, so it adds nothing
 * to {@link RequestOptions}.
 */
public final class GlideOptions extends RequestOptions {
}

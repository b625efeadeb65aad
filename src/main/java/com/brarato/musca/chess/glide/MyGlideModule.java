/*
 * Configures Glide for the whole app: every request defaults to decoding in ARGB_8888 and to
 * caching both the original and the transformed data on disk.
 */
package com.brarato.musca.chess.glide;

import android.content.Context;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.GlideBuilder;

import com.bumptech.glide.load.DecodeFormat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.module.AppGlideModule;

public final class MyGlideModule extends AppGlideModule {

  @Override
  public void applyOptions(Context context, GlideBuilder builder) {
    // Apply options to the builder here.
    builder.setDefaultRequestOptions(
            new RequestOptions()
            .format(DecodeFormat.PREFER_ARGB_8888)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
    );
  }

  // Disable manifest parsing.
  @Override
  public boolean isManifestParsingEnabled() {
    // Returning false keeps Glide from scanning the manifest for module declarations, so only
    // annotation-based modules are used.
    return false;
  }
}

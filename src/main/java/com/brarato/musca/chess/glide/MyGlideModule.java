package com.brarato.musca.chess.glide;

import android.content.Context;

import request.ImageRequestOptions;

import com.bumptech.glide.GlideBuilder;

import decoding.ImageDecodeFormat;

import caching.CacheStrategy;

import modules.BaseImageModule;

public final class MyGlideModule extends BaseImageModule {

  @Override
  public void applyOptions(Context context, GlideBuilder builder) {
    // Apply options to the builder here.
    builder.setDefaultRequestOptions(
            new ImageRequestOptions()
            .format(ImageDecodeFormat.PREFER_ARGB_8888)
            .diskCacheStrategy(CacheStrategy.ALL)
    );
  }

  // Disable manifest parsing.
  @Override
  public boolean isManifestParsingEnabled() {
    // Returning false means modules declared in the manifest are not picked up; only this module's
    // options apply.
    return false;
  }
}

// Stands in for Glide's DecodeFormat: the bitmap configuration decodes prefer.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}

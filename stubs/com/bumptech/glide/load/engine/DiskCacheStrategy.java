// Stands in for Glide's DiskCacheStrategy: which data a request keeps in the disk cache.
package com.bumptech.glide.load.engine;

public abstract class DiskCacheStrategy {
    public static final DiskCacheStrategy ALL = new DiskCacheStrategy() {
    };
}

// Stands in for Glide's SizeReadyCallback: told the size a target wants its resource in.
package com.bumptech.glide.request.target;

public interface SizeReadyCallback {
    void onSizeReady(int width, int height);
}

// Stands in for Glide (com.bumptech.glide.Glide), the image loading library: the entry point that
// gives a request manager for a context.
package com.bumptech.glide;

import android.content.Context;

public class Glide {

    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }
}

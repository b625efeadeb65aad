// Stand-in for AndroidX Core's ContextCompat: the framework Context calls it wraps.
package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    /**
     * This needs API 23, unlike ContextCompat.getColor.
     */
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static <T> T getSystemService(Context context, Class<T> serviceClass) {
        return context.getSystemService(serviceClass);
    }
}

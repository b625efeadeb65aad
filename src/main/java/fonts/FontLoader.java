package fonts;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the app's fonts from its assets, each file once per process.
 */
public abstract class FontLoader {
    private static final Map<String, Typeface> cache = new HashMap<>();

    public static synchronized Typeface load(Context context, String fileName) {
        // Keyed by the file name as given; if createFromAsset throws, nothing is cached and the
        // next call tries again.
        Typeface typeface = cache.get(fileName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), fileName);
            cache.put(fileName, typeface);
        }
        return typeface;
    }
}

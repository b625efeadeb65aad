package zoom;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The board's zoom option, an index into BoardBackendModel.ZOOM_OPTIONS, kept in the default
 * preferences.
 */
public abstract class ZoomPrefs {
    private static final String KEY = "pref_board_zoom";

    public static int getZoomOption(Context context) {
        // Gives 0 (the first option) when nothing is stored. The index is not range-checked here.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY, 0);
    }

    public static void writeZoomOption(Context context, int zoomOption) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY, zoomOption).apply();
    }
}

package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The engine preferences of the settings screen: how many lines the engine shows and in which
 * notation.
 */
public class EngineSettings {
    /**
     * The number of principal variations; the stored preference is one less.
     */
    public volatile int multiPv;
    /**
     * Volatile so a load on one thread is seen by readers on others.
     */
    public volatile boolean shortAlgebraicNotation;

    public EngineSettings() {
        this.multiPv = 3;
        this.shortAlgebraicNotation = true;
    }

    public void load(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored value is one less than the line count: the fallback 2 gives 3 lines, the
        // constructor's value.
        this.multiPv = prefs.getInt("pref_multi_pv", 2) + 1;
        this.shortAlgebraicNotation = prefs.getBoolean("pref_short_algebraic_notation", true);
    }
}

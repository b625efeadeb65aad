package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The general preferences of the settings screen, read together when the main screen starts.
 */
public class GeneralSettings {
    /**
     * Volatile so values written by load are seen on other threads without locking.
     */
    public volatile boolean keepScreenOn;
    public volatile boolean showTutorial;

    /**
     * These match the fallbacks in load, so an instance that was never loaded acts as if no
     * preference were stored.
     */
    public GeneralSettings() {
        this.keepScreenOn = false;
        this.showTutorial = true;
    }

    public void load(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The fallbacks are the ones the screens use when they read these keys themselves.
        this.keepScreenOn = prefs.getBoolean("pref_keep_screen_on", false);
        this.showTutorial = prefs.getBoolean("pref_tutorial_show", true);
    }
}

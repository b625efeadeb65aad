/*
 * Keeps an engine on/off flag in a volatile field and copies it to or from a private preferences
 * file only when save or restore is called.
 */
package state;

import android.content.Context;
import android.content.SharedPreferences;

public class EngineLiveState {
    public volatile boolean engineState;

    public EngineLiveState() {
        this.engineState = false;
    }

    public void save(Context context) {
        writeToPrefs(context);
    }

    private void writeToPrefs(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("engine_live_state_storage", Context.MODE_PRIVATE).edit();
        editor.putBoolean("engine_state", this.engineState);
        editor.apply();
    }

    public void restore(Context context) {
        readFromPrefs(context);
    }

    private void readFromPrefs(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("engine_live_state_storage", Context.MODE_PRIVATE);
        // A missing key, as on first run, yields false, which matches the constructor default.
        this.engineState = sharedPreferences.getBoolean("engine_state", false);
    }
}

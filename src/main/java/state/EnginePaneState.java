/*
 * Keeps the engine pane visibility flag in a volatile field and copies it to or from its own
 * private preferences file only when save or restore is called.
 */
package state;

import android.content.Context;
import android.content.SharedPreferences;

public class EnginePaneState {
    public volatile boolean paneVisible;

    public EnginePaneState() {
        this.paneVisible = true;
    }

    public void save(Context context) {
        writeToPrefs(context);
    }

    private void writeToPrefs(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("engine_pane_state_storage", Context.MODE_PRIVATE).edit();
        editor.putBoolean("engine_pane_visible", this.paneVisible);
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // without reporting failure.
        editor.apply();
    }

    public void restore(Context context) {
        readFromPrefs(context);
    }

    private void readFromPrefs(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("engine_pane_state_storage", Context.MODE_PRIVATE);
        this.paneVisible = sharedPreferences.getBoolean("engine_pane_visible", true);

    }
}

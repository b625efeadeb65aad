package background;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The autoplay run's state: active (the user started autoplay), running (its loop is stepping),
 * busy (a step is being made), dialogShown (its buttons are on screen) and pending (a run waits to
 * start). Kept across restarts in its own preferences file.
 */
public class BackgroundSettings {
    /**
     * Volatile makes each flag visible across threads, but no two flags change together
     * atomically.
     */
    public volatile boolean active;
    public volatile boolean running;
    public volatile boolean busy;
    public volatile boolean dialogShown;
    public volatile boolean pending;

    public BackgroundSettings() {
        this.active = false;
        this.running = false;
        this.busy = false;
        this.dialogShown = false;
        this.pending = false;
    }

    public void save(Context context) {
        writeToPrefs(context);
    }

    private void writeToPrefs(Context context) {
        // The file name and keys must match readFromPrefs exactly.
        SharedPreferences.Editor editor = context.getSharedPreferences("background_settings_storage", Context.MODE_PRIVATE).edit();
        editor.putBoolean("active", this.active);
        editor.putBoolean("running", this.running);
        editor.putBoolean("busy", this.busy);
        // The key differs from the field name, and readFromPrefs uses the same key.
        editor.putBoolean("dialog_shown", this.dialogShown);
        editor.putBoolean("pending", this.pending);
        // apply() updates the in-memory values at once and writes to disk later.
        editor.apply();
    }

    public void restore(Context context) {
        readFromPrefs(context);
    }

    private void readFromPrefs(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("background_settings_storage", Context.MODE_PRIVATE);
        // The fallbacks match the constructor, so a first run starts with autoplay off.
        this.active = sharedPreferences.getBoolean("active", false);
        this.running = sharedPreferences.getBoolean("running", false);
        this.busy = sharedPreferences.getBoolean("busy", false);
        this.dialogShown = sharedPreferences.getBoolean("dialog_shown", false);
        this.pending = sharedPreferences.getBoolean("pending", false);
    }
}

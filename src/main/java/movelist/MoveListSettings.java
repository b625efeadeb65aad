package movelist;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the move list mode, one int, in the app's private preferences.
 */
public class MoveListSettings {
    /**
     * Volatile for cross-thread reads. 1 when the shown game is the one saved with its edits and
     * report (reopened from there on the next start), 0 when it is a game from the game list.
     */
    public volatile int mode;

    public MoveListSettings() {
        this.mode = 0;
    }

    public void save(Context context) {
        writeToPrefs(context);
    }

    private void writeToPrefs(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("move_list_settings_storage", Context.MODE_PRIVATE).edit();
        editor.putInt("move_list_mode", this.mode);
        // apply writes to disk in the background; the in-memory preferences see the new value at
        // once.
        editor.apply();
    }

    public void load(Context context) {
        readFromPrefs(context);
    }

    private void readFromPrefs(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("move_list_settings_storage", Context.MODE_PRIVATE);
        // When nothing has been saved this reads 0, the game-list mode.
        this.mode = sharedPreferences.getInt("move_list_mode", 0);
    }
}

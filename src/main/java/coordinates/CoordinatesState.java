package coordinates;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The board's coordinates setting, kept in its own preferences file across launches.
 */
public class CoordinatesState {
    /**
     * Whether the board draws its file and rank coordinates; shown until a stored value says
     * otherwise.
     */
    public volatile boolean enabled;

    public CoordinatesState() {
        this.enabled = true;
    }

    public void save(Context context) {
        writeToPrefs(context);
    }

    private void writeToPrefs(Context context) {
        // apply writes to disk in the background, but SharedPreferences updates its memory copy at
        // once, so a load right after save sees the new value.
        SharedPreferences.Editor editor = context.getSharedPreferences("coordinates_state_storage", Context.MODE_PRIVATE).edit();
        editor.putBoolean("coordinates_enabled", this.enabled);
        editor.apply();
    }

    public void load(Context context) {
        readFromPrefs(context);
    }

    private void readFromPrefs(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("coordinates_state_storage", Context.MODE_PRIVATE);
        // The fallback of true matches the constructor.
        this.enabled = sharedPreferences.getBoolean("coordinates_enabled", true);
    }
}

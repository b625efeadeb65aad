package orientation;

import android.content.Context;

/**
 * Remembers whether the board is shown from Black's side.
 */
public abstract class OrientationUtils {

    public static boolean isBoardFlipped(Context context) {
        return context.getSharedPreferences("board_orientation_storage", Context.MODE_PRIVATE).getBoolean("board_flipped", false);
    }

    public static void saveFlipped(Context context, boolean flipped) {
        context.getSharedPreferences("board_orientation_storage", Context.MODE_PRIVATE).edit().putBoolean("board_flipped", flipped).apply();
    }
}

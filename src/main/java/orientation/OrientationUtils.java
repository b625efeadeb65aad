package orientation;

import android.content.Context;

/**
 * Remembers the board's orientation as BoardView's setBoardFlipped/getBoardFlippedState hold it:
 * true while the board is seen from White's side, as on a first start.
 */
public abstract class OrientationUtils {

    public static boolean isBoardFlipped(Context context) {
        // Reads true when nothing has been saved, so a first start shows the board from White's
        // side.
        return context.getSharedPreferences("board_orientation_storage", Context.MODE_PRIVATE).getBoolean("board_flipped", true);
    }

    public static void saveFlipped(Context context, boolean flipped) {
        // apply saves in the background; the next read in this process already sees the new value.
        context.getSharedPreferences("board_orientation_storage", Context.MODE_PRIVATE).edit().putBoolean("board_flipped", flipped).apply();
    }
}

package movestate;

/**
 * The board's move-animation states: -1 none, 0 a move the user started on the board (primary),
 * 1 any other animated move (secondary).
 */
public abstract class AnimationState {

    /**
     * -1, like any value other than 0 and 1, is neither primary nor secondary.
     */
    public static boolean isPrimary(int state) {
        return state == 0;
    }

    public static boolean isSecondary(int state) {
        return state == 1;
    }
}

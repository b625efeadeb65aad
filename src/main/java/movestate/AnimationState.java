package movestate;

/**
 * The board model's animation state: 0 while a move made on the board animates, 1 while any
 * other move animates, -1 when nothing animates.
 */
public abstract class AnimationState {

    public static boolean isPrimary(int state) {
        return state == 0;
    }

    public static boolean isSecondary(int state) {
        return state == 1;
    }
}

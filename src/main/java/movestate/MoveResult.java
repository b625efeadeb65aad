package movestate;

/**
 * A move found between two squares and the board squares to show once it is made.
 */
public class MoveResult {
    public final int move;
    /**
     * Stored as passed in, so later changes to the array show here.
     */
    public final int[] boardState;

    public MoveResult(int move, int[] boardState) {
        this.move = move;
        this.boardState = boardState;
    }
}

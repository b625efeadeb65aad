package movestate;

/**
 * A move found on the board and the squares of the position it gives.
 */
public class MoveResult {
    public final int move;
    public final int[] boardState;

    public MoveResult(int move, int[] boardState) {
        this.move = move;
        this.boardState = boardState;
    }
}

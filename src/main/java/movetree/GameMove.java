package movetree;

/**
 * One half-move: its SAN as written and, once resolved on the board, its MoveCodec code.
 */
public class GameMove extends MoveNode {
    /**
     * The SAN as written; it is kept after the move code is set.
     */
    private String san;
    /**
     * 0 until setMove is called.
     */
    private int move;
    private int status;
    private int branchId;
    /**
     * 0 until set, the value for a move that no variation follows.
     */
    private int variationCount;

    public GameMove() {
    }

    public GameMove(String san) {
        this.san = san;
    }

    public String getSan() {
        return san;
    }

    public void setSan(String san) {
        this.san = san;
    }

    public int getMove() {
        return move;
    }

    public void setMove(int move) {
        this.move = move;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The id of the branch that holds this move.
     */
    public int getBranchId() {
        return branchId;
    }

    public void setBranchId(int branchId) {
        this.branchId = branchId;
    }

    /**
     * The number of variations that follow this move before the next move.
     */
    public int getVariationCount() {
        return variationCount;
    }

    public void setVariationCount(int variationCount) {
        this.variationCount = variationCount;
    }
}

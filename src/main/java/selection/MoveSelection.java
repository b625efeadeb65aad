package selection;

import movetree.BranchNode;
import movetree.GameMove;

/**
 * Where the board's current move stands in the game tree.
 */
public class MoveSelection {
    /**
     * The branch that holds the selected move.
     */
    public BranchNode branch;
    /**
     * The selected move, its index among the branch's children, the index of the next move in the
     * branch (-1 if none) and the last move number written before it.
     */
    public GameMove move;
    /**
     * selectedIndex counts from 0 among the branch's children; nextIndex is -1 when no move
     * follows in the branch.
     */
    public int selectedIndex;
    public int nextIndex;
    public int moveNumber;
    /**
     * True when the branch is not one of the lines shown as selected.
     */
    public boolean unselected;
}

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
     * The selected move.
     */
    public GameMove move;
}

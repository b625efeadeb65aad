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
    /**
     * The number of the last move number written before the selected move in its branch.
     */
    public int moveNumber;
    /**
     * The selected move's index in the branch's nodes.
     */
    public int currentIndex;
    /**
     * The index of the next move after the selected one in the branch's nodes, or -1.
     */
    public int lastMoveIndex;
    /**
     * True when the branch is not part of the main line.
     */
    public boolean insideVariation;
}

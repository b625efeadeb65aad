package movetree;

import chess.GameResult;

/**
 * The game termination marker at the end of the movetext.
 */
public class MarkerNode extends MoveNode {
    /**
     * Null when built with no argument; GameTree.setResult overwrites it in place.
     */
    private GameResult value;

    public MarkerNode() {
    }

    public MarkerNode(GameResult value) {
        this.value = value;
    }

    public GameResult getValue() {
        return value;
    }

    public void setValue(GameResult value) {
        this.value = value;
    }
}

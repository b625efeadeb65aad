package game;

import java.util.ArrayList;
import java.util.List;

import chess.GameResult;
import movetree.BranchNode;
import movetree.GameMove;
import movetree.MarkerNode;
import movetree.MoveNode;

/**
 * A game's movetext as a tree: the root branch is the main line, nested branches are variations.
 */
public class GameTree {
    private BranchNode root;
    /**
     * Stays 0 unless set; setResult takes ids from here, so it must first be set past every id in
     * the tree.
     */
    private int nextId;

    public GameTree() {
    }

    public GameTree(BranchNode root) {
        this.root = root;
    }

    public BranchNode getRoot() {
        return root;
    }

    public void setRoot(BranchNode root) {
        this.root = root;
    }

    /**
     * The first id that no node of the tree uses yet.
     */
    public int getNextId() {
        return nextId;
    }

    public void setNextId(int nextId) {
        this.nextId = nextId;
    }

    /**
     * The moves of the main line, in order.
     */
    public List<GameMove> getMoves() {
        List<GameMove> moves = new ArrayList<>();
        for (MoveNode node : root.getNodes()) {
            if (node instanceof GameMove) {
                moves.add((GameMove) node);
            }
        }
        return moves;
    }

    /**
     * Sets the result that ends the main line, adding it after the last token when there is none.
     */
    public void setResult(GameResult result) {
        // Only the main line is searched; the first marker found is changed in place and keeps its
        // id.
        for (MoveNode node : root.getNodes()) {
            if (node instanceof MarkerNode) {
                ((MarkerNode) node).setValue(result);
                return;
            }
        }
        MarkerNode marker = new MarkerNode(result);
        // The new marker takes the next free id, and the counter moves past it.
        marker.id = nextId++;
        root.addNode(marker);
    }
}

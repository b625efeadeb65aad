package game;

import movetree.BranchNode;

/**
 * A game's movetext as a tree: the root branch is the main line, nested branches are variations.
 */
public class GameTree {
    private BranchNode root;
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
}

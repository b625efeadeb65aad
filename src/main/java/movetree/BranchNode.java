package movetree;

import java.util.ArrayList;

import parsing.IdCounter;

/**
 * A line of play: the game's main line (the root) or a variation, holding its tokens in order.
 */
public class BranchNode extends MoveNode {
    private final ArrayList<MoveNode> nodes = new ArrayList<>();
    /**
     * Negative means no parent. The root has this by default, and Cursor.isMainLine treats such a
     * branch as the main line.
     */
    private int parentId = -1;

    public BranchNode() {
    }

    public BranchNode(int parentId) {
        this.parentId = parentId;
    }

    /**
     * The live list of child tokens; callers edit it in place.
     */
    public ArrayList<MoveNode> getNodes() {
        return nodes;
    }

    /**
     * Appends the node and gives it the counter's next id.
     */
    public void add(MoveNode node, IdCounter counter) {
        node.id = counter.next();
        nodes.add(node);
    }

    /**
     * Appends the node as it is, keeping its id.
     */
    public void addNode(MoveNode node) {
        // The caller must give the node an id that no other node in the tree uses, as
        // GameTree.setResult does.
        nodes.add(node);
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }
}

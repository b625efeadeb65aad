package movetree;

/**
 * A "$" token that is no valid NAG, kept with its raw text.
 */
public class EmptyNode extends MoveNode {
    /**
     * Holds the raw token text; null when built with no argument.
     */
    private String value;

    public EmptyNode() {
    }

    public EmptyNode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

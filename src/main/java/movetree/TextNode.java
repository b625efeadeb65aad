package movetree;

/**
 * The dots after a move number: "." before White's move, "..." before Black's.
 */
public class TextNode extends MoveNode {
    /**
     * Holds the dots as written; null when built with no argument.
     */
    private String text;

    public TextNode() {
    }

    public TextNode(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}

/*
 * Holds the text of one comment token in the move tree; it stays null until set.
 */
package movetree;

/**
 * A brace comment, {text}.
 */
public class CommentNode extends MoveNode {
    private String text;

    public CommentNode() {
    }

    public CommentNode(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}

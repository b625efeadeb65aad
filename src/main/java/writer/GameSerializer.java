/*
 * Turns a move tree back into PGN movetext by a depth-first walk. write creates the buffer and
 * hands it to writeBranch, which appends each child of a branch in list order and calls itself for
 * each nested branch, wrapping it in parentheses. Spacing is decided from the buffer's last
 * character, not from the node before, so one rule serves the top level and every variation.
 */
package writer;

import movetree.AssessmentNag;
import movetree.BranchNode;
import movetree.CommentNode;
import movetree.EmptyNode;
import movetree.GameMove;
import movetree.MarkerNode;
import movetree.MoveNode;
import movetree.MoveNumberNode;
import movetree.SymbolNode;
import movetree.TextNode;

/**
 * Writes a move tree back as PGN movetext. Tokens are separated by one space; the dots follow
 * their move number directly, and a ";" comment ends its line.
 */
public abstract class GameSerializer {

    /**
     * Returns the builder itself, so callers either call toString or keep appending.
     */
    public static StringBuilder write(BranchNode root) {
        StringBuilder sb = new StringBuilder();
        writeBranch(root, sb);
        return sb;
    }

    private static void writeBranch(BranchNode branch, StringBuilder sb) {
        for (MoveNode node : branch.getNodes()) {
            // A TextNode such as the "." after a move number gets no space, so number 1, "." and
            // e4 come out as "1. e4". Nothing is added at the very start of the buffer.
            if (!(node instanceof TextNode) && sb.length() > 0) {
                char last = sb.charAt(sb.length() - 1);
                // No space after an opening parenthesis, giving "(2. f4", or after the newline
                // that ends a ";" comment.
                if (last != '\n' && last != '(') {
                    sb.append(' ');
                }
            }
            if (node instanceof BranchNode) {
                sb.append('(');
                writeBranch((BranchNode) node, sb);
                sb.append(')');
            } else if (node instanceof GameMove) {
                sb.append(((GameMove) node).getSan());
            } else if (node instanceof MoveNumberNode) {
                sb.append(((MoveNumberNode) node).getNumber());
            } else if (node instanceof TextNode) {
                sb.append(((TextNode) node).getText());
            } else if (node instanceof CommentNode) {
                sb.append('{').append(((CommentNode) node).getText()).append('}');
            } else if (node instanceof SymbolNode) {
                // The newline is needed because a ";" comment runs to the end of its line in PGN,
                // so the next token would otherwise be read back as part of the comment.
                sb.append(';').append(((SymbolNode) node).getSymbol()).append('\n');
            } else if (node instanceof AssessmentNag) {
                sb.append('$').append(((AssessmentNag) node).getValue());
            } else if (node instanceof MarkerNode) {
                sb.append(((MarkerNode) node).getValue().getNotation());
            } else if (node instanceof EmptyNode) {
                sb.append(((EmptyNode) node).getValue());
            }
        }
    }
}

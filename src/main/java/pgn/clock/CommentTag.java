/*
 * Holds a comment tag's name and its type, resolved once through CommentTagType.fromTag.
 */
package pgn.clock;

public class CommentTag
{
    private final CommentTagType type;
    private final String name;

    public CommentTag(String name) {
        this.type = CommentTagType.fromTag(name);
        this.name = name;
    }

    public CommentTagType getType() {
        return this.type;
    }
}

/*
 * Represents one parsed comment tag with its argument strings, as produced by
 * CommentParser.parseComment.
 */
package pgn.clock;

import java.util.List;

public class TaggedNode
        implements TaggedElement
{
    private CommentTag tag;
    private List args;

    public TaggedNode(CommentTag tag, List args)
    {
        this.tag = tag;
        this.args = args;
    }

    public List getArgs() {
        return this.args;
    }
    public CommentTag getTag() {
        return this.tag;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        TaggedNode that = (TaggedNode)o;

        // Tags compare by reference, so two nodes are equal only when they share the same
        // CommentTag instance and have equal argument lists; hashCode uses CommentTag.hashCode to
        // match.
        if (this.tag != that.tag) return false;
        return this.args != null ? this.args.equals(that.args) : that.args == null;
    }

    public int hashCode()
    {
        int result = this.tag != null ? this.tag.hashCode() : 0;
        result = 31 * result + (this.args != null ? this.args.hashCode() : 0);
        return result;
    }
}

/*
 * Holds a run of plain comment text found between tags; equality and hash follow the text value,
 * and two null texts are equal.
 */
package pgn.clock;

public class TextNode
        implements TaggedElement
{
    private final String text;

    public TextNode(String text)
    {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        TextNode textNode = (TextNode)o;

        return this.text != null ? this.text.equals(textNode.text) : textNode.text == null;
    }

    public int hashCode()
    {
        return this.text != null ? this.text.hashCode() : 0;
    }
}

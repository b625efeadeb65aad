/*
 * Stores the raw text of one such token for the move tree; it stays null until set.
 */
package movetree;

/**
 * A rest-of-line comment, ;text.
 */
public class SymbolNode extends MoveNode {
    private String symbol;

    public SymbolNode() {
    }

    public SymbolNode(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }
}

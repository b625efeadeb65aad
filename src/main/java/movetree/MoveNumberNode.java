/*
 * Holds a move number as a BigInteger, so a written number of any size fits without overflow; it
 * is null when built empty.
 */
package movetree;

import java.math.BigInteger;

/**
 * A move number as written before a move.
 */
public class MoveNumberNode extends MoveNode {
    private BigInteger number;

    public MoveNumberNode() {
    }

    public MoveNumberNode(BigInteger number) {
        this.number = number;
    }

    /**
     * Wraps an int count as a BigInteger for callers that number moves themselves.
     */
    public MoveNumberNode(int number) {
        this.number = BigInteger.valueOf(number);
    }

    public BigInteger getNumber() {
        return number;
    }

    public void setNumber(BigInteger number) {
        this.number = number;
    }
}

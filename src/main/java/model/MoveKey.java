package model;

/**
 * Identifies a move by its SAN text plus its variation and move indexes; all three take part in
 * equals and hashCode.
 */
public class MoveKey {

    private String sanMove;
    private int variationIndex;
    private int moveIndex;

    public String getSanMove() {
        return sanMove;
    }

    public int getVariationIndex() {
        return variationIndex;
    }

    public int getMoveIndex() {
        return moveIndex;
    }

    public void setSanMove(String sanMove) {
        this.sanMove = sanMove;
    }

    public void setVariationIndex(int variationIndex) {
        this.variationIndex = variationIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MoveKey moveKey = (MoveKey) o;

        if (moveIndex != moveKey.moveIndex) {
            return false;
        }

        if (variationIndex != moveKey.variationIndex) {
            return false;
        }

        // Two keys with null SAN are equal if both indexes match.
        return sanMove != null ? sanMove.equals(moveKey.sanMove) : moveKey.sanMove == null;
    }

    public void setMoveIndex(int moveIndex) {
        this.moveIndex = moveIndex;
    }

    /**
     * Mutable fields feed the hash, so changing a key after it is placed in a HashMap or HashSet
     * makes it unfindable.
     */
    @Override
    public int hashCode() {
        int result = sanMove != null ? sanMove.hashCode() : 0;
        result = 31 * result + moveIndex;
        result = 31 * result + variationIndex;
        return result;
    }

}

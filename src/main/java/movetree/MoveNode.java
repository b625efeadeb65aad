package movetree;

/**
 * One token of a game's movetext: a move, a move number, a comment, a NAG, a result or a variation.
 */
public abstract class MoveNode {
    /**
     * Unique within one game tree; given out in document order by an IdCounter.
     */
    public int id;
}

package pgn.clock;

/**
 * One slice of a parsed comment: plain text or a [%tag args] command.
 */
public interface TaggedElement {
}

package parsing;

/**
 * How much of a game is read: the headers with the body kept as line numbers or as lines, or the
 * move tree with its root line or all its lines resolved to board moves.
 */
public enum ParseLevel {
    /**
     * At this level PgnReader keeps only the range of the movetext lines, not the lines
     * themselves.
     */
    HEADERS_AND_BODY_LINE_INDEXES,
    HEADERS_AND_BODYLINES,
    ROOT_LEVEL,
    ALL_LEVELS
}

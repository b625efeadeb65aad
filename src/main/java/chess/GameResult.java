package chess;

/**
 * The result of a game as PGN writes it. The order is white win, black win, draw, unknown.
 */
public enum GameResult {
    WHITE_WIN("1-0"),
    BLACK_WIN("0-1"),
    DRAW("1/2-1/2"),
    UNKNOWN("*");

    private final String notation;

    GameResult(String notation) {
        this.notation = notation;
    }

    public String getNotation() {
        return notation;
    }

    /**
     * Reads a result as PGN writes it; any other text is an unknown result.
     */
    public static GameResult parse(String text) {
        for (GameResult result : values()) {
            // The text is trimmed, so " 1-0 " reads as a white win; null matches nothing and gives
            // UNKNOWN.
            if (result.notation.equals(text == null ? null : text.trim())) {
                return result;
            }
        }
        return UNKNOWN;
    }
}

package com.brarato.musca.chess.movelistactions.events;

/**
 * Posted after a long press on a move of the move list; it opens the move's action menu.
 */
public class LongPressOnMoveEvent {

    private final String tokenText;

    /**
     * Only the token text is kept; the press info goes no further.
     */
    public LongPressOnMoveEvent(String tokenText, String pressInfo) {
        this.tokenText = tokenText;
    }

    /**
     * The pressed move's token id, as the page sent it.
     */
    public String getTokenId() {
        return tokenText;
    }
}

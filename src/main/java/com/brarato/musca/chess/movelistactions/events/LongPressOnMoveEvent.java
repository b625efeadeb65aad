package com.brarato.musca.chess.movelistactions.events;

/**
 * Posted when a move of the move list is long-pressed, with the move's token id and the press
 * info the move list reported.
 */
public class LongPressOnMoveEvent {

    private final String moveNumber;
    private final String pressInfo;

    public LongPressOnMoveEvent(String moveNumber, String pressInfo) {
        this.moveNumber = moveNumber;
        this.pressInfo = pressInfo;
    }

    public String getMoveNumber() {
        return moveNumber;
    }
}

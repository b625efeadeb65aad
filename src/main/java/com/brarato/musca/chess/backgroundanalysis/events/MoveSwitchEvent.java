package com.brarato.musca.chess.backgroundanalysis.events;

import java.io.Serializable;

/**
 * Sent by the background analysis each time it goes on to another move of the main line, so the
 * board and the move list show the move being analysed. Serializable, as it travels in a broadcast
 * intent.
 */
public class MoveSwitchEvent implements Serializable {

    /**
     * The move's token id.
     */
    public final int token;
    /**
     * The position after the move.
     */
    public final String fen;
    /**
     * The move's code, highlighted on the board.
     */
    public final int moveCode;
    /**
     * The move's place in the main line.
     */
    public final int moveIndex;

    /**
     * Every field is final and set only here, so a receiver cannot change an event it has been
     * given.
     */
    public MoveSwitchEvent(String san, int token, String fen, int moveCode, int moveIndex) {
        this.token = token;
        this.fen = fen;
        this.moveCode = moveCode;
        this.moveIndex = moveIndex;
    }
}

package com.brarato.musca.chess.movelistactions.events;

import pgn.PgnGame;

/**
 * Posted on a click to delete all commentary. Its values are fixed when it is built.
 */
public class OnClickDeleteAllCommentaryEvent {

    private PgnGame move;
    private int position;

    public OnClickDeleteAllCommentaryEvent(PgnGame move, int position) {
        this.move = move;
        this.position = position;
    }

    public PgnGame getMove() {
        return move;
    }

    public int getPosition() {
        return position;
    }
}

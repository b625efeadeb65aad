/*
 * Carries a game and an integer position, both private and fixed once the constructor runs,
 * readable only through getters.
 */
package com.brarato.musca.chess.movelistactions.events;

import pgn.PgnGame;

public class OnClickDeleteAllCommentaryEvent {

    private PgnGame game;
    private int position;

    public OnClickDeleteAllCommentaryEvent(PgnGame game, int position) {
        this.game = game;
        this.position = position;
    }

    public PgnGame getGame() {
        return game;
    }

    public int getPosition() {
        return position;
    }
}

/*
 * Holds the move, the game and a main-line flag as public mutable fields, set once by the
 * constructor.
 */
package com.brarato.musca.chess.movelistactions.events;

import pgn.PgnGame;

import movetree.GameMove;

public class AfterDeleteMovesEvent {

    public GameMove move;
    public PgnGame game;
    public boolean isMainLine;
    public AfterDeleteMovesEvent(GameMove move, PgnGame game, boolean isMainLine) {
        this.move = move;
        this.game = game;
        this.isMainLine = isMainLine;
    }

}

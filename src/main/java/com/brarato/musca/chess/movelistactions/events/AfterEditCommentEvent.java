/*
 * Carries a move, its game and a main-line flag in public fields that callers may reassign after
 * construction.
 */
package com.brarato.musca.chess.movelistactions.events;

import pgn.PgnGame;

import movetree.GameMove;

public class AfterEditCommentEvent {

    public GameMove move;
    public PgnGame game;
    public boolean isMainLine;
    public AfterEditCommentEvent(GameMove move, PgnGame game, boolean isMainLine) {
        this.move = move;
        this.game = game;
        this.isMainLine = isMainLine;
    }

}

/*
 * Bundles a move, its game and whether it lies on the main line into public fields, filled only by
 * the constructor.
 */
package com.brarato.musca.chess.movelistactions.events;

import pgn.PgnGame;

import movetree.GameMove;

public class AfterEditAssessmentEvent {

    public GameMove move;
    public PgnGame game;
    public boolean isMainLine;
    public AfterEditAssessmentEvent(GameMove move, PgnGame game, boolean isMainLine) {
        this.move = move;
        this.game = game;
        this.isMainLine = isMainLine;
    }

}

package com.brarato.musca.chess.movelistactions.events;

import pgn.PgnGame;

import movetree.GameMove;

/**
 * Posted after a move assessment is edited. It carries the same three fields as the other
 * after-edit events.
 */
public class AfterEditAssessmentEvent {

    public GameMove moveList;
    public PgnGame move;
    public boolean isMainLine;
    public AfterEditAssessmentEvent(GameMove moveList, PgnGame move, boolean isMainLine) {
        this.moveList = moveList;
        this.move = move;
        this.isMainLine = isMainLine;
    }

}

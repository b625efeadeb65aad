package com.brarato.musca.chess.movelistactions.events;

import pgn.PgnGame;

import movetree.GameMove;

/**
 * Posted after a comment is edited. isMainLine tells receivers which line the edited move is on.
 */
public class AfterEditCommentEvent {

    public GameMove moveList;
    public PgnGame move;
    public boolean isMainLine;
    public AfterEditCommentEvent(GameMove moveList, PgnGame move, boolean isMainLine) {
        this.moveList = moveList;
        this.move = move;
        this.isMainLine = isMainLine;
    }

}

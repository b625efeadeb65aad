package com.brarato.musca.chess.movelistactions.events;

import pgn.PgnGame;

import movetree.GameMove;

/**
 * Posted after moves are deleted. The fields are public and mutable, and receivers read them
 * directly.
 */
public class AfterDeleteMovesEvent {

    public GameMove moveList;
    public PgnGame move;
    public boolean isMainLine;
    public AfterDeleteMovesEvent(GameMove moveList, PgnGame move, boolean isMainLine) {
        this.moveList = moveList;
        this.move = move;
        this.isMainLine = isMainLine;
    }

}

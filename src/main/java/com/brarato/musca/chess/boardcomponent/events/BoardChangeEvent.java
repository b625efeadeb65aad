/*
 * A board-change notice carrying the Position, a move index, a square index and a raw
 * LinkedHashMap of changes. Values are set only in the constructor, since there are no setters.
 * equals and hashCode cover all four fields and allow a null board or null changes.
 */
package com.brarato.musca.chess.boardcomponent.events;

import java.util.LinkedHashMap;

import chess.Position;

/**
 * Signal that the board has changed.
 *
 */
public class BoardChangeEvent {
    // -- variables
    private Position board;
    private int moveIndex;
    private int squareIndex;
    /**
     * This is a raw, unparameterized map stored exactly as passed in, so its key and value types
     * are not checked here. getChanges returns the same instance.
     */
    private LinkedHashMap changes;

    public BoardChangeEvent(Position board, int moveIndex, LinkedHashMap changes, int squareIndex) {
        this.board = board;
        this.moveIndex = moveIndex;
        this.changes = changes;
        this.squareIndex = squareIndex;
    }

    public Position getBoard() {
        return board;
    }

    public int getMoveIndex() {
        return moveIndex;
    }

    public int getSquareIndex() {
        return squareIndex;
    }

    public LinkedHashMap getChanges() {
        return changes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        BoardChangeEvent that = (BoardChangeEvent) o;

        if (moveIndex != that.moveIndex) {
            return false;
        }

        if (squareIndex != that.squareIndex) {
            return false;
        }

        // Whether the boards match depends on how Position defines equals.
        if (board != null ? !board.equals(that.board) : that.board != null) {
            return false;
        }

        return changes != null ? changes.equals(that.changes) : that.changes == null;
    }

    @Override
    public int hashCode() {
        int result = board != null ? board.hashCode() : 0;

        result = (31 * result) + moveIndex;
        result = (31 * result) + (changes != null ? changes.hashCode() : 0);
        result = (31 * result) + squareIndex;

        return result;
    }
} // BoardChangeEvent

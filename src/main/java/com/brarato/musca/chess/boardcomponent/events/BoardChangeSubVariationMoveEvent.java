/*
 * Carries a Position together with a variation index and a move index, for a board change made
 * inside a sub variation. Values are set once through the constructor, with no setters. equals and
 * hashCode compare all three fields, and a null board equals only another null board.
 */
package com.brarato.musca.chess.boardcomponent.events;

import chess.Position;

/**
 * Signal that the board has changed by a sub variation move.
 *
 */
public class BoardChangeSubVariationMoveEvent {
    // -- variables
    private Position board;
    private int variationIndex;
    private int moveIndex;

    public BoardChangeSubVariationMoveEvent(Position board, int variationIndex, int moveIndex) {
        this.board = board;
        this.variationIndex = variationIndex;
        this.moveIndex = moveIndex;
    }

    public Position getBoard() {
        return board;
    }

    public int getVariationIndex() {
        return variationIndex;
    }

    public int getMoveIndex() {
        return moveIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        BoardChangeSubVariationMoveEvent that = (BoardChangeSubVariationMoveEvent) o;

        if (variationIndex != that.variationIndex) {
            return false;
        }

        if (moveIndex != that.moveIndex) {
            return false;
        }

        return board != null ? board.equals(that.board) : that.board == null;
    }

    @Override
    public int hashCode() {
        // The hash follows the same three fields as equals and starts from 0 for a null board. For
        // example, a null board with variation 2 and move 3 gives (31*0+2)*31+3 = 65.
        int result = board != null ? board.hashCode() : 0;

        result = 31 * result + variationIndex;
        result = 31 * result + moveIndex;

        return result;
    }
} // BoardChangeSubVariationMoveEvent

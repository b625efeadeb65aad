/*
 * Carries one square number for a change in the human player's move selection. Equality compares
 * only that square, and the square value is used directly as the hash code, so equal events always
 * hash alike. The public, writable field means changing it alters both.
 */
package com.brarato.musca.chess.boardcomponent.events;

/**
 * Signal that the human player's move selection has changed.
 *
 */
public class HumanMakeMoveSelectionUpdateEvent {
    // -- variables
    public int square;

    public HumanMakeMoveSelectionUpdateEvent(int square) {
        this.square = square;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        HumanMakeMoveSelectionUpdateEvent that = (HumanMakeMoveSelectionUpdateEvent) o;

        return square == that.square;
    }

    @Override
    public int hashCode() {
        return square;
    }
} // HumanMakeMoveSelectionUpdateEvent

/*
 * Wraps a single int move from the human player. Two events are equal exactly when their move
 * values match, and the move value itself is the hash code. The field is public and writable, so
 * changing it alters both.
 */
package com.brarato.musca.chess.boardcomponent.events;

/**
 * Signal that a move was made by the human player.
 *
 */
public class HumanMakeMoveEvent {
    // -- variables
    public int move;

    public HumanMakeMoveEvent(int move) {
        this.move = move;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        HumanMakeMoveEvent humanMakeMoveEvent = (HumanMakeMoveEvent) o;

        return move == humanMakeMoveEvent.move;
    }

    @Override
    public int hashCode() {
        return move;
    }
} // HumanMakeMoveEvent

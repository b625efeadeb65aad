package com.brarato.musca.chess.gamenavigation.events;

/**
 * Event carrying the index of the selected previous game. Equality requires the exact same class
 * and compares only that index, and hashCode returns the index itself, so equal events always hash
 * alike.
 */
public class PrevGameSelectedEvent {
    private int prevGameIndex;

    public PrevGameSelectedEvent(int i) {
        prevGameIndex = i;
    }

    public int getPrevGameIndex() {
        return prevGameIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PrevGameSelectedEvent that = (PrevGameSelectedEvent) o;

        return prevGameIndex == that.prevGameIndex;
    }

    @Override
    public int hashCode() {
        return prevGameIndex;
    }
}

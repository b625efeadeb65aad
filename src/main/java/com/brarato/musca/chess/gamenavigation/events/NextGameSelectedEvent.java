package com.brarato.musca.chess.gamenavigation.events;

/**
 * Event carrying the index of the selected next game. Equality requires the exact same class and
 * compares only that index, and hashCode returns the index itself, so equal events always hash
 * alike.
 */
public class NextGameSelectedEvent {
    private int nextGameIndex;

    public NextGameSelectedEvent(int i) {
        nextGameIndex = i;
    }

    public int getNextGameIndex() {
        return nextGameIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        NextGameSelectedEvent that = (NextGameSelectedEvent) o;

        return nextGameIndex == that.nextGameIndex;
    }

    @Override
    public int hashCode() {
        return nextGameIndex;
    }
}

package com.brarato.musca.chess.gamenavigation.events;

/**
 * Event carrying the index of a game being loaded. Equality requires the exact same class and
 * compares only that index, and hashCode returns the index itself, so equal events always hash
 * alike.
 */
public class GameLoadingStartedEvent {
    private int loadingGameIndex;

    public GameLoadingStartedEvent(int i) {
        loadingGameIndex = i;
    }

    public int getLoadingGameIndex() {
        return loadingGameIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        GameLoadingStartedEvent that = (GameLoadingStartedEvent) o;

        return loadingGameIndex == that.loadingGameIndex;
    }

    @Override
    public int hashCode() {
        return loadingGameIndex;
    }
}

/*
 * Wraps a game database that no getter exposes; equals and hashCode defer to the database's own
 * methods, and two events with null databases are equal with hash 0.
 */
package com.brarato.musca.chess.pgnfilechooser.events;

import pgn.PgnDatabase;

public class PgnShowGameListEvent {

    private PgnDatabase games;

    public PgnShowGameListEvent(PgnDatabase games) {
        this.games = games;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PgnShowGameListEvent that = (PgnShowGameListEvent) o;
        return games != null ? games.equals(that.games) : that.games == null;
    }

    @Override
    public int hashCode() {
        return games != null ? games.hashCode() : 0;
    }
}

package com.brarato.musca.chess.gamelist.events;

import java.util.ArrayList;

/**
 * Event carrying a raw game list; getGames returns the same list instance that was passed to the
 * constructor.
 */
public class ContinueRefreshLayoutAfterModelRefresh {

    private final ArrayList games;

    public ContinueRefreshLayoutAfterModelRefresh(ArrayList games) {
        this.games = games;
    }

    public ArrayList getGames() {
        return games;
    }
}

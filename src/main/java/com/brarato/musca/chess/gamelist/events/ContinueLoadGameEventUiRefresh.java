package com.brarato.musca.chess.gamelist.events;

import java.util.ArrayList;

/**
 * Event carrying a raw game list; getGames returns the same list instance that was passed to the
 * constructor.
 */
public class ContinueLoadGameEventUiRefresh {

    private final ArrayList games;

    public ContinueLoadGameEventUiRefresh(ArrayList games) {
        this.games = games;
    }

    public ArrayList getGames() {
        return games;
    }
}

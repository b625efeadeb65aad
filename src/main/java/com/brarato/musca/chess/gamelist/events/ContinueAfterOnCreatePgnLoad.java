package com.brarato.musca.chess.gamelist.events;

/**
 * Marker event with no fields; its type is the only information carried.
 */
public class ContinueAfterOnCreatePgnLoad {

    public ContinueAfterOnCreatePgnLoad() {
    }
}

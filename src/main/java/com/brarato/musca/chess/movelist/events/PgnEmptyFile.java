package com.brarato.musca.chess.movelist.events;

/**
 * Marker event with no fields; its type is the only information carried.
 */
public class PgnEmptyFile {

    public PgnEmptyFile() {
    }
}

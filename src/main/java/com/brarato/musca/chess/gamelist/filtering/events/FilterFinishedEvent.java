package com.brarato.musca.chess.gamelist.filtering.events;

/**
 * Marker event with no fields; its type is the only information carried.
 */
public class FilterFinishedEvent {

    public FilterFinishedEvent() {
    }
}

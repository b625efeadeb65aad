package com.brarato.musca.chess.gamenavigation.events;

/**
 * Marker event with no fields; its type is the only information carried.
 */
public class GameWebViewLoadingStoppedEvent {

    public GameWebViewLoadingStoppedEvent() {
    }
}

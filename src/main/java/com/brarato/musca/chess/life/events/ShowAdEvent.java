package com.brarato.musca.chess.life.events;

/**
 * Marker event with no fields; its type is the only information carried.
 */
public class ShowAdEvent {
    public ShowAdEvent() {
    }
}

package com.brarato.musca.chess.boardcomponent.events;

/**
 * Signal posted before the board coordinates are toggled.
 *
 */
public class BeforeToggleCoordinatesEvent {
}// BeforeToggleCoordinatesEvent

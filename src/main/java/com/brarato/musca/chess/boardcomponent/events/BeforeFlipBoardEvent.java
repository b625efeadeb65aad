package com.brarato.musca.chess.boardcomponent.events;

/**
 * Signal posted when a touch gesture on the board begins or ends.
 *
 */
public class BeforeFlipBoardEvent {
}// BeforeFlipBoardEvent

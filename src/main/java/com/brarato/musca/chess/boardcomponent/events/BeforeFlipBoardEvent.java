package com.brarato.musca.chess.boardcomponent.events;

/**
 * Signal posted before the board is flipped: on a vertical swipe over the board or from the menu.
 *
 */
public class BeforeFlipBoardEvent {
}// BeforeFlipBoardEvent

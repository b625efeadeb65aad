package com.brarato.musca.chess.boardcomponent.events;

/**
 * Signal that the comments color has changed.
 *
 */
public class ShowMoveSelectionAfterCommentsColorChangeEvent {
}// ShowMoveSelectionAfterCommentsColorChangeEvent

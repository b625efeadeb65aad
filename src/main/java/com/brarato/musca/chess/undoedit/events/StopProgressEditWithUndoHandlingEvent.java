/*
 * Empty marker type: instances carry no data, only their class.
 */
package com.brarato.musca.chess.undoedit.events;

public class StopProgressEditWithUndoHandlingEvent {
}

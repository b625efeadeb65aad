/*
 * Carries one flag, which is true when the no-argument constructor is used and otherwise comes
 * from the caller.
 */
package com.brarato.musca.chess.undoedit.events;

public class StartProgressEditWithUndoHandlingEvent {

    private boolean withUndo;

    public StartProgressEditWithUndoHandlingEvent() {
        this.withUndo = true;
    }

    public StartProgressEditWithUndoHandlingEvent(boolean withUndo) {
        this.withUndo = withUndo;
    }

    public boolean isWithUndo() {
        return withUndo;
    }
}

package com.brarato.musca.chess.boardcomponent.events;

/**
 * Signal that the engine pane visibility has changed.
 *
 */
public class EnginePaneVisibilityEvent {
    // -- variables
    private boolean visible;

    /**
     * Carries only the new visibility flag.
     */
    public EnginePaneVisibilityEvent(boolean visible) {
        this.visible = visible;
    }

    public boolean getVisible() {
        return this.visible;
    }
}// EnginePaneVisibilityEvent

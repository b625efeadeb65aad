/*
 * Immutable event that carries whether a local UCI engine was started and configured successfully.
 */
package com.brarato.musca.chess.analysis.events;

public class UciLocalEngineStartedAndConfiguredEvent {
    private final boolean success;

    public UciLocalEngineStartedAndConfiguredEvent(boolean success) {
        this.success = success;
    }

    public boolean getSuccess() {
        return success;
    }
}

/*
 * Carries a path string and defines equality and hash by that string alone, so two events for the
 * same path count as the same key in a set or map.
 */
package com.brarato.musca.chess.pgnfilechooser.events;

public class PgnLoadingStartedEvent {

    private String path;

    public PgnLoadingStartedEvent(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PgnLoadingStartedEvent that = (PgnLoadingStartedEvent) o;
        return path != null ? path.equals(that.path) : that.path == null;
    }

    @Override
    public int hashCode() {
        return path != null ? path.hashCode() : 0;
    }
}

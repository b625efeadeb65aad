/*
 * Wraps a raw list of failures whose value alone decides equality and hash, so two events built
 * from equal lists compare equal.
 */
package com.brarato.musca.chess.pgnfilechooser.events;

import java.util.List;

public class PgnLoadFailedEvent {

    private List failures;

    public PgnLoadFailedEvent(List failures) {
        this.failures = failures;
    }

    public List getFailures() {
        return failures;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PgnLoadFailedEvent that = (PgnLoadFailedEvent) o;
        // Null-safe: two events both holding null lists are equal, and a null list hashes to 0.
        return failures != null ? failures.equals(that.failures) : that.failures == null;
    }

    @Override
    public int hashCode() {
        return failures != null ? failures.hashCode() : 0;
    }
}

/*
 * Holds the chosen file and bases equals and hashCode on it, so two events wrapping equal File
 * objects compare equal; a null file equals only another null file and hashes to 0.
 */
package com.brarato.musca.chess.pgnfilechooser.events;

import java.io.File;

public class PgnSelectedFileEvent {

    private File file;

    public PgnSelectedFileEvent(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PgnSelectedFileEvent that = (PgnSelectedFileEvent) o;
        return file != null ? file.equals(that.file) : that.file == null;
    }

    @Override
    public int hashCode() {
        return file != null ? file.hashCode() : 0;
    }
}

package com.brarato.musca.chess.gamelist.events;

import java.io.File;

/**
 * Event exposing a PGN file name and a File through getters; the no-argument constructor leaves
 * both null.
 */
public class DownloadPgnFromDropboxForHttpProtocol {

    private String pgnFileName;
    private File file;

    public DownloadPgnFromDropboxForHttpProtocol() {
    }

    public File getFile() {
        return file;
    }

    public String getPgnFileName() {
        return pgnFileName;
    }
}

/*
 * Carries a game name and file path, fixed at construction since no setters exist.
 */
package com.brarato.musca.chess.savegame.events;

public class SaveGameApprovedEvent {

    private String gameName;
    private String filePath;


    /**
     * Stores both arguments as given, including null.
     */
    public SaveGameApprovedEvent(String gameName, String filePath) {
        this.gameName = gameName;
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getGameName() {
        return gameName;
    }
}

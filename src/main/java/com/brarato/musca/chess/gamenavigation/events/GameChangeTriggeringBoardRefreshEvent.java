package com.brarato.musca.chess.gamenavigation.events;

/**
 * Event holding a game id string, set once in the constructor and read through getGameId.
 */
public class GameChangeTriggeringBoardRefreshEvent {

    private String gameId;

    public GameChangeTriggeringBoardRefreshEvent(String id) {
        gameId = id;
    }

    public String getGameId() {
        return gameId;
    }
}

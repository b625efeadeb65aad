package com.brarato.musca.chess.gamenavigation.events;

import game.Game;

/**
 * Event holding a Game reference, stored as given and returned unchanged by getGame.
 */
public class UpdateGameHeaderForRefreshGameEvent {

    private Game game;

    public UpdateGameHeaderForRefreshGameEvent(Game g) {
        game = g;
    }

    public Game getGame() {
        return game;
    }
}

/*
 * Pairs a game with a tag-pair adapter, both private and set once by the constructor, and exposes
 * them through getters.
 */
package com.brarato.musca.chess.tags.events;

import pgn.PgnGame;

import app.tagpairs.ui.TagPairAdapter;

public class ProcessEditTagPairsEvent {

    private PgnGame game;
    private TagPairAdapter tagPairs;

    public ProcessEditTagPairsEvent(PgnGame game, TagPairAdapter tagPairs) {
        this.game = game;
        this.tagPairs = tagPairs;
    }

    public PgnGame getGame() {
        return game;
    }

    public TagPairAdapter getTagPairs() {
        return tagPairs;
    }
}

package com.brarato.musca.chess.tags.events;

import pgn.PgnGame;

import tagpairs.TagPairs;

/**
 * Carries the game and the edited tag pairs to apply to it. Both are fixed once the event is
 * built.
 */
public class ProcessEditTagPairsEvent {

    private PgnGame game;
    private TagPairs tagPairs;

    public ProcessEditTagPairsEvent(PgnGame game, TagPairs tagPairs) {
        this.game = game;
        this.tagPairs = tagPairs;
    }

    public PgnGame getGame() {
        return game;
    }

    public TagPairs getTagPairs() {
        return tagPairs;
    }
}

/*
 * Bundles a game, a position and a variation branch node into public fields, stored by the
 * constructor as given.
 */
package com.brarato.musca.chess.movelistactions.events;

import pgn.PgnGame;

import movetree.BranchNode;

public class OnClickDeleteVariationEvent {

    public PgnGame game;
    public int position;
    public BranchNode variation;

    public OnClickDeleteVariationEvent(PgnGame game, int position, BranchNode variation) {
        this.game = game;
        this.position = position;
        this.variation = variation;
    }

}

package com.brarato.musca.chess.movelistactions.events;

import pgn.PgnGame;

import movetree.BranchNode;

/**
 * Posted on a click to delete a variation. It names the variation branch to remove.
 */
public class OnClickDeleteVariationEvent {

    public PgnGame move;
    public int position;
    public BranchNode variation;

    public OnClickDeleteVariationEvent(PgnGame move, int position, BranchNode variation) {
        this.move = move;
        this.position = position;
        this.variation = variation;
    }

}

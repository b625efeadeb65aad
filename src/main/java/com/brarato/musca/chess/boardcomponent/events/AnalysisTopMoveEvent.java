package com.brarato.musca.chess.boardcomponent.events;

/**
 * The engine's best move in the analysed position, for the board's arrow.
 */
public class AnalysisTopMoveEvent {
    private final String fen;
    /**
     * In UCI notation, such as "e2e4".
     */
    private final String moveUci;

    /**
     * The fen lets a receiver check that the move belongs to the position it shows.
     */
    public AnalysisTopMoveEvent(String fen, String moveUci) {
        this.fen = fen;
        this.moveUci = moveUci;
    }

    public String getFen() {
        return fen;
    }

    public String getMoveUci() {
        return moveUci;
    }
}

/*
 * Mutable state for the board drawing code: the current Position and its starting FEN, view
 * orientation, zoom choice, highlighted and selected squares, a legal-moves value and
 * move-animation progress. The constructors seed the selection, highlight and animation indices
 * with -1 as their idle value and copy the Position's squares into boardState. The helper methods
 * advance small cyclic counters. Fields marked volatile give other threads an up-to-date view of
 * their values.
 */
package com.brarato.musca.chess.boardcomponent.model;

import java.util.Arrays;

import chess.Position;

/**
 * <p/>
 * Model holding the state used by the board drawing component.
 *
 */
public class BoardBackendModel {
    /**
     * These are plain static ints, not constants, holding the values the mode field takes; the
     * constructors start in MODE_COUNTER.
     */
    public static int MODE_COUNTER = 1;
    public static int MODE_SELECTED = 2;
    public static final float[] DEFAULT_ZOOM_OPTIONS = {57, 62, 67, 52, 47};
    /**
     * ZOOM_OPTIONS is a mutable array that can change at run time, while DEFAULT_ZOOM_OPTIONS
     * keeps the starting values. ZOOM_ICON also has five entries.
     */
    public static float[] ZOOM_OPTIONS = {57, 62, 67, 52, 47};
    public static int[] ZOOM_ICON = {1, 1, 0, 0, 1};
    // -- variables
    public int zoomOption;
    public int mode;
    public boolean viewFromWhitePerspective;
    /**
     * A two-slot ring filled by addMoveSquare; each slot holds -1 until it is first written.
     */
    public int[] moveSquares;
    /**
     * Two entries, where -1 means no highlight; this array takes part in equals and hashCode.
     */
    public int[] highlightedSquares;
    public int moveCounter;
    public int moveSquareIndex;
    public int squareMoveFrom;
    public int squareMoveTo;
    public int promotionPiece;
    public int capturedPiece;
    public int animationState;
    public int moveAnimationIndex;
    public int highlightSelectedPieceAlphaIndex;
    public volatile boolean pauseForMoveListUpdate;
    public volatile String startingFen;
    public int selectedId;
    public volatile String analysisFen;
    public volatile String analysisMove;
    public volatile Position chessBoard;
    public volatile boolean pauseForMoveAnimation;
    public volatile boolean showCoordinates;
    public String beforeMoveFen;
    public volatile boolean enginePaneVisible = false;
    public volatile boolean drawArrowEnabled = false;
    public volatile boolean drawLegalMovesEnabled = false;
    public long legalMovesBB;
    public int[] boardState;
    public int[] nextBoardState;

    public BoardBackendModel(String startingFen) {
        this(startingFen, true, true);
    }

    public BoardBackendModel(String startingFen, boolean viewFromWhitePerspective, boolean showCoordinates) {

        chessBoard = new Position(startingFen);
        this.startingFen = startingFen;

        this.viewFromWhitePerspective = viewFromWhitePerspective;

        this.highlightedSquares = new int[2];
        Arrays.fill(highlightedSquares, -1);

        this.moveCounter = 1;

        // - first zoom option
        this.zoomOption = 0;

        this.mode = MODE_COUNTER;

        // -- (selected move feature) - squares
        this.moveSquareIndex = -1;
        this.moveSquares = new int[2];
        Arrays.fill(moveSquares, -1);

        // - legal moves
        this.legalMovesBB = 0;

        this.highlightSelectedPieceAlphaIndex = -1;

        // - animation info
        this.pauseForMoveAnimation = false;
        this.pauseForMoveListUpdate = false;
        this.moveAnimationIndex = -1;
        this.squareMoveFrom = -1;
        this.squareMoveTo = 0;
        this.promotionPiece = 0;
        this.capturedPiece = 0;
        this.animationState = -1;

        // - init boardState from chessBoard
        this.boardState = new int[64];
        // Copies the Position's squares into the 64-entry array. A squares array longer than 64
        // would throw an IndexOutOfBoundsException, and a shorter one leaves the remaining entries
        // at 0.
        System.arraycopy(this.chessBoard.getSquares(), 0, this.boardState, 0, this.chessBoard.getSquares().length);
        this.nextBoardState = null;

        this.beforeMoveFen = "";

        this.showCoordinates = showCoordinates;
    }

    public BoardBackendModel(BoardBackendModel other) {
        // Builds a fresh Position from the other model's starting FEN instead of sharing its board
        // object. boardState below is then read from this new board.
        this.chessBoard = new Position(other.startingFen);
        this.startingFen = other.startingFen;
        this.viewFromWhitePerspective = other.viewFromWhitePerspective;
        this.highlightedSquares = Arrays.copyOf(other.highlightedSquares, other.highlightedSquares.length);
        this.moveCounter = other.moveCounter;
        this.zoomOption = other.zoomOption;
        this.mode = other.mode;
        this.moveSquareIndex = other.moveSquareIndex;
        this.moveSquares = Arrays.copyOf(other.moveSquares, other.moveSquares.length);
        this.legalMovesBB = other.legalMovesBB;
        this.highlightSelectedPieceAlphaIndex = other.highlightSelectedPieceAlphaIndex;
        this.pauseForMoveAnimation = other.pauseForMoveAnimation;
        this.pauseForMoveListUpdate = other.pauseForMoveListUpdate;
        this.moveAnimationIndex = other.moveAnimationIndex;
        this.squareMoveFrom = other.squareMoveFrom;
        this.squareMoveTo = other.squareMoveTo;
        this.promotionPiece = other.promotionPiece;
        this.capturedPiece = other.capturedPiece;
        this.animationState = other.animationState;
        this.boardState = Arrays.copyOf(this.chessBoard.getSquares(), this.chessBoard.getSquares().length);
        // Unlike the other arrays, this one is shared by reference rather than copied, so both
        // models see later writes to it.
        this.nextBoardState = other.nextBoardState;
        this.beforeMoveFen = other.beforeMoveFen;

        this.showCoordinates = other.showCoordinates;
    }

    public void addMoveSquare(int square) {
        // Advances the two-slot ring, wrapping to 0 past the end; from the initial -1, the first
        // call writes slot 0 and the second writes slot 1. Selecting square 12 twice writes 12 to
        // both slots, and the toggle check then resets the index to -1, so the next call starts
        // over at slot 0.
        this.moveSquareIndex++;

        if (this.moveSquareIndex >= this.moveSquares.length) {
            this.moveSquareIndex = 0;
        }

        this.moveSquares[this.moveSquareIndex] = square;

        // - clicking the same square will toggle
        if ((this.moveSquareIndex == 1) && (square == this.moveSquares[0])) {
            this.moveSquareIndex = -1;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        BoardBackendModel that = (BoardBackendModel) o;

        // Equality looks only at orientation, move counter, zoom option, board and highlighted
        // squares. hashCode uses the same fields, so the two stay consistent, and all other fields
        // are ignored by both.
        if (viewFromWhitePerspective != that.viewFromWhitePerspective) {
            return false;
        }

        if (moveCounter != that.moveCounter) {
            return false;
        }

        if (zoomOption != that.zoomOption) {
            return false;
        }

        if (chessBoard != null ? !chessBoard.equals(that.chessBoard) : that.chessBoard != null) {
            return false;
        }

        return Arrays.equals(highlightedSquares, that.highlightedSquares);
    }

    @Override
    public int hashCode() {
        int result = this.chessBoard != null ? this.chessBoard.hashCode() : 0;

        result = 31 * result + (this.viewFromWhitePerspective ? 1 : 0);
        result = 31 * result + Arrays.hashCode(this.highlightedSquares);
        result = 31 * result + this.moveCounter;
        result = 31 * result + this.zoomOption;

        return result;
    }

    public void resetHighlightSelectedPieceAlphaIndex() {
        this.highlightSelectedPieceAlphaIndex = -1;
    }

    public void updateHighlightSelectedPieceAlphaIndex(int length) {
        // Cycles 0, 1, ..., length-1 and back to 0, starting at 0 from the reset value -1. A
        // length of 0 throws an ArithmeticException.
        this.highlightSelectedPieceAlphaIndex = (this.highlightSelectedPieceAlphaIndex + 1) % length;
    }

    public void updateMoveAnimationIndex(int length) {
        // -1 means no animation is running, so nothing advances until other code sets the index to
        // 0 or more.
        if (this.moveAnimationIndex == -1) {
            return;
        }

        this.moveAnimationIndex++;

        // - animation finished: reset the index
        if (this.moveAnimationIndex >= length) {
            // For length 10, the index goes from 9 to 10 here and is reset to -1, which ends the
            // animation.
            this.moveAnimationIndex = -1;
        }
    }
} // BoardBackendModel

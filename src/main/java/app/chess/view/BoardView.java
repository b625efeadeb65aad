/*
 * Draws an interactive chess board inside an Android view and turns taps on it into moves.
 * onMeasure or applySize sets the requested size, and layoutBoard derives the board rectangle, the
 * square and piece sizes and the paints from it. Glide loads the twelve piece bitmaps
 * asynchronously, and piecesReady is set once all twelve callbacks have fired. drawBoard,
 * protected for subclasses, paints the layers in a fixed order and advances the slide and pulse
 * animations by one frame per call. handleTouch passes square choices through updateLegalMoves and
 * makeMove to startMoveAnimation, while the navigation methods step through move maps and branch
 * trees. All game, selection and animation state lives in the shared BoardBackendModel.
 */
package app.chess.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import com.google.android.material.snackbar.Snackbar;

import app.resources2.ArrayIds;
import app.resources2.DrawableIds;
import app.resources2.IdIds;
import app.resources2.StringIds;
import app.theme.BoardTheme;
import app.util.AppUtils;

import common.Pair;

import chess.Bitboard;
import chess.BitboardTables;
import chess.MoveCodec;
import chess.PieceType;
import chess.Position;

import com.brarato.musca.chess.analyzeyourchess.MainActivity;
import com.brarato.musca.chess.application.CoolMoveListApplication;
import com.brarato.musca.chess.boardcomponent.events.HumanMakeMoveEvent;
import com.brarato.musca.chess.boardcomponent.model.BoardBackendModel;
import com.brarato.musca.chess.utils.StateListButton;

import movestate.AnimationState;
import movestate.MoveResult;
import selection.MoveSelection;

import zoom.ZoomPrefs;

import java.util.Collection;
import java.util.Iterator;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import movetree.BranchNode;
import movetree.GameMove;
import movetree.MoveNode;
import movetree.MoveNumberNode;

import fonts.FontLoader;

import analysis.AnalysisManager;

import thresholds.ThresholdTable;

import pieces.BitmapCallback;
import pieces.PieceResources;

public abstract class BoardView
extends View {
    /**
     * Frame counts for the three easing tables, indexed by the king distance of the move in
     * drawMoveAnimation. Entry i becomes the length of table row i. Knight moves always read row 2
     * of knightEasing. Entry 0 is ignored because buildEasingTable leaves row 0 empty.
     */
    private static final int[] straightSteps = new int[]{0, 18, 20, 22, 24, 25, 26, 28};
    private static final int[] diagonalSteps = new int[]{0, 19, 21, 23, 25, 26, 27, 29};
    private static final int[] knightSteps = new int[]{0, 21, 22, 26, 27, 27, 29, 30};
    /**
     * Filled once by the static initializer. Each row holds one progress fraction per animation
     * frame, from just above 0 up to exactly 1.0, and drawMoveAnimation multiplies that fraction
     * by the pixel distance to place the sliding piece.
     */
    private static final double[][] straightEasing = new double[8][];
    private static final double[][] diagonalEasing = new double[8][];
    private static final double[][] knightEasing = new double[8][];
    /**
     * Index 0 is blank so that drawCoordinates can index labels directly with rank or file numbers
     * 1 to 8. For example, fileLabels[5] is "e" and rankLabels[5] is "5".
     */
    public static final String[] rankLabels = new String[]{"", "1", "2", "3", "4", "5", "6", "7", "8"};
    public static final String[] fileLabels = new String[]{"", "a", "b", "c", "d", "e", "f", "g", "h"};
    // Alpha values for the pulsing highlight of the selected piece
    private static final int[] highlightAlphas = new int[]{255, 255, 255, 255, 235, 230, 225, 220, 215, 210, 205, 200, 195, 190, 185, 180,
            175, 170, 165, 160, 155, 150, 145, 140, 127, 127, 127, 127, 127, 140, 145, 150, 155, 160, 165, 170, 175,
            180, 185, 190, 195, 200, 205, 210, 215, 220, 225, 230, 235, 255, 255, 255, 255};
    /**
     * Piece rectangle relative to a square's top-left corner, inset equally on all sides so a
     * piece of pieceSize pixels sits centred in the square. drawPiece translates it to each
     * square's origin.
     */
    private RectF pieceBounds;
    /**
     * Scratch rectangle shared by the grid, highlight, coordinate, selected-piece and animation
     * passes. Each pass overwrites it, so its contents are only meaningful until the next pass
     * sets it.
     */
    private RectF squareRect;
    /**
     * Destination rectangle for the current bitmap in drawPiece, rebuilt for every piece drawn.
     */
    private RectF pieceDrawRect;
    /**
     * Source rectangle covering the whole current bitmap, so drawBitmap scales any decoded size
     * into pieceDrawRect.
     */
    private Rect bitmapSrcRect;
    /**
     * Index into BoardTheme.values(). Every read takes it modulo the number of themes, so any
     * non-negative value selects a theme, wrapping past the last one.
     */
    public int themeIndex;
    /**
     * Set by layoutBoard (3 dp when density scaling is on, 5 px otherwise) and read by applyTheme.
     * A theme applied before the first layout therefore gets a zero-width border.
     */
    private float borderStrokeWidth;
    /**
     * Radius of the legal-move dots: the larger of 3 dp and one 12.5th of the square, computed in
     * layoutBoard.
     */
    private float legalMoveDotRadius;
    /**
     * The square paints come from the current theme. drawCoordinates also reads their colours to
     * colour the labels, so the labels always contrast with the squares they sit on.
     */
    private Paint lightSquarePaint;
    private Paint darkSquarePaint;
    private Paint piecePaint;
    private Paint borderPaint;
    /**
     * Stroke paint that outlines highlighted squares. applyTheme and layoutBoard give it the grid
     * line width, and applySize then overrides it to 3 px.
     */
    private Paint automaticMoveHighlightPaint;
    private Paint legalMovePaint;
    /**
     * Bitmap paint whose alpha is changed every frame to pulse the selected piece.
     */
    private Paint selectedPiecePaint;
    private Paint coordinatePaint;
    /**
     * Text size found by measureTextSize so that a digit fills about 18% of a square's height.
     */
    private float coordinateTextSize;
    private float coordinatePadding;
    /**
     * Absolute font descent of the coordinate paint, used only to place the baseline of the "g"
     * file label.
     */
    private float coordinateDescent;
    private Paint arrowPaint;
    /**
     * Reused path for the analysis arrow, reset on every draw. Its even-odd fill type is set in
     * layoutBoard.
     */
    private Path arrowPath;
    /**
     * Holds the position, selection, highlights, animation state, zoom and analysis data.
     * createModel replaces it as a whole, and releaseResources sets it to null.
     */
    private BoardBackendModel boardModel;
    /**
     * Each piece bitmap stays null until its Glide load delivers an image. drawPiece falls back to
     * a synchronous reload through reloadPieceBitmaps when it meets a null one.
     */
    private Bitmap blackPawnBitmap;
    private Bitmap whitePawnBitmap;
    private Bitmap whiteBishopBitmap;
    private Bitmap blackBishopBitmap;
    private Bitmap whiteKnightBitmap;
    private Bitmap blackKnightBitmap;
    private Bitmap whiteKingBitmap;
    private Bitmap blackKingBitmap;
    private Bitmap whiteRookBitmap;
    private Bitmap blackRookBitmap;
    private Bitmap whiteQueenBitmap;
    private Bitmap blackQueenBitmap;
    /**
     * Size available to the board, written by onMeasure or applySize and read by layoutBoard to
     * fit the square board.
     */
    private int requestedWidth;
    private int requestedHeight;
    /**
     * Square drawing area of the board, centred in the requested size. Touch hit tests and all
     * square coordinates are measured from its left and top.
     */
    private RectF boardRect;
    private float squareSize;
    /**
     * Side of a piece in pixels, 96% of a square rounded. It is also the decode size requested for
     * the piece bitmaps.
     */
    private int pieceSize;
    /**
     * Highlight stroke width: the larger of 2 px and 1.53% of a square.
     */
    private float gridLineWidth;
    /**
     * Set by lockInput and cleared by unlockInput and clearInputLock. unlockInput additionally
     * calls onBoardReady.
     */
    public volatile boolean inputLocked = false;
    /**
     * Forwards each touch to handleTouch after a 7 ms sleep. Because handleTouch returns true on
     * every path, the framework treats every touch on the view as consumed.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener(){

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            AppUtils.sleepQuietly(7L);
            return BoardView.this.handleTouch(event);
        }
    };
    /**
     * Constructor context, used for preferences, fonts, dialogs and the autoplay check in
     * makeMove. onDetachCleanup sets it to null, and getCurrentContext prefers getContext()
     * anyway.
     */
    private Context context;
    /**
     * Display metrics from the hosting Activity. drawBoard uses their density for the canvas.
     */
    private DisplayMetrics displayMetrics;
    /**
     * Raised by applyChessSetInternal and lowered by onPieceLoaded when the twelfth load
     * completes.
     */
    public volatile boolean piecesLoading;
    /**
     * Gate for drawBoard: until it is true, only the border, empty squares and coordinates are
     * drawn, so half-loaded sets are never shown.
     */
    public volatile boolean piecesReady;
    /**
     * Selects piece set 1, 2 or 3, with any other value meaning the default set. Both
     * reloadPieceBitmaps and the promotion dialog branch on it.
     */
    public int chessSetIndex;

    static {
        // Builds the three easing tables once at class load, before any view can draw an
        // animation.
        BoardView.buildEasingTable(straightEasing, straightSteps);
        BoardView.buildEasingTable(diagonalEasing, diagonalSteps);
        BoardView.buildEasingTable(knightEasing, knightSteps);
    }

    /**
     * Starts from the standard initial position, with zoom, arrow and legal-move options read from
     * saved preferences. The context is cast to Activity to get the display metrics, so any other
     * context type throws a ClassCastException here.
     */
    public BoardView(Context context) {
        super(context);
        this.context = context;
        this.displayMetrics = AppUtils.getDisplayMetrics((Activity)context);
        this.piecesLoading = false;
        this.piecesReady = false;
        this.createModel("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", ZoomPrefs.getZoomOption(this.context), AppUtils.isArrowEnabled(this.context), AppUtils.isLegalMovesShown(this.context));
        this.chessSetIndex = AppUtils.getChessSetIndex(this.context);
        this.attachTouchListener();
    }

    /**
     * Inflation constructor. It does the same set-up as the single-argument constructor, including
     * the Activity cast.
     */
    public BoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.displayMetrics = AppUtils.getDisplayMetrics((Activity)context);
        this.piecesLoading = false;
        this.piecesReady = false;
        this.createModel("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", ZoomPrefs.getZoomOption(this.context), AppUtils.isArrowEnabled(this.context), AppUtils.isLegalMovesShown(this.context));
        this.chessSetIndex = AppUtils.getChessSetIndex(this.context);
        this.attachTouchListener();
    }

    // Fills each row i with steps[i] progress fractions ending at 1.0
    private static void buildEasingTable(double[][] table, int[] steps) {
        // Row 0 is an empty array, so a row chosen for distance 0 has no frames.
        table[0] = new double[0];
        for (int i = 1; i < table.length; i++) {
            // Worked example: steps[2] for straight moves is 20, so row 2 holds 1/20, 2/20 … 19/20
            // followed by 1.0, which means 20 frames for a two-square rook move.
            int denominator = steps[i];
            table[i] = new double[denominator];
            double d1 = denominator;
            int last = table[i].length - 1;
            for (int j = 0; j < last; j++) {
                table[i][j] = (double)(j + 1) / d1;
            }
            // The last entry is forced to exactly 1.0 so the final frame puts the piece precisely
            // on the target square, without rounding error from the division.
            table[i][last] = 1.0;
        }
    }

    /**
     * Turns a screen column and row (0,0 at the top-left) into a square index rank*8+file, with
     * square 0 at the bottom-left when viewed from white. For example, the top-left cell (0,0) is
     * 56 from white's side and 7 from black's side.
     */
    private int squareIndexFromView(int fileView, int rankView) {
        int file = this.boardModel.viewFromWhitePerspective ? fileView : 7 - fileView;
        int rank = this.boardModel.viewFromWhitePerspective ? 7 - rankView : rankView;
        return rank * 8 + file;
    }

    /**
     * Dismisses the dialog first and runs the action 400 ms later through this view's message
     * queue, so the move animation starts after the dialog has closed.
     */
    private void dismissThenRun(Dialog dialog, Runnable runnable) {
        dialog.dismiss();
        this.postDelayed(runnable, 400L);
    }

    /**
     * The counter array is shared by the twelve loads of one loadPieceBitmaps call. Any completion
     * that brings it to 12 or more, whether successful, cleared or failed, marks the pieces ready.
     */
    private void onPieceLoaded(int[] counter) {
        if (counter[0] >= 12) {
            this.piecesReady = true;
            this.piecesLoading = false;
        }
    }

    /**
     * Target of the Runnable built by deferredMoveAction; it only forwards to applyPromotion.
     */
    private void runDeferredMove(int move, boolean whiteTurn, int whitePiece, int blackPiece) {
        this.applyPromotion(move, whiteTurn, whitePiece, blackPiece);
    }

    /**
     * The move from findMove still carries a promotion piece. It is cleared and replaced by the
     * chosen code, with the black code substituted when whiteTurn is false, then played on the
     * live position and animated. For example, choosing a knight for a black pawn uses code 10.
     * makeMove's earlier prepareForMove call has already saved the pre-move snapshot that the
     * animation draws over.
     */
    private void applyPromotion(int move, boolean whiteTurn, int promotionPiece, int blackPiece) {
        int toSquare = MoveCodec.getTo(move);
        if (!whiteTurn) {
            promotionPiece = blackPiece;
        }
        int promotionMove = MoveCodec.withPromotion(MoveCodec.clearPromotion(move), promotionPiece);
        this.boardModel.chessBoard.makeMove(promotionMove);
        this.startMoveAnimation(MoveCodec.getCaptureCode(promotionMove), promotionPiece, MoveCodec.getFrom(move), toSquare, this.boardModel.chessBoard.getSquares(), true, promotionMove);
    }

    private void applyTheme(int chessThemeIdx) {
        this.themeIndex = chessThemeIdx;
        BoardTheme[] themes = BoardTheme.values();
        // The modulo wraps an out-of-range index onto the existing themes, for example index 7
        // with 5 themes selects theme 2.
        BoardTheme boardTheme = themes[this.themeIndex % themes.length];
        this.lightSquarePaint = AppUtils.createFillPaint(boardTheme.getLightSquare());
        this.darkSquarePaint = AppUtils.createFillPaint(boardTheme.getDarkSquare());
        // Uses gridLineWidth, so outline thickness follows the current square size only once
        // layoutBoard has run.
        this.automaticMoveHighlightPaint = AppUtils.createStrokePaint(this.getResources(), this.highlightColor(boardTheme.getHighlight()), Paint.Style.STROKE, this.gridLineWidth);
        this.legalMovePaint = AppUtils.createStrokePaint(this.getResources(), this.highlightColor(boardTheme.getHighlight()), Paint.Style.FILL_AND_STROKE, 1.5f);
        // The arrow outline is stroked 1 dp wide on top of its fill, which slightly rounds the
        // polygon's corners.
        float strokeWidth = AppUtils.dpToPx(this.getResources(), 1.0f);
        this.arrowPaint = AppUtils.createStrokePaint(this.getResources(), this.arrowColor(boardTheme.getHighlight()), Paint.Style.FILL_AND_STROKE, strokeWidth);
        this.arrowPaint.setStrokeWidth(strokeWidth);
        this.borderPaint = AppUtils.createBitmapPaint();
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setColor(boardTheme.getBorder());
        this.borderPaint.setStrokeWidth(this.borderStrokeWidth);
    }

    /**
     * Prefers the view's own context and falls back to the stored one. onDetachCleanup sets the
     * stored one to null.
     */
    private Context getCurrentContext() {
        Context ctx = this.getContext();
        return ctx != null ? ctx : this.context;
    }

    /**
     * Starts one asynchronous Glide decode of the drawable that thresholdTable picks for this
     * size. Each of the three callbacks increments the shared counter and calls onPieceLoaded, so
     * a load that succeeds, fails or is cleared still counts towards the twelve.
     */
    private void loadBitmap(ThresholdTable thresholdTable, int size, final int[] loadedCount, final BitmapCallback loadCallback) {
        try {
            int resId = thresholdTable.valueAt(size);
            // A size of zero or less becomes Integer.MIN_VALUE, the value Glide uses for "original
            // size", so images still load before any layout has set pieceSize.
            int targetSize = size <= 0 ? Integer.MIN_VALUE : size;
            Glide.with(this.getCurrentContext()).asBitmap().load(resId).into(new CustomTarget<Bitmap>(targetSize, targetSize){

                @Override
                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                    // The callback stores the bitmap in its field. An exception from it is
                    // swallowed, but the finally block still counts the load, so one bad image
                    // cannot stop piecesReady from being set.
                    try {
                        loadCallback.setBitmap(bitmap);
                        loadCallback.run();
                    }
                    catch (Exception e) {
                        return;
                    }
                    finally {
                        loadedCount[0]++;
                        BoardView.this.onPieceLoaded(loadedCount);
                    }
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                    loadedCount[0]++;
                    BoardView.this.onPieceLoaded(loadedCount);
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    // A failed load counts too; drawing then loads the missing image itself.
                    loadedCount[0]++;
                    BoardView.this.onPieceLoaded(loadedCount);
                }
            });
        }
        catch (Exception ex) {
            // piece stays unloaded
        }
    }

    /**
     * Launches twelve independent loads, one per colour and piece type, all sharing the
     * single-element counter array. They may finish in any order, and each callback writes only
     * its own bitmap field. Until each load replaces it, the previous set's bitmap stays in its
     * field.
     */
    private void loadPieceBitmaps(int chessSet, int requestedSize) {
        final int[] loadedCount = new int[]{0};
        this.loadBitmap(PieceResources.whitePawnId(chessSet), requestedSize, loadedCount, new BitmapCallback(){

            @Override
            public void run() {
                BoardView.this.whitePawnBitmap = this.getBitmap();
            }
        });
        this.loadBitmap(PieceResources.blackPawnId(chessSet), requestedSize, loadedCount, new BitmapCallback(){

            @Override
            public void run() {
                BoardView.this.blackPawnBitmap = this.getBitmap();
            }
        });
        this.loadBitmap(PieceResources.whiteBishopId(chessSet), requestedSize, loadedCount, new BitmapCallback(){

            @Override
            public void run() {
                BoardView.this.whiteBishopBitmap = this.getBitmap();
            }
        });
        this.loadBitmap(PieceResources.blackBishopId(chessSet), requestedSize, loadedCount, new BitmapCallback(){

            @Override
            public void run() {
                BoardView.this.blackBishopBitmap = this.getBitmap();
            }
        });
        this.loadBitmap(PieceResources.whiteKnightId(chessSet), requestedSize, loadedCount, new BitmapCallback(){

            @Override
            public void run() {
                BoardView.this.whiteKnightBitmap = this.getBitmap();
            }
        });
        this.loadBitmap(PieceResources.blackKnightId(chessSet), requestedSize, loadedCount, new BitmapCallback(){

            @Override
            public void run() {
                BoardView.this.blackKnightBitmap = this.getBitmap();
            }
        });
        this.loadBitmap(PieceResources.whiteKingId(chessSet), requestedSize, loadedCount, new BitmapCallback(){

            @Override
            public void run() {
                BoardView.this.whiteKingBitmap = this.getBitmap();
            }
        });
        this.loadBitmap(PieceResources.blackKingId(chessSet), requestedSize, loadedCount, new BitmapCallback(){

            @Override
            public void run() {
                BoardView.this.blackKingBitmap = this.getBitmap();
            }
        });
        this.loadBitmap(PieceResources.whiteRookId(chessSet), requestedSize, loadedCount, new BitmapCallback(){

            @Override
            public void run() {
                BoardView.this.whiteRookBitmap = this.getBitmap();
            }
        });
        this.loadBitmap(PieceResources.blackRookId(chessSet), requestedSize, loadedCount, new BitmapCallback(){

            @Override
            public void run() {
                BoardView.this.blackRookBitmap = this.getBitmap();
            }
        });
        this.loadBitmap(PieceResources.whiteQueenId(chessSet), requestedSize, loadedCount, new BitmapCallback(){

            @Override
            public void run() {
                BoardView.this.whiteQueenBitmap = this.getBitmap();
            }
        });
        this.loadBitmap(PieceResources.blackQueenId(chessSet), requestedSize, loadedCount, new BitmapCallback(){

            @Override
            public void run() {
                BoardView.this.blackQueenBitmap = this.getBitmap();
            }
        });
    }

    /**
     * Marks loading and clears piecesReady before starting the loads, so drawBoard shows only the
     * empty board until every callback has fired. It uses the current pieceSize, and with a size
     * of 0 the images load at their original size.
     */
    private void applyChessSetInternal(int setIndex) {
        this.piecesLoading = true;
        this.chessSetIndex = setIndex;
        this.piecesReady = false;
        this.loadPieceBitmaps(setIndex, this.pieceSize);
    }

    /**
     * Returns the first GameMove after the child with the given id, in branch order, or null when
     * the id is absent or no move follows it. Other node kinds are skipped. For example, children
     * [e4(id 3), number, d4(id 8)] and id 3 give d4.
     */
    private GameMove nextVariation(BranchNode branch, int id) {
        boolean found = false;
        for (MoveNode child : branch.getNodes()) {
            if (child.id == id) {
                found = true;
                continue;
            }
            if (!(child instanceof GameMove) || !found) continue;
            return (GameMove)child;
        }
        return null;
    }

    /**
     * Returns the last GameMove before the child with the given id. When the id is not in the
     * branch, the loop never breaks and the last GameMove of the whole branch is returned.
     */
    private GameMove previousVariation(BranchNode branch, int id) {
        GameMove prev = null;
        for (MoveNode child : branch.getNodes()) {
            if (child.id == id) {
                break;
            }
            if (!(child instanceof GameMove)) continue;
            prev = (GameMove)child;
        }
        return prev;
    }

    /**
     * Draws the engine's best move only when analysis is active, the engine pane is visible,
     * arrows are enabled and analysisFen equals the current position's FEN, so a best move
     * computed for another position is never shown. The move text is read as two square names,
     * characters 0 to 2 for the source and 2 to 4 for the target.
     */
    private void drawAnalysisArrow(Canvas canvas) {
        AnalysisManager analysisManager = AnalysisManager.getInstance();
        if (analysisManager.getCurrentUpdate() == null || !analysisManager.getCurrentUpdate().active) {
            return;
        }
        BoardBackendModel model = this.boardModel;
        if (model == null || model.analysisFen == null || this.boardModel.analysisMove == null || this.boardModel.chessBoard == null || !this.boardModel.enginePaneVisible || !this.boardModel.drawArrowEnabled) {
            return;
        }
        try {
            if (!this.boardModel.analysisFen.equals(this.boardModel.chessBoard.toFen())) {
                return;
            }
            String bestMove = this.boardModel.analysisMove;
            int sourceSquare = Bitboard.squareIndex(bestMove.substring(0, 2));
            int targetSquare = Bitboard.squareIndex(bestMove.substring(2, 4));
            // Guards the row and column arithmetic below against square indexes outside 0 to 63.
            if (sourceSquare < 0 || sourceSquare >= 64 || targetSquare < 0 || targetSquare >= 64) {
                return;
            }
            boolean viewFromWhite = this.boardModel.viewFromWhitePerspective;
            // Same view mapping as everywhere else: from white the row is flipped, and from black
            // the column is flipped.
            int sourceRow = viewFromWhite ? 7 - sourceSquare / 8 : sourceSquare / 8;
            int targetRow = viewFromWhite ? 7 - targetSquare / 8 : targetSquare / 8;
            int sourceColumn = viewFromWhite ? sourceSquare % 8 : 7 - sourceSquare % 8;
            int targetColumn = viewFromWhite ? targetSquare % 8 : 7 - targetSquare % 8;
            RectF boardBounds = this.boardRect;
            float leftBound = boardBounds.left;
            float topBound = boardBounds.top;
            float squareWidth = this.squareSize;
            float halfSquare = squareWidth / 2.0f;
            // Arrow end points are square centres. For example, with a left edge of 8 and 133 px
            // squares, column 4 has its centre at 8 + 532 + 66.5 = 606.5.
            float sourceX = sourceColumn * squareWidth + leftBound + halfSquare;
            float sourceY = sourceRow * squareWidth + topBound + halfSquare;
            float targetX = targetColumn * squareWidth + leftBound + halfSquare;
            float targetY = targetRow * squareWidth + topBound + halfSquare;
            // Head length is twice the larger of 3 dp and 15% of a square. For a 133 px square at
            // density 2, max(6, 19.95) × 2 gives 39.9 px.
            float headLength = Math.max(AppUtils.dpToPx(this.getResources(), 3.0f), 0.15f * squareWidth) * 2.0f;
            float startInset = AppUtils.dpToPx(this.getResources(), 5.0f);
            // Shaft width is 18% and head width 60% of a square, so on a 133 px square the half
            // widths are about 12 px and 40 px.
            float shaftWidth = squareWidth * 0.18f;
            float headWidth = squareWidth * 0.6f;
            float halfShaft = shaftWidth * 0.5f;
            float halfHead = headWidth * 0.5f;
            // Straight and diagonal-style moves need different geometry. Same-row and same-column
            // arrows are axis-aligned, while every other move, knight jumps included, goes through
            // the sloped calculation. The head angle is fixed at 30 degrees.
            if (targetRow == sourceRow) {
                this.drawHorizontalArrow(canvas, sourceColumn, targetColumn, halfSquare, sourceX, targetX, targetY, headLength, startInset, 30.0f, halfShaft, halfHead);
            } else if (targetColumn == sourceColumn) {
                this.drawVerticalArrow(canvas, sourceRow, targetRow, halfSquare, sourceX, sourceY, targetX, targetY, headLength, startInset, 30.0f, halfShaft, halfHead);
            } else {
                this.drawDiagonalArrow(canvas, sourceRow, sourceColumn, targetRow, targetColumn, halfSquare, sourceX, sourceY, targetX, targetY, headLength, startInset, shaftWidth, headWidth, 30.0f, halfShaft, halfHead);
            }
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Builds a sloped arrow. It finds the head base headLength back from the tip along the line,
     * then places the shaft and head corners on the perpendicular through that point. The head
     * corners are pushed back towards the tail by a slant so the head sweeps backwards. The tail
     * starts at the edge of the source square minus the inset.
     */
    private void drawDiagonalArrow(Canvas canvas, int fromRow, int fromColumn, int toRow, int toColumn, float halfSquare, float startX, float startY, float endX, float endY, float headLength, float startInset, float shaftWidth, float headWidth, float angle, float halfShaft, float halfHead) {
        float dx = endX - startX;
        double dxSquared = Math.pow(dx, 2.0);
        float dy = endY - startY;
        float length = (float)Math.sqrt(dxSquared + Math.pow(dy, 2.0));
        // point on the line where the arrow head starts
        float baseY = ((length - headLength) * endY + startY * headLength) / length;
        float negDx = startX - endX;
        // Solves the line through both centres for x at baseY. The division by startY − endY is
        // safe because this method is only reached when the rows differ.
        float baseX = (baseY * negDx + endX * startY - startX * endY) / (startY - endY);
        // slope of the perpendicular through the head base
        float perpSlope = negDx / dy;
        double slopeFactor = perpSlope * perpSlope + 1.0f;
        // A half width w/2 measured along a line of slope m moves x by (w/2)/√(1+m²), and this
        // denominator supplies the 2√(1+m²) part for both shaft and head offsets.
        double norm = Math.sqrt(slopeFactor) * 2.0;
        double shaftOffset = shaftWidth / norm;
        double baseXd = baseX;
        float shaftX1 = (float)(baseXd + shaftOffset);
        float shaftY1 = (shaftX1 - baseX) * perpSlope + baseY;
        float shaftX2 = (float)(baseXd - shaftOffset);
        float shaftY2 = (shaftX2 - baseX) * perpSlope + baseY;
        double headOffset = headWidth / norm;
        float headX1 = (float)(baseXd + headOffset);
        float headX2 = (float)(baseXd - headOffset);
        float headY1 = (headX1 - baseX) * perpSlope + baseY;
        double tan = Math.tan(AppUtils.toRadians(angle));
        float headY2 = baseY + (headX2 - baseX) * perpSlope;
        // The slant is tan(angle) × (halfHead − halfShaft). Its components along the arrow
        // direction are slant/√(1+m²) in y and |m|·slant/√(1+m²) in x, because that direction is
        // perpendicular to slope m.
        float slant = (float)(tan * (halfHead - halfShaft));
        float slantY = (float)(slant / Math.sqrt(slopeFactor));
        float slantX = (float)(Math.abs(-perpSlope * slant) / Math.sqrt(slopeFactor));
        // The signs move each head corner back towards the tail: the corner is decreased when the
        // arrow runs towards larger columns or rows, and increased otherwise.
        float headOuterX1 = fromColumn < toColumn ? headX1 - slantX : headX1 + slantX;
        float headOuterY1 = fromRow < toRow ? headY1 - slantY : headY1 + slantY;
        float headOuterX2 = fromColumn < toColumn ? headX2 - slantX : headX2 + slantX;
        float headOuterY2 = fromRow < toRow ? headY2 - slantY : headY2 + slantY;
        int columnDelta = fromColumn - toColumn;
        int absColumnDelta = Math.abs(columnDelta);
        int rowDelta = fromRow - toRow;
        float tailX;
        float tailY;
        // On an exact diagonal, the tail goes to the source square's corner in the direction of
        // travel, pulled in by the inset on both axes.
        if (absColumnDelta == Math.abs(rowDelta)) {
            tailX = fromColumn < toColumn ? this.offsetArrowPoint(startX, 1, halfSquare, startInset) : this.offsetArrowPoint(startX, -1, halfSquare, startInset);
            tailY = fromRow < toRow ? this.offsetArrowPoint(startY, 1, halfSquare, startInset) : this.offsetArrowPoint(startY, -1, halfSquare, startInset);
        } else {
            // For knight-like moves, the tail is moved along the major axis to the edge of the
            // source square, and the other coordinate is solved from the line y = slope·x +
            // intercept, so the tail stays on the arrow's centre line.
            float slope = dy / dx;
            float intercept = -slope * endX + endY;
            if (Math.abs(rowDelta) > Math.abs(columnDelta)) {
                if (fromRow < toRow) {
                    tailY = this.offsetArrowPoint(startY, 1, halfSquare, startInset);
                } else {
                    tailY = this.offsetArrowPoint(startY, -1, halfSquare, startInset);
                }
                tailX = (tailY - intercept) / slope;
            } else {
                if (fromColumn < toColumn) {
                    tailX = this.offsetArrowPoint(startX, 1, halfSquare, startInset);
                } else {
                    tailX = this.offsetArrowPoint(startX, -1, halfSquare, startInset);
                }
                tailY = slope * tailX + intercept;
            }
        }
        // With an exact diagonal the tail sits on the centre line as well, so the six-point
        // outline stays symmetric about the line.
        this.drawArrowPolygon(canvas, tailX, tailY, shaftX1, shaftY1, shaftX2, shaftY2, headOuterX1, headOuterY1, headOuterX2, headOuterY2, endX, endY);
    }

    /**
     * Axis-aligned version for arrows within one column. The shaft corners sit at headBaseY,
     * halfShaft either side of the centre, and the head corners are halfHead out and moved back by
     * the slant. For a 133 px square, the slant is tan 30° × (40 − 12), about 16 px.
     */
    private void drawVerticalArrow(Canvas canvas, int fromRow, int toRow, float halfSquare, float startX, float startY, float endX, float endY, float headLength, float startInset, float angle, float halfShaft, float halfHead) {
        float tailY = this.offsetArrowPoint(startY, fromRow < toRow ? 1 : -1, halfSquare, startInset);
        float shaftLeft = endX - halfShaft;
        // The head base is headLength before the tip, on the tail side, whichever way the arrow
        // points.
        float headBaseY = fromRow < toRow ? endY - headLength : endY + headLength;
        float shaftRight = endX + halfShaft;
        float slant = (float)(Math.tan(AppUtils.toRadians(angle)) * (halfHead - halfShaft));
        float headLeft = endX - halfHead;
        float headOuterY;
        if (fromRow < toRow) {
            headOuterY = headBaseY - slant;
        } else {
            headOuterY = slant + headBaseY;
        }
        this.drawArrowPolygon(canvas, startX, tailY, shaftLeft, headBaseY, shaftRight, headBaseY, headLeft, headOuterY, endX + halfHead, headOuterY, endX, endY);
    }

    /**
     * Horizontal counterpart of drawVerticalArrow for arrows within one row. The roles of x and y
     * are swapped, and the tail keeps the target's y so the arrow stays level.
     */
    private void drawHorizontalArrow(Canvas canvas, int fromColumn, int toColumn, float halfSquare, float startX, float endX, float endY, float headLength, float startInset, float angle, float halfShaft, float halfHead) {
        float tailX = this.offsetArrowPoint(startX, fromColumn < toColumn ? 1 : -1, halfSquare, startInset);
        float shaftTop = endY - halfShaft;
        float headBaseX = fromColumn < toColumn ? endX - headLength : endX + headLength;
        float shaftBottom = endY + halfShaft;
        float slant = (float)(Math.tan(AppUtils.toRadians(angle)) * (halfHead - halfShaft));
        float headTop = endY - halfHead;
        float headOuterX;
        if (fromColumn < toColumn) {
            headOuterX = headBaseX - slant;
        } else {
            headOuterX = slant + headBaseX;
        }
        this.drawArrowPolygon(canvas, tailX, endY, headBaseX, shaftTop, headBaseX, shaftBottom, headOuterX, headTop, headOuterX, endY + halfHead, endX, endY);
    }

    /**
     * Outlines the arrow as tail, first shaft corner, first head corner, tip, second head corner,
     * second shaft corner and back to the tail. The shaft therefore tapers to a single point at
     * the tail. The same paint fills and strokes the outline.
     */
    private void drawArrowPolygon(Canvas canvas, float tailX, float tailY, float shaftStartX, float shaftStartY, float shaftEndX, float shaftEndY, float headStartX, float headStartY, float headEndX, float headEndY, float tipX, float tipY) {
        Path path = this.arrowPath;
        path.reset();
        path.moveTo(tailX, tailY);
        path.lineTo(shaftStartX, shaftStartY);
        path.lineTo(headStartX, headStartY);
        path.lineTo(tipX, tipY);
        path.lineTo(headEndX, headEndY);
        path.lineTo(shaftEndX, shaftEndY);
        path.lineTo(tailX, tailY);
        path.close();
        canvas.drawPath(path, this.arrowPaint);
    }

    /**
     * Replaces the whole model, so any selection, highlights, animation and analysis data from the
     * previous one are dropped.
     */
    private void createModel(String fen, int zoomOption, boolean drawArrowEnabled, boolean drawLegalMovesEnabled) {
        BoardBackendModel model = new BoardBackendModel(fen);
        this.boardModel = model;
        model.zoomOption = zoomOption;
        model.drawArrowEnabled = drawArrowEnabled;
        this.boardModel.drawLegalMovesEnabled = drawLegalMovesEnabled;
    }

    /**
     * Generates the piece's destinations on a fresh Position built from the current FEN, so move
     * generation fills the copy's move list and leaves the live board's own state alone. An empty
     * result cancels the selection. Otherwise the pulse highlight starts or continues, and a
     * manual call restarts the pulse first.
     */
    private void updateLegalMoves(int squareIndex, boolean manual) {
        if (manual) {
            this.boardModel.resetHighlightSelectedPieceAlphaIndex();
        }
        long moves = this.legalMovesBitboard(new Position(this.boardModel.chessBoard.toFen()), squareIndex, this.boardModel.chessBoard.getSideToMove());
        this.boardModel.legalMovesBB = moves;
        if (moves == 0L) {
            this.boardModel.moveSquareIndex = -1;
        } else {
            this.boardModel.updateHighlightSelectedPieceAlphaIndex(highlightAlphas.length);
        }
    }

    public Paint getPaintWhiteSquare() {
        return this.lightSquarePaint;
    }

    public Paint getPaintBlackSquare() {
        return this.darkSquarePaint;
    }

    public Paint getPaintAutomaticMoveHighlight() {
        return this.automaticMoveHighlightPaint;
    }

    /**
     * Fits a square board into the requested size minus the padding on each side, then derives
     * every size from it. Example with density scaling on, density 2 and a 1080×1200 request: 8 px
     * padding gives min(1064, 1184) = 1064, so left is 8, top is 68, squares are 133 px, pieces
     * round(127.68) = 128 px and the grid line is 2.03 px.
     */
    private void layoutBoard(boolean scaleToDensity) {
        this.boardRect = new RectF();
        // The fixed 5 px padding is the path used by applySize, and the 4 dp padding the path used
        // by onMeasure.
        float boardPadding = scaleToDensity ? AppUtils.dpToPx(this.getResources(), 4.0f) : 5.0f;
        float strokeWidth = AppUtils.dpToPx(this.getResources(), 1.0f);
        float boardSize = Math.min((float)this.requestedWidth - boardPadding * 2.0f, (float)this.requestedHeight - boardPadding * 2.0f);
        float top = ((float)this.requestedHeight - boardSize) / 2.0f;
        float left = ((float)this.requestedWidth - boardSize) / 2.0f;
        this.boardRect.set(left, top, boardSize + left, top + boardSize);
        this.squareSize = this.boardRect.width() / 8.0f;
        this.pieceSize = Math.round(this.squareSize * 0.96f);
        this.gridLineWidth = Math.max(2.0f, this.squareSize * 0.0153f);
        // Uses a throwaway Paint and Rect, so fitting the size does not disturb coordinatePaint.
        this.coordinateTextSize = this.measureTextSize(this.squareSize * 0.18f, new Paint(), new Rect());
        this.coordinatePadding = Math.max(1.0f, this.coordinateTextSize * 0.02f);
        this.pieceBounds = new RectF();
        // Centres the piece: (133 − 128) / 2 = 2.5 px on each side in the example above.
        float pieceInset = (this.squareSize - (float)this.pieceSize) / 2.0f;
        this.pieceBounds.set(pieceInset, pieceInset, (float)this.pieceSize + pieceInset, (float)this.pieceSize + pieceInset);
        this.squareRect = new RectF();
        this.pieceDrawRect = new RectF();
        this.bitmapSrcRect = new Rect();
        this.borderStrokeWidth = scaleToDensity ? AppUtils.dpToPx(this.getResources(), 3.0f) : 5.0f;
        BoardTheme[] themes = BoardTheme.values();
        BoardTheme theme = themes[this.themeIndex % themes.length];
        this.borderPaint = AppUtils.createBitmapPaint();
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setColor(theme.getBorder());
        this.borderPaint.setStrokeWidth(this.borderStrokeWidth);
        this.legalMoveDotRadius = Math.max(AppUtils.dpToPx(this.getResources(), 3.0f), this.squareSize / 12.5f);
        this.automaticMoveHighlightPaint = AppUtils.createStrokePaint(this.getResources(), this.highlightColor(theme.getHighlight()), Paint.Style.STROKE, this.gridLineWidth);
        // The colour is replaced per label in drawCoordinates.
        this.coordinatePaint = AppUtils.createStrokePaint(this.getResources(), Color.BLACK, Paint.Style.FILL_AND_STROKE, 1.0f);
        this.coordinatePaint.setStrokeWidth(Math.max(1.0f, AppUtils.dpToPx(this.getResources(), 0.5f)));
        this.coordinatePaint.setTypeface(FontLoader.load(this.context, "RobotoMono-Regular.ttf"));
        this.coordinatePaint.setTextSize(this.coordinateTextSize);
        try {
            // The file labels sit on the bottom padding, except fileLabels[7], "g", which has a
            // descender and is raised by this descent instead.
            this.coordinateDescent = Math.abs(this.coordinatePaint.getFontMetrics().descent);
        }
        catch (Exception ignored) {
            this.coordinateDescent = 0.0f;
        }
        this.arrowPath = new Path();
        // Even-odd filling keeps the arrow filled even where rounding makes its outline cross
        // itself near the tail.
        this.arrowPath.setFillType(Path.FillType.EVEN_ODD);
        this.arrowPaint = AppUtils.createStrokePaint(this.getResources(), this.arrowColor(theme.getHighlight()), Paint.Style.FILL_AND_STROKE, strokeWidth);
        this.arrowPaint.setStrokeWidth(strokeWidth);
        // Its alpha is set before every pulse frame in drawLegalMoves, so it needs no colour here.
        this.selectedPiecePaint = AppUtils.createBitmapPaint();
    }

    /**
     * Used on every measure: it lays out with density scaling, re-reads the saved board theme so
     * the colours follow it and the highlight widths follow the new square size, and recreates the
     * piece paint. Piece bitmaps are not reloaded here.
     */
    private void rebuildLayout() {
        this.layoutBoard(true);
        this.reloadTheme();
        this.piecePaint = AppUtils.createBitmapPaint();
    }

    /**
     * Drops the references to geometry, paints, path and model when the view is detached. The
     * piece bitmaps and the context are not touched here; onDetachCleanup clears the context
     * separately.
     */
    private void releaseResources() {
        this.displayMetrics = null;
        this.boardRect = null;
        this.pieceBounds = null;
        this.squareRect = null;
        this.pieceDrawRect = null;
        this.bitmapSrcRect = null;
        this.lightSquarePaint = null;
        this.darkSquarePaint = null;
        this.piecePaint = null;
        this.automaticMoveHighlightPaint = null;
        this.legalMovePaint = null;
        this.selectedPiecePaint = null;
        this.coordinatePaint = null;
        this.arrowPaint = null;
        this.boardModel = null;
        this.borderPaint = null;
        this.arrowPath = null;
    }

    /**
     * Scans the branch's children once. It records the index and move of the child with the target
     * id, the index of the next GameMove after it (−1 if none), and the number of the last
     * move-number node seen before the scan stops. For example, [num 1, e4(3), e5(4)] with target
     * 3 gives selectedIndex 1, moveNumber 1 and nextIndex 2. If the target is missing, move stays
     * null and nextIndex stays −1.
     */
    private MoveSelection buildVariationNode(BranchNode variationNode, int targetMoveId) {
        MoveSelection node = new MoveSelection();
        node.branch = variationNode;
        int currentIndex = -1;
        node.nextIndex = -1;
        boolean primaryFound = false;
        for (MoveNode childData : variationNode.getNodes()) {
            ++currentIndex;
            if (primaryFound && childData instanceof GameMove) {
                node.nextIndex = currentIndex;
                break;
            }
            if (childData.id == targetMoveId) {
                node.selectedIndex = currentIndex;
                node.move = (GameMove)childData;
                primaryFound = true;
                continue;
            }
            if (!(childData instanceof MoveNumberNode)) continue;
            node.moveNumber = ((MoveNumberNode)childData).getNumber().intValue();
        }
        return node;
    }

    // Position of the branch's start with its moves applied up to and including the target move
    private Position buildPositionUpTo(Pair entry, BranchNode branch, GameMove target) {
        // The entry's second element is the FEN at the start of the branch. If the target is not
        // among the children, every move of the branch is applied.
        Position position = new Position((String)entry.getSecond());
        for (MoveNode node : branch.getNodes()) {
            if (!(node instanceof GameMove)) continue;
            position.makeMove(((GameMove)node).getMove());
            if (node.id == target.id) break;
        }
        return position;
    }

    /**
     * Lets fitTextSize adjust the paint so a "1" fits a box of the desired height, then reads back
     * the resulting text size.
     */
    private float measureTextSize(float desiredHeight, Paint paint, Rect tempBounds) {
        AppUtils.fitTextSize(paint, "1", desiredHeight, desiredHeight, tempBounds, 1.0f, 1.0f);
        return paint.getTextSize();
    }

    public RectF getBoardRect() {
        return this.boardRect;
    }

    public float getBoardSquareWidth() {
        return this.squareSize;
    }

    /**
     * The order matters because later layers cover earlier ones. The squares and pieces come
     * first, then legal-move dots and the pulsing selected piece, coordinates, the last-move
     * outline, the sliding piece and finally the analysis arrow on top. The canvas density is
     * taken from the display so bitmaps are not rescaled for density.
     */
    protected void drawBoard(Canvas canvas) {
        canvas.setDensity(this.displayMetrics.densityDpi);
        if (!this.piecesReady) {
            this.drawBoardBorder(canvas);
            this.drawEmptySquares(canvas);
            this.drawCoordinates(canvas);
            return;
        }
        this.drawBoardBorder(canvas);
        this.drawPieces(canvas, null);
        this.drawLegalMoves(canvas);
        this.drawCoordinates(canvas);
        this.drawSelectionHighlight(canvas);
        this.drawMoveAnimation(canvas);
        this.drawAnalysisArrow(canvas);
    }

    /**
     * Outlines the entries of highlightedSquares, which normally hold the from- and to-squares of
     * the last move and −1 when empty.
     */
    private void drawSelectionHighlight(Canvas canvas) {
        float squareWidth = this.squareSize;
        RectF boardBounds = this.boardRect;
        BoardBackendModel model = this.boardModel;
        this.drawHighlightedRects(canvas, squareWidth, boardBounds.left, boardBounds.top, model.highlightedSquares, model.viewFromWhitePerspective, this.squareRect, this.automaticMoveHighlightPaint);
    }

    /**
     * Android strokes straddle the path, so growing the rectangle by half the stroke width puts
     * the whole border outside the board's squares.
     */
    private void drawBoardBorder(Canvas canvas) {
        RectF boardBounds = this.boardRect;
        float inset = this.borderStrokeWidth / 2.0f;
        canvas.drawRect(boardBounds.left - inset, boardBounds.top - inset, boardBounds.right + inset, boardBounds.bottom + inset, this.borderPaint);
    }

    /**
     * Paints the 64 squares row by row, starting light at the top-left. flip toggles after every
     * square and once more per row, so each row starts with the opposite colour. Both orientations
     * produce the same pattern because the top-left square is light from either side.
     */
    private void drawEmptySquares(Canvas canvas) {
        float squareWidth = this.squareSize;
        RectF boardBounds = this.boardRect;
        RectF squareBounds = this.squareRect;
        squareBounds.set(boardBounds.left, boardBounds.top, boardBounds.left + squareWidth, boardBounds.top + squareWidth);
        boolean viewFromWhite = this.boardModel.viewFromWhitePerspective;
        Paint lightPaint = this.lightSquarePaint;
        Paint darkPaint = this.darkSquarePaint;
        float verticalOffset = 0.0f;
        boolean flip = false;
        if (viewFromWhite) {
            for (int rank = 7; rank >= 0; --rank) {
                for (int file = 0; file < 8; ++file) {
                    canvas.drawRect(squareBounds, flip ? darkPaint : lightPaint);
                    squareBounds.set(squareBounds.left + squareWidth, squareBounds.top, squareBounds.right + squareWidth, squareBounds.bottom);
                    flip = !flip;
                }
                flip = !flip;
                verticalOffset += squareWidth;
                squareBounds.set(boardBounds.left, boardBounds.top + verticalOffset, boardBounds.left + squareWidth, boardBounds.top + verticalOffset + squareWidth);
            }
        } else {
            for (int file = 0; file < 8; ++file) {
                for (int rank = 7; rank >= 0; --rank) {
                    canvas.drawRect(squareBounds, flip ? darkPaint : lightPaint);
                    squareBounds.set(squareBounds.left + squareWidth, squareBounds.top, squareBounds.right + squareWidth, squareBounds.bottom);
                    flip = !flip;
                }
                flip = !flip;
                verticalOffset += squareWidth;
                squareBounds.set(boardBounds.left, boardBounds.top + verticalOffset, boardBounds.left + squareWidth, boardBounds.top + verticalOffset + squareWidth);
            }
        }
    }

    /**
     * Draws a piece whose bitmap is missing or failed to draw. At attempt 0 it reloads the
     * bitmaps from resources once and retries as attempt 1. A failure on that retry throws, so
     * there is at most one reload per piece draw.
     */
    private void handleMissingBitmap(Canvas canvas, int piece, Paint selectedPaint, int attempt, Throwable cause, RectF bounds) {
        if (attempt == 0) {
            try {
                // Reload failures are ignored, since the retry below either draws or throws.
                this.reloadPieceBitmaps();
            }
            catch (Exception exception) {
                // drawn again below either way
            }
            this.drawPiece(canvas, piece, selectedPaint, 1, bounds);
            return;
        }
        if (cause != null) {
            throw new RuntimeException("Image is also null after reload for state with cause: " + piece, cause);
        }
        throw new RuntimeException("Image is also null after reload for state: " + piece);
    }

    /**
     * The piece codes follow the switch: 0 is empty, 1 to 6 are the white pawn, knight, king,
     * bishop, rook and queen, and 9 to 14 are the same black pieces. Any other code finds no
     * bitmap, so after one reload the retry throws. The piece is always drawn pieceSize wide,
     * placed at the given bounds' top-left, whatever the width of the bounds.
     */
    private void drawPiece(Canvas canvas, int piece, Paint selectedPaint, int attempt, RectF bounds) {
        Bitmap pieceImage;
        if (piece == 0) {
            return;
        }
        switch (piece) {
            case 1: {
                pieceImage = this.whitePawnBitmap;
                break;
            }
            case 2: {
                pieceImage = this.whiteKnightBitmap;
                break;
            }
            case 3: {
                pieceImage = this.whiteKingBitmap;
                break;
            }
            case 4: {
                pieceImage = this.whiteBishopBitmap;
                break;
            }
            case 5: {
                pieceImage = this.whiteRookBitmap;
                break;
            }
            case 6: {
                pieceImage = this.whiteQueenBitmap;
                break;
            }
            case 9: {
                pieceImage = this.blackPawnBitmap;
                break;
            }
            case 10: {
                pieceImage = this.blackKnightBitmap;
                break;
            }
            case 11: {
                pieceImage = this.blackKingBitmap;
                break;
            }
            case 12: {
                pieceImage = this.blackBishopBitmap;
                break;
            }
            case 13: {
                pieceImage = this.blackRookBitmap;
                break;
            }
            case 14: {
                pieceImage = this.blackQueenBitmap;
                break;
            }
            default: {
                pieceImage = null;
            }
        }
        if (pieceImage != null) {
            RectF inset = this.pieceBounds;
            float left = bounds.left;
            float top = bounds.top;
            // Translates the precomputed piece inset to this square's origin. For example, a
            // square at (141, 68) with a 2.5 px inset is drawn from (143.5, 70.5).
            this.pieceDrawRect.set(inset.left + left, inset.top + top, left + inset.right, top + inset.bottom);
            try {
                this.bitmapSrcRect.set(0, 0, pieceImage.getWidth(), pieceImage.getHeight());
                canvas.drawBitmap(pieceImage, this.bitmapSrcRect, this.pieceDrawRect, selectedPaint);
            }
            catch (Exception e) {
                this.handleMissingBitmap(canvas, piece, selectedPaint, attempt, e, bounds);
            }
        } else {
            this.handleMissingBitmap(canvas, piece, selectedPaint, attempt, null, bounds);
        }
    }

    /**
     * Without an explicit state, it draws the live squares when no animation is running and the
     * pre-move snapshot while one is. During a slide the rest of the board therefore keeps its old
     * position until the animation commits the new one.
     */
    private void drawPieces(Canvas canvas, int[] boardState) {
        float squareWidth = this.squareSize;
        RectF boardBounds = this.boardRect;
        RectF squareBounds = this.squareRect;
        BoardBackendModel model = this.boardModel;
        boolean viewFromWhite = model.viewFromWhitePerspective;
        if (boardState == null) {
            if (model.animationState == -1) {
                boardState = model.chessBoard.getSquares();
            } else {
                boardState = model.boardState;
            }
        }
        this.drawSquareGrid(canvas, squareWidth, boardBounds, squareBounds, viewFromWhite, boardState, this.lightSquarePaint, this.darkSquarePaint);
    }

    /**
     * Advances the sliding piece by one frame per call, so frames progress only while something
     * keeps redrawing the view. From and to squares are converted to view rows and columns, an
     * easing row is chosen by move shape and distance, and the piece is drawn centred on the
     * interpolated point. After the last frame, the snapshot is replaced by the post-move squares
     * and finishMoveAnimation runs.
     */
    private void drawMoveAnimation(Canvas canvas) {
        BoardBackendModel model = this.boardModel;
        int animationStep = model.moveAnimationIndex;
        if (animationStep == -1) {
            return;
        }
        int fromSquare = model.squareMoveFrom;
        int toSquare = model.squareMoveTo;
        int fromRow;
        int fromColumn;
        int toColumn;
        int toRow;
        if (model.viewFromWhitePerspective) {
            fromRow = 7 - fromSquare / 8;
            toRow = 7 - toSquare / 8;
            fromColumn = fromSquare & 7;
            toColumn = toSquare & 7;
        } else {
            fromRow = fromSquare / 8;
            toRow = toSquare / 8;
            fromColumn = 7 - (fromSquare & 7);
            toColumn = 7 - (toSquare & 7);
        }
        double squareWidth = this.squareSize;
        RectF boardBounds = this.boardRect;
        double halfSquare = squareWidth / 2.0;
        float leftBound = boardBounds.left;
        float topBound = boardBounds.top;
        double startX = leftBound + fromColumn * squareWidth + halfSquare;
        double endX = leftBound + toColumn * squareWidth + halfSquare;
        double startY = topBound + fromRow * squareWidth + halfSquare;
        double endY = topBound + toRow * squareWidth + halfSquare;
        // King distance is the larger of the file and rank differences. For e2 to e4 it is 2,
        // which selects straightEasing[2] with 20 frames.
        int distance = BitboardTables.kingDistance[fromSquare][toSquare];
        double[] stepTable;
        if (fromRow != toRow && fromColumn != toColumn) {
            if (Math.abs(fromRow - toRow) == Math.abs(fromColumn - toColumn)) {
                stepTable = diagonalEasing[distance];
            } else {
                stepTable = knightEasing[2];
            }
        } else {
            stepTable = straightEasing[distance];
        }
        int totalSteps = stepTable.length;
        // Integer arithmetic picks the frame that triggers the notification: 20 frames give 20 ×
        // 95 / 100 = 19, and 22 frames give 20.
        int nearlyComplete = totalSteps * 95 / 100;
        int pawnPiece = 1;
        if (animationStep == nearlyComplete) {
            CoolMoveListApplication.getSharedHolder().notifyAnimation(this.context, 1);
        }
        // Frame indexes at or past the table length draw nothing. This also covers an empty row,
        // which has no frames to draw.
        if (animationStep >= totalSteps) {
            return;
        }
        double xPosition;
        double yPosition = endY;
        if (fromRow == toRow) {
            // Horizontal slide: x moves from the start by fraction × |Δx| towards the target, and
            // y is the shared row centre.
            xPosition = startX + (toColumn > fromColumn ? 1 : -1) * (stepTable[animationStep] * Math.abs(startX - endX));
        } else if (fromColumn == toColumn) {
            yPosition = startY + (toRow > fromRow ? 1 : -1) * (stepTable[animationStep] * Math.abs(startY - endY));
            xPosition = startX;
        } else {
            // For diagonal and knight moves, x advances by the eased share of the horizontal
            // distance and y follows the straight line through both centres. For example, halfway
            // along Δx = 266 and Δy = −133 gives x + 133 and y − 66.5.
            double distanceMoved = stepTable[animationStep] * Math.abs(startX - endX);
            double slope = (endY - startY) / (endX - startX);
            xPosition = startX + (toColumn > fromColumn ? 1 : -1) * distanceMoved;
            yPosition = slope * xPosition + (startY - slope * startX);
        }
        float animationLeft = (float)(xPosition - halfSquare);
        float animationTop = (float)(yPosition - halfSquare);
        float animationRight = (float)(xPosition + halfSquare);
        float animationBottom = (float)(yPosition + halfSquare);
        this.squareRect.set(animationLeft, animationTop, animationRight, animationBottom);
        int animState = model.animationState;
        // A zero promotionPiece means an ordinary move, and the mover is taken from the snapshot
        // at the from-square. Otherwise the code switches between the pawn and the promoted piece
        // part way through the slide, choosing the pawn of the same colour as the promoted piece.
        int pieceToDraw = model.promotionPiece;
        if (pieceToDraw == 0) {
            pieceToDraw = model.boardState[fromSquare];
        } else if (AnimationState.isPrimary(animState)) {
            // the pawn is shown until late in the move, then the promoted piece
            if (pieceToDraw > 6) {
                pawnPiece = 9;
            }
            // Primary state: the pawn is shown for the first 80% of frames. With 20 frames, frames
            // 0 to 15 show the pawn and 16 to 19 the new piece.
            if (animationStep < totalSteps * 4 / 5) {
                pieceToDraw = pawnPiece;
            }
        } else {
            if (!AnimationState.isSecondary(animState)) {
                throw new IllegalStateException("localAnimState is -1");
            }
            if (pieceToDraw > 6) {
                pawnPiece = 9;
            }
            // Secondary state: the promoted piece is shown first, and the pawn from frame
            // totalSteps × 23 / 50 onwards, for example from frame 9 of 20.
            if (animationStep >= totalSteps * 23 / 50) {
                pieceToDraw = pawnPiece;
            }
        }
        this.drawPiece(canvas, pieceToDraw, this.piecePaint, 0, this.squareRect);
        // The model moves the frame index on and sets it to −1 after the last frame, which is the
        // signal checked below.
        this.boardModel.updateMoveAnimationIndex(totalSteps);
        if (model.moveAnimationIndex == -1) {
            int[] nextBoardState = model.nextBoardState;
            // Copies in place into the existing snapshot array, so the squares drawn after the
            // slide match the post-move position.
            System.arraycopy(nextBoardState, 0, model.boardState, 0, nextBoardState.length);
            this.finishMoveAnimation(fromSquare, toSquare);
        }
    }

    /**
     * Both pause flags block taps in handleTouch. finishMoveAnimation clears the animation flag,
     * while the move-list flag stays set until setPauseForMoveListUpdate(false) is called.
     * animationState is 0 when triggerCallback is true and 1 otherwise. The move event is posted
     * at once, before any frame is drawn. The caller must already have filled model.boardState
     * through prepareForMove.
     */
    private void startMoveAnimation(int capturedPiece, int promotionPiece, int squareMoveFrom, int squareMoveTo, int[] nextBoardState, boolean triggerCallback, int move) {
        this.boardModel.pauseForMoveListUpdate = true;
        this.boardModel.pauseForMoveAnimation = true;
        BoardBackendModel model = this.boardModel;
        model.nextBoardState = nextBoardState;
        model.moveAnimationIndex = 0;
        model.animationState = !triggerCallback ? 1 : 0;
        model.squareMoveFrom = squareMoveFrom;
        model.squareMoveTo = squareMoveTo;
        model.promotionPiece = promotionPiece;
        model.capturedPiece = capturedPiece;
        AppUtils.postEvent(new HumanMakeMoveEvent(move));
    }

    /**
     * Commits the end of a slide: it highlights the move's squares, drops the selection, sets
     * animationState to −1 so drawPieces returns to the live squares, and lifts the animation
     * pause.
     */
    private void finishMoveAnimation(int squareMoveFrom, int squareMoveTo) {
        try {
            BoardBackendModel model = this.boardModel;
            int[] highlightedSquares = model.highlightedSquares;
            highlightedSquares[0] = squareMoveFrom;
            highlightedSquares[1] = squareMoveTo;
            model.moveSquareIndex = -1;
            model.animationState = -1;
            model.pauseForMoveAnimation = false;
            this.boardModel.nextBoardState = null;
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Draws a dot on each destination square by taking one set bit's index at a time and clearing
     * it with its mask until none remain. From white's side, square 28 lands in row 7 − 3 = 4 and
     * column 4. Dots are skipped when the option is off, but the pulse below is drawn either way.
     */
    private void drawLegalMoves(Canvas canvas) {
        float squareWidth = this.squareSize;
        RectF boardBounds = this.boardRect;
        if (this.boardModel.drawLegalMovesEnabled) {
            BoardBackendModel model = this.boardModel;
            long remaining = model.legalMovesBB;
            if (remaining != 0L) {
                float halfSquare = squareWidth / 2.0f;
                float currentX = boardBounds.left + halfSquare;
                float currentY = boardBounds.top + halfSquare;
                float dotRadius = this.legalMoveDotRadius;
                Paint paint = this.legalMovePaint;
                if (model.viewFromWhitePerspective) {
                    while (remaining != 0L) {
                        int target = BitboardTables.bitIndex(remaining);
                        int row = 7 - target / 8;
                        canvas.drawCircle(target % 8 * squareWidth + currentX, row * squareWidth + currentY, dotRadius, paint);
                        remaining &= ~Bitboard.masks[target];
                    }
                } else {
                    while (remaining != 0L) {
                        int target = BitboardTables.bitIndex(remaining);
                        int row = target / 8;
                        canvas.drawCircle((7 - target % 8) * squareWidth + currentX, row * squareWidth + currentY, dotRadius, paint);
                        remaining &= ~Bitboard.masks[target];
                    }
                }
            }
        }
        // An alpha index other than −1 means a piece is selected. Its square is repainted in its
        // own colour, the piece is drawn again with the current pulse alpha, and the index is
        // advanced. The result is a fade in and out over the highlightAlphas sequence.
        BoardBackendModel model = this.boardModel;
        int alphaIndex = model.highlightSelectedPieceAlphaIndex;
        if (alphaIndex != -1) {
            int selectedIndex = model.moveSquares[0];
            int rank;
            int file;
            if (model.viewFromWhitePerspective) {
                rank = 7 - selectedIndex / 8;
                file = selectedIndex & 7;
            } else {
                rank = selectedIndex / 8;
                file = 7 - (selectedIndex & 7);
            }
            float left = boardBounds.left + file * squareWidth;
            float top = boardBounds.top + rank * squareWidth;
            RectF squareBounds = this.squareRect;
            squareBounds.set(left, top, left + squareWidth, squareWidth + top);
            // Square colour 0 paints the light colour. Repainting covers the fully opaque piece
            // drawn by the grid, so the pulse alpha can show.
            canvas.drawRect(squareBounds, BitboardTables.squareColor(selectedIndex) == 0 ? this.lightSquarePaint : this.darkSquarePaint);
            this.selectedPiecePaint.setAlpha(highlightAlphas[alphaIndex]);
            float pieceLeft = this.squareX(file);
            float pieceTop = this.squareY(rank);
            float size = this.squareSize;
            // The rectangle is a whole square; drawPiece applies the piece inset itself.
            squareBounds.set(pieceLeft, pieceTop, pieceLeft + size, size + pieceTop);
            this.drawPiece(canvas, this.boardModel.chessBoard.getSquares()[selectedIndex], this.selectedPiecePaint, 0, squareBounds);
            this.boardModel.updateHighlightSelectedPieceAlphaIndex(highlightAlphas.length);
        }
    }

    /**
     * Rank labels go in the top-left of the left-hand column and file labels in the bottom-right
     * of the bottom row. Each label takes the colour of the opposite square type so it stays
     * readable. From white's side, "8" sits on a light square and is drawn in the dark colour.
     */
    public void drawCoordinates(Canvas canvas) {
        if (!this.boardModel.showCoordinates) {
            return;
        }
        float squareWidth = this.squareSize;
        RectF boardBounds = this.boardRect;
        RectF squareBounds = this.squareRect;
        boolean viewFromWhite = this.boardModel.viewFromWhitePerspective;
        Paint lightPaint = this.lightSquarePaint;
        Paint darkPaint = this.darkSquarePaint;
        Paint textPaint = this.coordinatePaint;
        float textSize = this.coordinateTextSize;
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        float padding = this.coordinatePadding;
        float descentOffset = this.coordinateDescent;
        if (viewFromWhite) {
            float rightEdge = boardBounds.left + squareWidth;
            float verticalOffset = 0.0f;
            for (int rank = 8; rank >= 1; --rank) {
                // Only the left and top of the rectangle are read; the baseline sits one text size
                // below the square's top.
                squareBounds.set(boardBounds.left, boardBounds.top + verticalOffset, rightEdge, boardBounds.top + verticalOffset - squareWidth);
                textPaint.setColor((rank & 1) == 1 ? lightPaint.getColor() : darkPaint.getColor());
                canvas.drawText(rankLabels[rank], squareBounds.left + padding, squareBounds.top + textSize, textPaint);
                verticalOffset += squareWidth;
            }
            textPaint.setTextAlign(Paint.Align.RIGHT);
            float fileTop = boardBounds.bottom - squareWidth;
            float fileOffset = 0.0f;
            for (int file = 1; file <= 8; ++file) {
                squareBounds.set(boardBounds.left + fileOffset, fileTop, boardBounds.left + fileOffset + squareWidth, boardBounds.bottom);
                textPaint.setColor((file & 1) == 1 ? lightPaint.getColor() : darkPaint.getColor());
                // Every label except "g" has its baseline at the padding above the bottom edge.
                // "g" sits on the descent so its tail stays inside the square.
                canvas.drawText(fileLabels[file], squareBounds.right - padding, file != 7 ? squareBounds.bottom - padding : squareBounds.bottom - descentOffset, textPaint);
                fileOffset += squareWidth;
            }
        } else {
            float rightEdge = boardBounds.left + squareWidth;
            float verticalOffset = 0.0f;
            for (int rank = 1; rank <= 8; ++rank) {
                squareBounds.set(boardBounds.left, boardBounds.top + verticalOffset, rightEdge, boardBounds.top + verticalOffset - squareWidth);
                // From black's side the parity test is reversed, because "1" then sits on the
                // light top-left square.
                textPaint.setColor((rank & 1) == 0 ? lightPaint.getColor() : darkPaint.getColor());
                canvas.drawText(rankLabels[rank], squareBounds.left + padding, squareBounds.top + textSize, textPaint);
                verticalOffset += squareWidth;
            }
            textPaint.setTextAlign(Paint.Align.RIGHT);
            float fileTop = boardBounds.bottom - squareWidth;
            float fileOffset = 0.0f;
            for (int file = 8; file >= 1; --file) {
                squareBounds.set(boardBounds.left + fileOffset, fileTop, boardBounds.left + fileOffset + squareWidth, boardBounds.bottom);
                textPaint.setColor((file & 1) == 0 ? lightPaint.getColor() : darkPaint.getColor());
                canvas.drawText(fileLabels[file], squareBounds.right - padding, file != 7 ? squareBounds.bottom - padding : squareBounds.bottom - descentOffset, textPaint);
                fileOffset += squareWidth;
            }
        }
    }

    private float squareX(int file) {
        return this.boardRect.left + (float)file * this.squareSize;
    }

    private float squareY(int rank) {
        return this.boardRect.top + (float)rank * this.squareSize;
    }

    // Index of the square (0..7) that contains the given coordinate
    private int pixelToIndex(float position, float origin) {
        // Walks square-sized intervals from the origin until the one containing the position. For
        // example, origin 8, squares 133 and position 300 pass 8–141 and 141–274 and stop in
        // 274–407, giving index 2. Results are clamped to 0 to 7.
        float delta = this.squareSize;
        float end = origin + delta;
        int gridIndex = -1;
        while (position >= origin) {
            ++gridIndex;
            if (end > position) {
                break;
            }
            origin = end;
            end += delta;
        }
        if (gridIndex < 0) {
            return 0;
        }
        if (gridIndex >= 8) {
            return 7;
        }
        return gridIndex;
    }

    /**
     * Only ACTION_DOWN and ACTION_POINTER_DOWN inside the board are handled, and all
     * events are consumed. While a move animation or move-list update is running, touches are
     * swallowed.
     */
    private boolean handleTouch(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            default: {
                break;
            }
            case MotionEvent.ACTION_DOWN: 
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Touches outside the board are consumed but ignored.
                if (!this.boardRect.contains(x, y)) break;
                // While a move is animating or the move list is updating, taps are swallowed so
                // the model cannot change mid-animation.
                if (this.boardModel.pauseForMoveAnimation || this.boardModel.pauseForMoveListUpdate) {
                    return true;
                }
                int fileView = this.pixelToIndex(x, this.boardRect.left);
                int rankView = this.pixelToIndex(y, this.boardRect.top);
                int sideToMove = this.boardModel.chessBoard.getSideToMove();
                int squareIndex = this.squareIndexFromView(fileView, rankView);
                if (squareIndex < 0 || squareIndex >= 64) {
                    return true;
                }
                int piece = this.boardModel.chessBoard.getSquares()[squareIndex];
                // With nothing selected, a tap on an empty square or an opponent's piece is
                // ignored.
                if ((piece == 0 || !PieceType.isInSideRange(piece, sideToMove)) && this.boardModel.moveSquareIndex == -1) {
                    return true;
                }
                // Tapping another of one's own pieces while one is selected switches the selection
                // to it and restarts the pulse, instead of trying a move onto an own piece.
                if (PieceType.isInSideRange(piece, sideToMove) && this.boardModel.moveSquareIndex == 0 && squareIndex != this.boardModel.moveSquares[0]) {
                    this.boardModel.moveSquareIndex = 0;
                    this.boardModel.moveSquares[0] = squareIndex;
                    this.updateLegalMoves(squareIndex, true);
                    break;
                }
                // addMoveSquare records the square, and the model's resulting index decides the
                // next step: 0 shows the destinations, 1 completes the pair and attempts the move,
                // and any other index clears the dots and the pulse.
                this.boardModel.addMoveSquare(squareIndex);
                if (this.boardModel.moveSquareIndex == 0) {
                    this.updateLegalMoves(squareIndex, false);
                    break;
                }
                if (this.boardModel.moveSquareIndex == 1) {
                    this.makeMove();
                    break;
                }
                this.boardModel.legalMovesBB = 0L;
                this.boardModel.resetHighlightSelectedPieceAlphaIndex();
            }
        }
        return true;
    }

    /**
     * Installed by both constructors. Subclasses may call it again to reinstall the listener.
     */
    protected void attachTouchListener() {
        this.setOnTouchListener(this.touchListener);
    }

    /**
     * Hook run by unlockInput after input is unlocked again.
     */
    protected abstract void onBoardReady();

    public void lockInput() {
        this.inputLocked = true;
    }

    public void unlockInput() {
        this.inputLocked = false;
        this.onBoardReady();
    }

    protected void clearInputLock() {
        this.inputLocked = false;
    }

    /**
     * Synchronous fallback used by drawPiece. Each bitmap is decoded at pieceSize from the
     * resource table of the current set, but only when it is null or recycled, so bitmaps already
     * loaded by Glide are kept.
     */
    private void reloadPieceBitmaps() {
        int setIndex = this.chessSetIndex;
        Resources resources = this.getResources();
        int size = this.pieceSize;
        if (setIndex == 1) {
            this.whitePawnBitmap = this.loadThemeBitmap(this.whitePawnBitmap, resources, CoolMoveListApplication.set1WhitePawn, size);
            this.blackPawnBitmap = this.loadThemeBitmap(this.blackPawnBitmap, resources, CoolMoveListApplication.set1BlackPawn, size);
            this.whiteBishopBitmap = this.loadThemeBitmap(this.whiteBishopBitmap, resources, CoolMoveListApplication.set1WhiteBishop, size);
            this.blackBishopBitmap = this.loadThemeBitmap(this.blackBishopBitmap, resources, CoolMoveListApplication.set1BlackBishop, size);
            this.whiteKnightBitmap = this.loadThemeBitmap(this.whiteKnightBitmap, resources, CoolMoveListApplication.set1WhiteKnight, size);
            this.blackKnightBitmap = this.loadThemeBitmap(this.blackKnightBitmap, resources, CoolMoveListApplication.set1BlackKnight, size);
            this.whiteKingBitmap = this.loadThemeBitmap(this.whiteKingBitmap, resources, CoolMoveListApplication.set1WhiteKing, size);
            this.blackKingBitmap = this.loadThemeBitmap(this.blackKingBitmap, resources, CoolMoveListApplication.set1BlackKing, size);
            this.whiteRookBitmap = this.loadThemeBitmap(this.whiteRookBitmap, resources, CoolMoveListApplication.set1WhiteRook, size);
            this.blackRookBitmap = this.loadThemeBitmap(this.blackRookBitmap, resources, CoolMoveListApplication.set1BlackRook, size);
            this.whiteQueenBitmap = this.loadThemeBitmap(this.whiteQueenBitmap, resources, CoolMoveListApplication.set1WhiteQueen, size);
            this.blackQueenBitmap = this.loadThemeBitmap(this.blackQueenBitmap, resources, CoolMoveListApplication.set1BlackQueen, size);
        } else if (setIndex == 2) {
            this.whitePawnBitmap = this.loadThemeBitmap(this.whitePawnBitmap, resources, CoolMoveListApplication.set2WhitePawn, size);
            this.blackPawnBitmap = this.loadThemeBitmap(this.blackPawnBitmap, resources, CoolMoveListApplication.set2BlackPawn, size);
            this.whiteBishopBitmap = this.loadThemeBitmap(this.whiteBishopBitmap, resources, CoolMoveListApplication.set2WhiteBishop, size);
            this.blackBishopBitmap = this.loadThemeBitmap(this.blackBishopBitmap, resources, CoolMoveListApplication.set2BlackBishop, size);
            this.whiteKnightBitmap = this.loadThemeBitmap(this.whiteKnightBitmap, resources, CoolMoveListApplication.set2WhiteKnight, size);
            this.blackKnightBitmap = this.loadThemeBitmap(this.blackKnightBitmap, resources, CoolMoveListApplication.set2BlackKnight, size);
            this.whiteKingBitmap = this.loadThemeBitmap(this.whiteKingBitmap, resources, CoolMoveListApplication.set2WhiteKing, size);
            this.blackKingBitmap = this.loadThemeBitmap(this.blackKingBitmap, resources, CoolMoveListApplication.set2BlackKing, size);
            this.whiteRookBitmap = this.loadThemeBitmap(this.whiteRookBitmap, resources, CoolMoveListApplication.set2WhiteRook, size);
            this.blackRookBitmap = this.loadThemeBitmap(this.blackRookBitmap, resources, CoolMoveListApplication.set2BlackRook, size);
            this.whiteQueenBitmap = this.loadThemeBitmap(this.whiteQueenBitmap, resources, CoolMoveListApplication.set2WhiteQueen, size);
            this.blackQueenBitmap = this.loadThemeBitmap(this.blackQueenBitmap, resources, CoolMoveListApplication.set2BlackQueen, size);
        } else if (setIndex == 3) {
            this.whitePawnBitmap = this.loadThemeBitmap(this.whitePawnBitmap, resources, CoolMoveListApplication.set3WhitePawn, size);
            this.blackPawnBitmap = this.loadThemeBitmap(this.blackPawnBitmap, resources, CoolMoveListApplication.set3BlackPawn, size);
            this.whiteBishopBitmap = this.loadThemeBitmap(this.whiteBishopBitmap, resources, CoolMoveListApplication.set3WhiteBishop, size);
            this.blackBishopBitmap = this.loadThemeBitmap(this.blackBishopBitmap, resources, CoolMoveListApplication.set3BlackBishop, size);
            this.whiteKnightBitmap = this.loadThemeBitmap(this.whiteKnightBitmap, resources, CoolMoveListApplication.set3WhiteKnight, size);
            this.blackKnightBitmap = this.loadThemeBitmap(this.blackKnightBitmap, resources, CoolMoveListApplication.set3BlackKnight, size);
            this.whiteKingBitmap = this.loadThemeBitmap(this.whiteKingBitmap, resources, CoolMoveListApplication.set3WhiteKing, size);
            this.blackKingBitmap = this.loadThemeBitmap(this.blackKingBitmap, resources, CoolMoveListApplication.set3BlackKing, size);
            this.whiteRookBitmap = this.loadThemeBitmap(this.whiteRookBitmap, resources, CoolMoveListApplication.set3WhiteRook, size);
            this.blackRookBitmap = this.loadThemeBitmap(this.blackRookBitmap, resources, CoolMoveListApplication.set3BlackRook, size);
            this.whiteQueenBitmap = this.loadThemeBitmap(this.whiteQueenBitmap, resources, CoolMoveListApplication.set3WhiteQueen, size);
            this.blackQueenBitmap = this.loadThemeBitmap(this.blackQueenBitmap, resources, CoolMoveListApplication.set3BlackQueen, size);
        } else {
            this.whitePawnBitmap = this.loadThemeBitmap(this.whitePawnBitmap, resources, CoolMoveListApplication.defaultWhitePawn, size);
            this.blackPawnBitmap = this.loadThemeBitmap(this.blackPawnBitmap, resources, CoolMoveListApplication.defaultBlackPawn, size);
            this.whiteBishopBitmap = this.loadThemeBitmap(this.whiteBishopBitmap, resources, CoolMoveListApplication.defaultWhiteBishop, size);
            this.blackBishopBitmap = this.loadThemeBitmap(this.blackBishopBitmap, resources, CoolMoveListApplication.defaultBlackBishop, size);
            this.whiteKnightBitmap = this.loadThemeBitmap(this.whiteKnightBitmap, resources, CoolMoveListApplication.defaultWhiteKnight, size);
            this.blackKnightBitmap = this.loadThemeBitmap(this.blackKnightBitmap, resources, CoolMoveListApplication.defaultBlackKnight, size);
            this.whiteKingBitmap = this.loadThemeBitmap(this.whiteKingBitmap, resources, CoolMoveListApplication.defaultWhiteKing, size);
            this.blackKingBitmap = this.loadThemeBitmap(this.blackKingBitmap, resources, CoolMoveListApplication.defaultBlackKing, size);
            this.whiteRookBitmap = this.loadThemeBitmap(this.whiteRookBitmap, resources, CoolMoveListApplication.defaultWhiteRook, size);
            this.blackRookBitmap = this.loadThemeBitmap(this.blackRookBitmap, resources, CoolMoveListApplication.defaultBlackRook, size);
            this.whiteQueenBitmap = this.loadThemeBitmap(this.whiteQueenBitmap, resources, CoolMoveListApplication.defaultWhiteQueen, size);
            this.blackQueenBitmap = this.loadThemeBitmap(this.blackQueenBitmap, resources, CoolMoveListApplication.defaultBlackQueen, size);
        }
    }

    /**
     * Reloads pieces for the set index stored in preferences, which may differ from chessSetIndex.
     */
    public void reloadChessSet() {
        this.applyChessSetInternal(AppUtils.getChessSetIndex(this.getCurrentContext()));
    }

    /**
     * Re-applies the board theme stored in preferences.
     */
    public void reloadTheme() {
        this.applyTheme(AppUtils.getBoardIndex(this.getCurrentContext()));
    }

    /**
     * Draws a static board into any canvas with caller-supplied geometry, state and paints. The
     * border and coordinates still use this view's own layout and paints.
     */
    public void drawBoardLayers(Canvas canvas, float squareWidth, RectF boardBounds, RectF squareBounds, boolean viewFromWhite, int[] boardState, Paint lightPaint, Paint darkPaint, int[] highlightedSquares, Paint automaticMoveHighlightPaint) {
        this.drawBoardBorder(canvas);
        this.drawSquareGrid(canvas, squareWidth, boardBounds, squareBounds, viewFromWhite, boardState, lightPaint, darkPaint);
        this.drawCoordinates(canvas);
        this.drawHighlightedRects(canvas, squareWidth, boardBounds.left, boardBounds.top, highlightedSquares, viewFromWhite, squareBounds, automaticMoveHighlightPaint);
    }

    /**
     * Entries outside 0 to 63 are skipped, which is how −1 marks "no highlight".
     */
    public void drawHighlightedRects(Canvas canvas, float squareWidth, float boardLeft, float boardTop, int[] highlightedSquares, boolean viewFromWhite, RectF squareBounds, Paint automaticMoveHighlightPaint) {
        for (int squareIndex : highlightedSquares) {
            int file;
            int rank;
            if (squareIndex < 0 || squareIndex >= 64) continue;
            if (viewFromWhite) {
                rank = 7 - squareIndex / 8;
                file = squareIndex % 8;
            } else {
                rank = squareIndex / 8;
                file = 7 - squareIndex % 8;
            }
            float left = file * squareWidth + boardLeft;
            float top = rank * squareWidth + boardTop;
            squareBounds.set(left, top, left + squareWidth, top + squareWidth);
            canvas.drawRect(squareBounds, automaticMoveHighlightPaint);
        }
    }

    /**
     * XOR with true toggles the orientation; the next draw and the next tap use the new side.
     */
    public void flipBoard() {
        this.boardModel.viewFromWhitePerspective ^= true;
    }

    /**
     * Walks squares in screen order while tracking the board index. From white, it starts at 56
     * (top-left), adds 1 across each row and subtracts 16 at the row end (64 − 16 = 48). From
     * black, it starts at 7, subtracts 1 across and adds 16 (−1 + 16 = 15). Square colours
     * alternate as in drawEmptySquares.
     */
    public void drawSquareGrid(Canvas canvas, float squareWidth, RectF boardBounds, RectF squareBounds, boolean viewFromWhite, int[] boardState, Paint lightPaint, Paint darkPaint) {
        squareBounds.set(boardBounds.left, boardBounds.top, boardBounds.left + squareWidth, boardBounds.top + squareWidth);
        boolean flip = false;
        float verticalOffset = 0.0f;
        if (viewFromWhite) {
            int square = 56;
            for (int rank = 7; rank >= 0; --rank) {
                for (int file = 0; file < 8; ++file) {
                    canvas.drawRect(squareBounds, flip ? darkPaint : lightPaint);
                    this.drawSquarePiece(canvas, boardState, square, squareBounds);
                    squareBounds.set(squareBounds.left + squareWidth, squareBounds.top, squareBounds.right + squareWidth, squareBounds.bottom);
                    flip = !flip;
                    ++square;
                }
                square -= 16;
                flip = !flip;
                verticalOffset += squareWidth;
                squareBounds.set(boardBounds.left, boardBounds.top + verticalOffset, boardBounds.left + squareWidth, boardBounds.top + verticalOffset + squareWidth);
            }
        } else {
            int square = 7;
            for (int rank = 0; rank < 8; ++rank) {
                for (int file = 7; file >= 0; --file) {
                    canvas.drawRect(squareBounds, flip ? darkPaint : lightPaint);
                    this.drawSquarePiece(canvas, boardState, square, squareBounds);
                    squareBounds.set(squareBounds.left + squareWidth, squareBounds.top, squareBounds.right + squareWidth, squareBounds.bottom);
                    flip = !flip;
                    --square;
                }
                square += 16;
                flip = !flip;
                verticalOffset += squareWidth;
                squareBounds.set(boardBounds.left, boardBounds.top + verticalOffset, boardBounds.left + squareWidth, boardBounds.top + verticalOffset + squareWidth);
            }
        }
    }

    /**
     * During a slide, the snapshot's piece on the from-square is not drawn because the animation
     * draws the mover. In the secondary state, from the second frame on, the model's captured
     * piece is drawn on that square instead.
     */
    private void drawSquarePiece(Canvas canvas, int[] boardState, int square, RectF squareBounds) {
        BoardBackendModel model = this.boardModel;
        if (model.moveAnimationIndex != -1 && square == model.squareMoveFrom) {
            // the moving piece is drawn by the animation; only what stays behind is drawn here
            if (AnimationState.isSecondary(model.animationState) && this.boardModel.moveAnimationIndex > 0) {
                if (this.boardModel.promotionPiece != 0) {
                    this.drawPiece(canvas, this.boardModel.capturedPiece, this.piecePaint, 0, squareBounds);
                } else if (this.boardModel.capturedPiece != 0) {
                    this.drawPiece(canvas, this.boardModel.capturedPiece, this.piecePaint, 0, squareBounds);
                }
            }
        } else {
            this.drawPiece(canvas, boardState[square], this.piecePaint, 0, squareBounds);
        }
    }

    public int getCurrentZoomOption() {
        return this.boardModel.zoomOption;
    }

    public void setCurrentZoomOption(int zoomOption) {
        this.boardModel.zoomOption = zoomOption;
    }

    public String getAnalysisFen() {
        try {
            return this.boardModel.analysisFen;
        }
        catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A ZOOM_ICON entry of 1 selects the zoom-out icon, and anything else the zoom-in icon.
     */
    public int getCurrentZoomIcon() {
        return BoardBackendModel.ZOOM_ICON[this.boardModel.zoomOption] == 1 ? IdIds.zoomOutIcon : IdIds.zoomInIcon;
    }

    /**
     * Cycles through the zoom options, wrapping from the last back to 0. With three options, 2
     * becomes 0. The new option is stored before it is returned.
     */
    public int getNextZoomOption() {
        BoardBackendModel model = this.boardModel;
        int zoomOption = model.zoomOption;
        if (zoomOption == BoardBackendModel.ZOOM_OPTIONS.length - 1) {
            zoomOption = 0;
        } else {
            zoomOption++;
        }
        model.zoomOption = zoomOption;
        return zoomOption;
    }

    public String getFen() {
        return this.boardModel.chessBoard.toFen();
    }

    /**
     * Replaces only the position; highlights, selection and counters are left as they were.
     */
    public void setFen(String fen) {
        this.boardModel.chessBoard = new Position(fen);
    }

    public String getAnalysisMove() {
        try {
            return this.boardModel.analysisMove;
        }
        catch (Exception ignored) {
            return null;
        }
    }

    public BoardBackendModel getBoardBackendModel() {
        return this.boardModel;
    }

    /**
     * The argument is stored directly as the white-perspective flag.
     */
    public void setBoardFlipped(boolean flipped) {
        this.boardModel.viewFromWhitePerspective = flipped;
    }

    public boolean getBoardFlippedState() {
        return this.boardModel.viewFromWhitePerspective;
    }

    public int[] getHighlightedSquares() {
        return this.boardModel.highlightedSquares;
    }

    public int getSelectedId() {
        return this.boardModel.selectedId;
    }

    public void setSelectedId(int selectedId) {
        this.boardModel.selectedId = selectedId;
    }

    public int getMode() {
        return this.boardModel.mode;
    }

    public void setMode(int mode) {
        this.boardModel.mode = mode;
    }

    public void setMoveCounter(int counter) {
        this.boardModel.moveCounter = counter;
    }

    public boolean isBoardFlipped() {
        return this.boardModel.viewFromWhitePerspective;
    }

    public void setViewFromWhitePerspective(boolean fromWhite) {
        this.boardModel.viewFromWhitePerspective = fromWhite;
    }

    public boolean isCoordinatesShown() {
        return this.boardModel.showCoordinates;
    }

    public void setViewCoordinates(boolean showCoordinates) {
        this.boardModel.showCoordinates = showCoordinates;
    }

    public int getMoveCounter() {
        return this.boardModel.moveCounter;
    }

    /**
     * The catch only covers a null model, for example after releaseResources.
     */
    public void setAnalysisFen(String fen) {
        try {
            this.boardModel.analysisFen = fen;
        }
        catch (Exception ignored) {
            return;
        }
    }

    public String getBeforeMakeMoveFen() {
        return this.boardModel.beforeMoveFen;
    }

    public void setAnalysisMove(String move) {
        try {
            this.boardModel.analysisMove = move;
        }
        catch (Exception ignored) {
            return;
        }
    }

    /**
     * Shows a position chosen by move id. The given move is highlighted and the model is switched
     * to selected mode.
     */
    public void setPositionSelected(Position position, int highlightedMove, int selectedId) {
        this.boardModel.chessBoard = position;
        this.highlightMove(highlightedMove);
        BoardBackendModel model = this.boardModel;
        model.selectedId = selectedId;
        model.mode = BoardBackendModel.MODE_SELECTED;
    }

    /**
     * Shows a main-line position chosen by counter, in counter mode.
     */
    public void setPositionAtCounter(Position position, int highlightedMove, int counter, int selectedId) {
        this.boardModel.chessBoard = position;
        this.highlightMove(highlightedMove);
        BoardBackendModel model = this.boardModel;
        model.selectedId = selectedId;
        model.moveCounter = counter;
        model.mode = BoardBackendModel.MODE_COUNTER;
    }

    /**
     * Derives the counter from the selected id's place in the map: the nth entry gives n + 1. For
     * example, selecting the second entry gives 3, so the next step forward plays the third entry.
     * If the selected entry is not a GameMove, the counter is left alone. The entry for selectedId
     * must exist in the map.
     */
    public void setPositionFromMap(Position position, int highlightedMove, LinkedHashMap map, int selectedId) {
        this.boardModel.chessBoard = position;
        this.highlightMove(highlightedMove);
        this.boardModel.selectedId = selectedId;
        if (((Pair)map.get(selectedId)).getFirst() instanceof GameMove) {
            int counter = 0;
            for (Pair mapping : (Collection<Pair>) map.values()) {
                int next = counter + 1;
                if (((MoveNode)mapping.getFirst()).id == selectedId) {
                    counter += 2;
                    this.boardModel.moveCounter = counter;
                    break;
                }
                counter = next;
            }
        }
        this.boardModel.mode = BoardBackendModel.MODE_COUNTER;
    }

    public void setDrawArrowEnabled(boolean drawArrow) {
        try {
            this.boardModel.drawArrowEnabled = drawArrow;
        }
        catch (Exception ignored) {
            return;
        }
    }

    public void setPauseForMoveListUpdate(boolean paused) {
        try {
            this.boardModel.pauseForMoveListUpdate = paused;
        }
        catch (Exception ignored) {
            return;
        }
    }

    public void setEnginePaneVisibility(boolean visible) {
        try {
            this.boardModel.enginePaneVisible = visible;
        }
        catch (Exception ignored) {
            return;
        }
    }

    public void setDrawLegalMovesEnabled(boolean drawLegalMoves) {
        try {
            this.boardModel.drawLegalMovesEnabled = drawLegalMoves;
        }
        catch (Exception ignored) {
            return;
        }
    }

    public void setAnalysisPosition(String fen, String bestMove) {
        try {
            BoardBackendModel model = this.boardModel;
            model.analysisFen = fen;
            model.analysisMove = bestMove;
        }
        catch (Exception ignored) {
            return;
        }
    }

    /**
     * The selection of the main-line move the counter stands on, or null before the first move.
     */
    public MoveSelection selectByCounter(LinkedHashMap moves, BranchNode root) {
        GameMove move = this.currentMoveEntry(moves);
        return move == null ? null : this.buildVariationNode(root, move.id);
    }

    /**
     * The selection of the selected move, with the main line as the one selected line.
     */
    public MoveSelection selectById(int count, SparseArray moveEntries, SparseArray variationsMap, BranchNode root) {
        // Only the root branch's id counts as main line, so a move inside any nested branch comes
        // back marked unselected.
        return this.buildMoveSelection(moveEntries, variationsMap, Collections.singleton(root.id));
    }

    /**
     * Failures while building the model are ignored, and the previous model stays in place.
     */
    public void setModelSafely(String fen, int zoomOption, boolean drawArrowEnabled, boolean drawLegalMovesEnabled) {
        try {
            this.createModel(fen, zoomOption, drawArrowEnabled, drawLegalMovesEnabled);
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Looks up the selected move's branch through moveEntries (keyed by move id) and variationsMap
     * (keyed by branch id, with the BranchNode as the pair's first element). It builds the
     * selection inside that branch and marks it unselected when the branch is not in the given
     * set.
     */
    public MoveSelection buildMoveSelection(SparseArray moveEntries, SparseArray variationsMap, Set mainLineBranches) {
        int selectedMoveId = this.boardModel.selectedId;
        int branchIndex = ((GameMove)moveEntries.get(selectedMoveId)).getBranchId();
        MoveSelection selection = this.buildVariationNode((BranchNode)((Pair)variationsMap.get(branchIndex)).getFirst(), selectedMoveId);
        selection.unselected = !mainLineBranches.contains(branchIndex);
        return selection;
    }

    public void setActiveChessSet(int setIndex) {
        this.applyChessSetInternal(setIndex);
    }

    public void setActiveChessTheme(int chessThemeIdx) {
        this.applyTheme(chessThemeIdx);
    }

    /**
     * Stops drawing before the references are released, then clears the input lock and the stored
     * context.
     */
    public void onDetachCleanup() {
        this.setWillNotDraw(true);
        this.releaseResources();
        this.clearInputLock();
        this.context = null;
    }

    /**
     * Cancels the selection: no dots, no pending first square and no pulse.
     */
    public void clearLegalMoves() {
        BoardBackendModel model = this.boardModel;
        model.legalMovesBB = 0L;
        model.moveSquareIndex = -1;
        model.resetHighlightSelectedPieceAlphaIndex();
    }

    /**
     * The arguments come height first. Lays out without density scaling (5 px padding and border),
     * starts reloading the saved piece set, re-applies the theme and then overrides the stroke
     * widths. The 3 px highlight width must come after reloadTheme, which would otherwise reset it
     * to the grid line width.
     */
    public void applySize(int viewHeight, int viewWidth) {
        this.requestedHeight = viewHeight;
        this.requestedWidth = viewWidth;
        this.layoutBoard(false);
        this.reloadChessSet();
        this.reloadTheme();
        this.piecePaint = AppUtils.createBitmapPaint();
        this.automaticMoveHighlightPaint.setStrokeWidth(3.0f);
        this.coordinatePaint.setStrokeWidth(1.0f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = this.getSuggestedMinimumWidth();
        int desiredHeight = this.getSuggestedMinimumHeight();
        try {
            DisplayMetrics metrics = this.getResources().getDisplayMetrics();
            // In portrait the view aims for a square, scaled by width / (height −
            // 100 dp) and never wider than the screen.
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                float bottomBar = AppUtils.dpToPx(this.getResources(), 100.0f);
                int heightPixels = metrics.heightPixels;
                // Portrait example: for a 1080×2340 screen at density 2.75, 100 dp is 275 px, and
                // 1080 / 2065 × 2340 ≈ 1224, so the width is capped at 1080.
                desiredWidth = Math.min(Math.round(metrics.widthPixels / (heightPixels - bottomBar) * heightPixels), metrics.widthPixels);
            } else {
                float bottomBar = AppUtils.dpToPx(this.getResources(), 80.0f);
                float maximumHeight = metrics.heightPixels - bottomBar;
                int widthPixels = metrics.widthPixels;
                // In landscape this comes to the screen height minus 80 dp. For example, 1080 −
                // 220 gives 860 px at density 2.75.
                desiredWidth = Math.round(Math.min(Math.round(maximumHeight / widthPixels * widthPixels), maximumHeight));
            }
            desiredHeight = desiredWidth;
        }
        catch (Exception exception) {
            // keep the suggested minimum size
        }
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthLimit = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightLimit = MeasureSpec.getSize(heightMeasureSpec);
        // The parent's limits win over the square target, so the result may not be square.
        if (widthMode == MeasureSpec.EXACTLY) {
            desiredWidth = widthLimit;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            desiredWidth = Math.min(desiredWidth, widthLimit);
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            desiredHeight = heightLimit;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            desiredHeight = Math.min(desiredHeight, heightLimit);
        }
        this.requestedWidth = desiredWidth;
        this.requestedHeight = desiredHeight;
        // Layout is rebuilt on every measure pass, so board geometry always matches the size just
        // reported.
        this.rebuildLayout();
        this.setMeasuredDimension(desiredWidth, desiredHeight);
    }

    /**
     * Collects the destinations of every generated move that starts on fromSquare into a bitboard.
     * The move array is read from index 1 to moveCount, so slot 0 is not part of the list.
     */
    public long legalMovesBitboard(Position position, int fromSquare, int sideToMove) {
        position.generateMoves(sideToMove);
        int moveCount = position.getMoveCount();
        int[] moveArray = position.getMoveArray();
        long legalBitboard = 0L;
        for (int i = 1; i <= moveCount; ++i) {
            int move = moveArray[i];
            if (MoveCodec.getFrom(move) != fromSquare) continue;
            legalBitboard = Bitboard.setBit(legalBitboard, MoveCodec.getTo(move));
        }
        return legalBitboard;
    }

    /**
     * Only runs when the host activity is not busy with autoplay. prepareForMove must come before
     * findMove, because findMove plays the move on the live position and the snapshot and FEN have
     * to record the pre-move state. A promotion waits for the dialog, an ordinary move animates at
     * once, and an illegal pair cancels the selection.
     */
    public void makeMove() {
        Context ctx = this.context;
        if (ctx instanceof MainActivity && ((MainActivity)ctx).checkAutoplayBusy()) {
            return;
        }
        BoardBackendModel model = this.boardModel;
        int[] selectedSquares = model.moveSquares;
        int stm = model.chessBoard.getSideToMove();
        this.prepareForMove();
        MoveResult moveResult = this.findMove(this.boardModel.chessBoard, selectedSquares[0], selectedSquares[1], stm);
        if (moveResult != null) {
            if (MoveCodec.isPromotion(moveResult.move)) {
                this.showPromotionDialog(moveResult.move).show();
                return;
            }
            this.startMoveAnimation(MoveCodec.getCaptureCode(moveResult.move), 0, selectedSquares[0], selectedSquares[1], moveResult.boardState, true, moveResult.move);
        } else {
            this.boardModel.moveSquareIndex = -1;
        }
    }

    /**
     * Takes the first generated move matching both squares. For a promotion, several moves share
     * the squares, and the first one is returned unplayed so applyPromotion can substitute the
     * chosen piece. Integer.MIN_VALUE marks "not found". The returned squares are after the move,
     * or unchanged for a promotion.
     */
    public MoveResult findMove(Position position, int fromSquare, int toSquare, int stm) {
        position.generateMoves(stm);
        int moveCount = position.getMoveCount();
        int[] moveArray = position.getMoveArray();
        int foundMove = Integer.MIN_VALUE;
        for (int i = 1; i <= moveCount; ++i) {
            int move = moveArray[i];
            if (MoveCodec.getFrom(move) == fromSquare && MoveCodec.getTo(move) == toSquare) {
                foundMove = move;
                break;
            }
        }
        if (foundMove != Integer.MIN_VALUE) {
            // promotions are made once the piece has been chosen
            if (!MoveCodec.isPromotion(foundMove)) {
                position.makeMove(foundMove);
            }
            return new MoveResult(foundMove, position.getSquares());
        }
        return null;
    }

    public void setShowCoordinates(boolean show) {
        try {
            this.boardModel.showCoordinates = show;
        }
        catch (Exception ignored) {
            return;
        }
    }

    /**
     * Highlights the from- and to-squares decoded from the move.
     */
    private void highlightMove(int moveCode) {
        this.boardModel.highlightedSquares[0] = MoveCodec.getFrom(moveCode);
        this.boardModel.highlightedSquares[1] = MoveCodec.getTo(moveCode);
    }

    /**
     * The map lists main-line entries in order, and moveCounter is the 1-based place of the next
     * entry to play. For example, counter 3 plays the third entry's move, makes the counter 4 and
     * highlights it. An empty map only shows the message. Past the end, the first call clears the
     * highlight and shows the message, and the next call restarts from the starting FEN at counter
     * 1.
     */
    public MoveNode stepForward(LinkedHashMap map, int messageId) {
        if (map.size() == 0) {
            Context currentContext = this.getCurrentContext();
            if (currentContext instanceof Activity) {
                AppUtils.showSnackbarById((Activity)currentContext, Snackbar.LENGTH_SHORT, this.getResources().getString(messageId), android.R.id.content);
            }
            return null;
        }
        if (this.boardModel.moveCounter > map.size()) {
            BoardBackendModel model = this.boardModel;
            int[] highlightedSquares = model.highlightedSquares;
            if (highlightedSquares[0] != -1) {
                highlightedSquares[0] = -1;
                highlightedSquares[1] = -1;
                Context currentContext = this.getCurrentContext();
                if (currentContext instanceof Activity) {
                    AppUtils.showSnackbarById((Activity)currentContext, Snackbar.LENGTH_SHORT, this.getResources().getString(messageId), android.R.id.content);
                }
                return null;
            }
            model.chessBoard = new Position(this.boardModel.startingFen);
            this.boardModel.moveCounter = 1;
        }
        int target = this.boardModel.moveCounter;
        Iterator iterator = map.entrySet().iterator();
        Map.Entry entry = null;
        for (int k = 0; k < target; ++k) {
            entry = (Map.Entry)iterator.next();
        }
        if (entry != null && ((Pair)entry.getValue()).getFirst() instanceof GameMove) {
            int moveCode = ((GameMove)((Pair)entry.getValue()).getFirst()).getMove();
            this.boardModel.chessBoard.makeMove(moveCode);
            this.boardModel.moveCounter++;
            this.highlightMove(moveCode);
            return (MoveNode)((Pair)entry.getValue()).getFirst();
        }
        int[] highlightedSquares = this.boardModel.highlightedSquares;
        highlightedSquares[0] = -1;
        highlightedSquares[1] = -1;
        return null;
    }

    public MoveNode stepBackward(LinkedHashMap map) {
        int moveCounter = this.boardModel.moveCounter;
        // Allowed above counter 1 while an entry remains, or just after the last move, when a
        // highlight is still present.
        if (moveCounter > 1 && (moveCounter <= map.size() || this.boardModel.highlightedSquares[0] != -1)) {
            int currentCounter = this.boardModel.moveCounter;
            int target = currentCounter - 1;
            Iterator iterator = map.entrySet().iterator();
            Map.Entry entry = null;
            Map.Entry previousEntry = null;
            // Keeps the last entry visited in entry and, in previousEntry, the one before it,
            // because the last visit (k = counter − 2) is not stored there. With counter 4, the
            // third entry is undone and the second highlighted. With counter 2, previousEntry
            // stays null and the highlight is cleared.
            for (int k = 0; k < target; ++k) {
                entry = (Map.Entry)iterator.next();
                if (k != currentCounter - 2) {
                    previousEntry = entry;
                }
            }
            if (entry != null && ((Pair)entry.getValue()).getFirst() instanceof GameMove) {
                int moveCode = ((GameMove)((Pair)entry.getValue()).getFirst()).getMove();
                this.boardModel.chessBoard.unmakeMove(moveCode);
                BoardBackendModel model = this.boardModel;
                model.moveCounter--;
                if (previousEntry == null) {
                    int[] highlightedSquares = model.highlightedSquares;
                    highlightedSquares[0] = -1;
                    highlightedSquares[1] = -1;
                    return null;
                }
                this.highlightMove(((GameMove)((Pair)previousEntry.getValue()).getFirst()).getMove());
                return (MoveNode)((Pair)previousEntry.getValue()).getFirst();
            }
            return null;
        }
        int[] highlightedSquares = this.boardModel.highlightedSquares;
        highlightedSquares[0] = -1;
        highlightedSquares[1] = -1;
        return null;
    }

    /**
     * Searches for the next sibling variation, moving up to parent branches when a branch has
     * none. At the root it switches to counter mode past the last move; with a highlight present
     * it first clears the highlight and shows a message.
     */
    public GameMove moveToNextVariation(int moveCounter, SparseArray moveEntries, SparseArray variationsMap, int messageId) {
        int selectedId = this.boardModel.selectedId;
        int branchIndex = ((GameMove)moveEntries.get(selectedId)).getBranchId();
        while (true) {
            if (branchIndex == -1) {
                int[] highlightedSquares = this.boardModel.highlightedSquares;
                if (highlightedSquares[0] != -1) {
                    highlightedSquares[0] = -1;
                    highlightedSquares[1] = -1;
                    Context currentContext = this.getCurrentContext();
                    if (currentContext instanceof Activity) {
                        AppUtils.showSnackbarById((Activity)currentContext, Snackbar.LENGTH_SHORT, this.getResources().getString(messageId), android.R.id.content);
                    }
                }
                BoardBackendModel model = this.boardModel;
                model.moveCounter = moveCounter;
                model.mode = BoardBackendModel.MODE_COUNTER;
                return null;
            }
            Pair entry = (Pair)variationsMap.get(branchIndex);
            BranchNode branch = (BranchNode)entry.getFirst();
            GameMove next = this.nextVariation(branch, selectedId);
            if (next != null) {
                this.highlightMove(next.getMove());
                // The position is rebuilt from the branch's starting FEN up to the found move, not
                // stepped from the current board.
                this.boardModel.chessBoard = this.buildPositionUpTo(entry, branch, next);
                this.boardModel.selectedId = next.id;
                return next;
            }
            // continue searching in the parent branch
            branchIndex = branch.getParentId();
            selectedId = branch.id;
        }
    }

    /**
     * Mirror of moveToNextVariation that searches earlier siblings, climbing to parent branches.
     * When no earlier move exists up to the root, it returns to the starting position at counter 1
     * in counter mode and clears the highlight.
     */
    public GameMove moveToPreviousVariation(SparseArray moveEntries, SparseArray variationsMap) {
        int selectedId = this.boardModel.selectedId;
        int branchIndex = ((GameMove)moveEntries.get(selectedId)).getBranchId();
        while (branchIndex != -1) {
            Pair entry = (Pair)variationsMap.get(branchIndex);
            BranchNode branch = (BranchNode)entry.getFirst();
            GameMove previous = this.previousVariation(branch, selectedId);
            if (previous != null) {
                this.highlightMove(previous.getMove());
                this.boardModel.chessBoard = this.buildPositionUpTo(entry, branch, previous);
                this.boardModel.selectedId = previous.id;
                return previous;
            }
            branchIndex = branch.getParentId();
            selectedId = branch.id;
        }
        BoardBackendModel model = this.boardModel;
        int[] highlightedSquares = model.highlightedSquares;
        highlightedSquares[0] = -1;
        highlightedSquares[1] = -1;
        model.chessBoard = new Position(this.boardModel.startingFen);
        model.moveCounter = 1;
        model.mode = BoardBackendModel.MODE_COUNTER;
        return null;
    }

    /**
     * Returns the entry just played, at place counter − 1. At counter 1 nothing has been played
     * and null is returned, as it is for a counter beyond size + 1 or a non-move entry.
     */
    public GameMove currentMoveEntry(LinkedHashMap map) {
        if (this.boardModel.moveCounter > map.size() + 1) {
            return null;
        }
        int target = this.boardModel.moveCounter - 1;
        Iterator iterator = map.entrySet().iterator();
        Map.Entry entry = null;
        for (int k = 0; k < target; ++k) {
            entry = (Map.Entry)iterator.next();
        }
        if (entry != null && ((Pair)entry.getValue()).getFirst() instanceof GameMove) {
            return (GameMove)((Pair)entry.getValue()).getFirst();
        }
        return null;
    }

    /**
     * Returns the next entry to play (place counter) with its 0-based index counter − 1, or (null,
     * −2) past the end. A non-move entry gives (null, null).
     */
    public Pair currentMoveCursor(LinkedHashMap map) {
        if (this.boardModel.moveCounter > map.size()) {
            return new Pair(null, -2);
        }
        int target = this.boardModel.moveCounter;
        Iterator iterator = map.entrySet().iterator();
        Map.Entry entry = null;
        for (int k = 0; k < target; ++k) {
            entry = (Map.Entry)iterator.next();
        }
        if (entry != null && ((Pair)entry.getValue()).getFirst() instanceof GameMove) {
            return new Pair((MoveNode)((Pair)entry.getValue()).getFirst(), --target);
        }
        return new Pair(null, null);
    }

    /**
     * Records the FEN before the move, clears the dots and the pulse, and copies the current
     * squares into the snapshot that drawPieces and drawMoveAnimation draw during the slide.
     */
    public void prepareForMove() {
        BoardBackendModel model = this.boardModel;
        model.beforeMoveFen = model.chessBoard.toFen();
        model.legalMovesBB = 0L;
        model.resetHighlightSelectedPieceAlphaIndex();
        model.boardState = AppUtils.cloneIntArray(model.chessBoard.getSquares());
    }

    private Dialog showPromotionDialog(final int newMove) {
        // Square colour 0 counts as light, and its theme colour becomes the button background so
        // the choices match the promotion square.
        boolean lightSquare = BitboardTables.squareColor(MoveCodec.getTo(newMove)) == 0;
        // Piece codes up to 6 are white, as in drawPiece's switch.
        final boolean isWhite = MoveCodec.getPieceMoved(newMove) <= 6;
        final Dialog promotionDialog = AppUtils.createDialog(this.context, DrawableIds.promotionDialog, ArrayIds.dialogStyle);
        ((TextView)promotionDialog.findViewById(StringIds.promotionTitle)).setTypeface(FontLoader.load(this.context, "Roboto-Medium.ttf"));
        BoardTheme[] themes = BoardTheme.values();
        BoardTheme theme = themes[this.themeIndex % themes.length];
        int backgroundColor;
        if (lightSquare) {
            backgroundColor = theme.getLightSquare();
        } else {
            backgroundColor = theme.getDarkSquare();
        }
        StateListButton queenButton = (StateListButton)promotionDialog.findViewById(StringIds.promoteQueenButton);
        StateListButton rookButton = (StateListButton)promotionDialog.findViewById(StringIds.promoteRookButton);
        StateListButton bishopButton = (StateListButton)promotionDialog.findViewById(StringIds.promoteBishopButton);
        StateListButton knightButton = (StateListButton)promotionDialog.findViewById(StringIds.promoteKnightButton);
        int whiteQueen;
        int blackQueen;
        int whiteRook;
        int blackRook;
        int whiteBishop;
        int blackBishop;
        int whiteKnight;
        int blackKnight;
        if (this.chessSetIndex == 1) {
            whiteQueen = IdIds.set1WhiteQueen;
            blackQueen = IdIds.set1BlackQueen;
            whiteRook = IdIds.set1WhiteRook;
            blackRook = IdIds.set1BlackRook;
            whiteBishop = IdIds.set1WhiteBishop;
            blackBishop = IdIds.set1BlackBishop;
            whiteKnight = IdIds.set1WhiteKnight;
            blackKnight = IdIds.set1BlackKnight;
        } else if (this.chessSetIndex == 2) {
            whiteQueen = IdIds.set2WhiteQueen;
            blackQueen = IdIds.set2BlackQueen;
            whiteRook = IdIds.set2WhiteRook;
            blackRook = IdIds.set2BlackRook;
            whiteBishop = IdIds.set2WhiteBishop;
            blackBishop = IdIds.set2BlackBishop;
            whiteKnight = IdIds.set2WhiteKnight;
            blackKnight = IdIds.set2BlackKnight;
        } else if (this.chessSetIndex == 3) {
            whiteQueen = IdIds.set3WhiteQueen;
            blackQueen = IdIds.set3BlackQueen;
            whiteRook = IdIds.set3WhiteRook;
            blackRook = IdIds.set3BlackRook;
            whiteBishop = IdIds.set3WhiteBishop;
            blackBishop = IdIds.set3BlackBishop;
            whiteKnight = IdIds.set3WhiteKnight;
            blackKnight = IdIds.set3BlackKnight;
        } else {
            whiteQueen = IdIds.defaultWhiteQueen;
            blackQueen = IdIds.defaultBlackQueen;
            whiteRook = IdIds.defaultWhiteRook;
            blackRook = IdIds.defaultBlackRook;
            whiteBishop = IdIds.defaultWhiteBishop;
            blackBishop = IdIds.defaultBlackBishop;
            whiteKnight = IdIds.defaultWhiteKnight;
            blackKnight = IdIds.defaultBlackKnight;
        }
        // Each button shows the matching piece of the moving side's colour from the current piece
        // set.
        int rookImage = !isWhite ? blackRook : whiteRook;
        int bishopImage = !isWhite ? blackBishop : whiteBishop;
        int knightImage = isWhite ? whiteKnight : blackKnight;
        queenButton.setStateBackground(lightSquare, backgroundColor, !isWhite ? blackQueen : whiteQueen);
        rookButton.setStateBackground(lightSquare, backgroundColor, rookImage);
        bishopButton.setStateBackground(lightSquare, backgroundColor, bishopImage);
        knightButton.setStateBackground(lightSquare, backgroundColor, knightImage);
        queenButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Each button passes its white and black piece codes, for example 6 and 14 for the
                // queen, which applyPromotion chooses between by side.
                BoardView.this.dismissThenRun(promotionDialog, BoardView.this.deferredMoveAction(newMove, isWhite, 6, 14));
            }
        });
        rookButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                BoardView.this.dismissThenRun(promotionDialog, BoardView.this.deferredMoveAction(newMove, isWhite, 5, 13));
            }
        });
        bishopButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                BoardView.this.dismissThenRun(promotionDialog, BoardView.this.deferredMoveAction(newMove, isWhite, 4, 12));
            }
        });
        knightButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                BoardView.this.dismissThenRun(promotionDialog, BoardView.this.deferredMoveAction(newMove, isWhite, 2, 10));
            }
        });
        return promotionDialog;
    }

    /**
     * Captures the move and both piece codes for the delayed call posted by dismissThenRun.
     */
    private Runnable deferredMoveAction(int move, boolean whiteTurn, int whitePiece, int blackPiece) {
        return () -> runDeferredMove(move, whiteTurn, whitePiece, blackPiece);
    }

    /**
     * Theme highlight colour at alpha 200, used for highlights and legal-move dots.
     */
    private int highlightColor(int themePrimaryColor) {
        return Color.argb(200, Color.red(themePrimaryColor), Color.green(themePrimaryColor), Color.blue(themePrimaryColor));
    }

    /**
     * Theme highlight colour at alpha 140, used for the analysis arrow.
     */
    private int arrowColor(int themePrimaryColor) {
        return Color.argb(140, Color.red(themePrimaryColor), Color.green(themePrimaryColor), Color.blue(themePrimaryColor));
    }

    /**
     * Decodes synchronously only when no usable bitmap exists. A decode failure returns the
     * previous value, which may be null, and drawPiece's retry then throws.
     */
    private Bitmap loadThemeBitmap(Bitmap existingBitmap, Resources resources, ThresholdTable pieceImages, int size) {
        try {
            if (existingBitmap == null || existingBitmap.isRecycled()) {
                existingBitmap = AppUtils.loadThemedBitmap(resources, pieceImages, size);
            }
        }
        catch (Exception exception) {
            // keep the previous bitmap
        }
        return existingBitmap;
    }

    /**
     * Moves a centre coordinate towards the target edge of its square, stopping the inset short.
     * For example, with centre 150, direction +1, half square 66.5 and inset 10, the result is
     * 206.5.
     */
    private float offsetArrowPoint(float coordinate, int direction, float baseOffset, float inset) {
        float n = direction;
        return coordinate + baseOffset * n - n * inset;
    }

    /**
     * Installs a new array instead of writing into the old one, so an array obtained earlier from
     * getHighlightedSquares no longer reflects the model.
     */
    public void setHighlightedSquares(int start, int stop) {
        BoardBackendModel model = this.boardModel;
        int[] squares = new int[2];
        model.highlightedSquares = squares;
        squares[0] = start;
        squares[1] = stop;
    }
}

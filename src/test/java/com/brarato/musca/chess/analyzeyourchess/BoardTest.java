/*
 * Tests the board inside MainActivity with the choreographer paused. start runs the app's clock
 * before looking up the BoardView. Squares are indexed rank by rank from a1 as 0, so d2 is 11, e4
 * is 28 and h8 is 63. point maps a square to screen coordinates for the current orientation, tap
 * sends a down and an up event there, and draw renders a bitmap whose pixels are compared with
 * LIGHT, DARK or the greenish test. page strips the WebView's last loaded HTML down to the move
 * list's text, which shows whether a board move reached the game.
 */
package com.brarato.musca.chess.analyzeyourchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import analysis.AnalysisManager;
import app.chess.view.BoardView;
import app.resources2.Ids;
import app.resources2.R;
import app.resources2.StringIds;
import com.brarato.musca.chess.application.CoolMoveListApplication;
import launch.StartApp;
import thresholds.ThresholdEntry;
import thresholds.ThresholdTable;

/**
 * The board as the main screen holds it: drawn from the game's position, moved by taps, flipped,
 * zoomed and themed. Pixels are read from a bitmap the view draws itself into; squares are found
 * from the view's size and orientation as the board lays itself out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardTest {
    /**
     * LIGHT and DARK are the default colours of the light and dark squares, as the first test
     * reads them on h1 and a1.
     */
    private static final int LIGHT = Color.rgb(248, 221, 184);
    private static final int DARK = Color.rgb(205, 114, 59);

    private ActivityController<MainActivity> controller;
    /**
     * Set by start, so every helper needs start to have run.
     */
    private BoardView board;

    private MainActivity start(Intent intent) throws Exception {
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The clock runs for 1500 before the board is looked up, so the board has its size and
        // position when tests read it.
        StartApp.run(1500);
        board = controller.get().findViewById(StringIds.boardView);
        return controller.get();
    }

    @After
    public void finish() {
        controller.pause().stop().destroy();
    }

    private MainActivity start() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    private float side() {
        // The board is the view's shorter side less 8 dp, centred in the view; a 400 by 600 view
        // at density 1 gives a 392-pixel board of 49-pixel squares.
        return Math.min(board.getWidth(), board.getHeight()) - 8 * board.getResources().getDisplayMetrics().density;
    }

    /** Point in a square, fx and fy its fractions across the square as seen on the screen. */
    private float[] point(int square, float fx, float fy) {
        float sq = side() / 8;
        boolean white = board.isBoardFlipped();
        // When isBoardFlipped is true, a1 lands bottom left (column 0, row 7); otherwise files and
        // ranks are mirrored.
        int col = white ? square % 8 : 7 - square % 8;
        int row = white ? 7 - square / 8 : square / 8;
        // With the 400 by 600 example, the centre of a1 from White's side is x = 4 + 0.5 × 49 =
        // 28.5 and y = 104 + 7.5 × 49 = 471.5.
        return new float[] {(board.getWidth() - side()) / 2 + (col + fx) * sq, (board.getHeight() - side()) / 2 + (row + fy) * sq};
    }

    private void tap(int square) {
        float[] p = point(square, 0.5f, 0.5f);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 apart, reads as a tap rather than a drag.
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
    }

    /** Draws the view as a frame does; moves animate over successive frames. */
    private Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        // Each call draws onto a fresh bitmap, so nothing from an earlier frame remains.
        board.draw(new Canvas(bitmap));
        return bitmap;
    }

    private Bitmap drawFrames() {
        // Forty throwaway frames carry a move's animation to its end before the frame that is
        // returned.
        for (int i = 0; i < 40; i++) {
            draw();
        }
        return draw();
    }

    private int pixel(Bitmap bitmap, int square, float fx, float fy) {
        float[] p = point(square, fx, fy);
        // ORing in full alpha makes comparisons ignore transparency from antialiasing.
        return bitmap.getPixel((int) p[0], (int) p[1]) | 0xFF000000;
    }

    /** Pixels of the square's top-left quarter, where its rank label stands, unlike the colour. */
    private int labelPixels(Bitmap bitmap, int square, int squareColour) {
        int count = 0;
        // Samples a grid stepping 0.04 across the top-left quarter and counts points that differ
        // from the square's colour, so a count above zero means a label is drawn there.
        for (float fx = 0.02f; fx < 0.5f; fx += 0.04f) {
            for (float fy = 0.02f; fy < 0.5f; fy += 0.04f) {
                count += pixel(bitmap, square, fx, fy) != squareColour ? 1 : 0;
            }
        }
        return count;
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView webView = webView(((ViewGroup) view).getChildAt(i));
            if (webView != null) {
                return webView;
            }
        }
        return null;
    }

    /** The move list's text, as the page shows it. */
    private static String page(View view) {
        // The head goes first so its style text is not counted, tags become spaces and runs of
        // whitespace collapse; that is what lets "( 1. d4 )" match.
        return shadowOf(webView(view)).getLastLoadDataWithBaseURL().data
                .replaceAll("(?s)<head>.*?</head>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
    }

    private static boolean greenish(int colour) {
        // The highlight and dot colour is taken as one whose green exceeds its red by more than
        // 40.
        return Color.green(colour) > Color.red(colour) + 40;
    }

    @Test
    public void drawsTheGamePositionWithTheLastMoveHighlighted() throws Exception {
        MainActivity activity = start();
        activity.findViewById(Ids.buttonNextMove).performClick();
        StartApp.run(300);
        Bitmap bitmap = draw();
        // a1 dark, h1 light, seen from White's side: the white rook stands bottom left
        assertTrue(board.isBoardFlipped());
        // Reading at (0.9, 0.1), a corner of the square, avoids the piece in its centre.
        assertEquals(DARK, pixel(bitmap, 0, 0.9f, 0.1f));
        assertEquals(LIGHT, pixel(bitmap, 7, 0.9f, 0.1f));
        // pieces: e4 holds the pawn just moved, e2 is empty
        assertNotEquals(LIGHT, pixel(bitmap, 28, 0.5f, 0.5f));
        assertEquals(LIGHT, pixel(bitmap, 12, 0.5f, 0.5f));
        // the move e2-e4 is framed in the highlight colour, d4 is not
        assertTrue(greenish(pixel(bitmap, 28, 0.5f, 0.01f)));
        assertTrue(greenish(pixel(bitmap, 12, 0.01f, 0.5f)));
        assertFalse(greenish(pixel(bitmap, 27, 0.5f, 0.01f)));
        // coordinates: a4's rank label
        assertTrue(labelPixels(bitmap, 24, LIGHT) > 0);
    }

    @Test
    public void aPieceImageThatFailsToLoadLeavesTheOtherPiecesShown() throws Exception {
        // The static default is replaced only while start runs, and restored in finally even if
        // start throws.
        ThresholdTable blackQueen = CoolMoveListApplication.defaultBlackQueen;
        // the image loader cannot decode a PGN file, so the black queen's load fails
        CoolMoveListApplication.defaultBlackQueen = new ThresholdTable(new ThresholdEntry(R.raw.sample_games, 128));
        try {
            start();
        } finally {
            CoolMoveListApplication.defaultBlackQueen = blackQueen;
        }
        Bitmap bitmap = draw();
        // the white king on e1 is drawn, and so is the black queen on d8, loaded while drawing
        assertNotEquals(DARK, pixel(bitmap, 4, 0.5f, 0.5f));
        assertNotEquals(DARK, pixel(bitmap, 59, 0.5f, 0.5f));
    }

    @Test
    public void tapsMakeLegalMovesOnlyAndShowTheTargets() throws Exception {
        MainActivity activity = start();
        String before = page(activity.getWindow().getDecorView());
        // Tapping d2 selects the pawn and marks its targets.
        tap(11);
        Bitmap bitmap = draw();
        // d2's targets d3 and d4 get a dot, d5 does not
        assertTrue(greenish(pixel(bitmap, 19, 0.5f, 0.5f)));
        assertTrue(greenish(pixel(bitmap, 27, 0.5f, 0.5f)));
        assertEquals(LIGHT, pixel(bitmap, 35, 0.5f, 0.5f));
        // d2 to d5 is illegal, so the FEN and the move list must stay as they were.
        tap(35);
        drawFrames();
        StartApp.run(500);
        assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", board.getFen());
        assertEquals(before, page(activity.getWindow().getDecorView()));

        tap(11);
        tap(27);
        drawFrames();
        StartApp.run(1500);
        assertEquals("rnbqkbnr/pppppppp/8/8/3P4/8/PPP1PPPP/RNBQKBNR b KQkq d3 0 1", board.getFen());
        // The move is shown in brackets, as a line beside the game's own first move.
        assertTrue(page(activity.getWindow().getDecorView()), page(activity.getWindow().getDecorView()).contains("( 1. d4 )"));

        // the page's load finishing lets the board take the next move, made after the selected one
        WebView webView = webView(activity.getWindow().getDecorView());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        StartApp.run(300);
        // d7 to d5 for Black, added after d4 in the same line.
        tap(51);
        tap(35);
        drawFrames();
        StartApp.run(1500);
        assertTrue(page(activity.getWindow().getDecorView()), page(activity.getWindow().getDecorView()).contains("( 1. d4 d5 )"));
    }

    @Test
    public void legalMoveDotsFollowTheirPreference() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_show_legal_moves", false).commit();
        start();
        tap(11);
        // With the preference off, d4, a dark square, keeps its plain colour and shows no dot.
        assertEquals(DARK, pixel(draw(), 27, 0.5f, 0.5f));
    }

    @Test
    public void aPawnOnTheLastRankAsksForThePiece() throws Exception {
        File pgn = new File(RuntimeEnvironment.getApplication().getFilesDir(), "promotion.pgn");
        // A white pawn on a7 and Black to play Kd7, so after the next move White can promote.
        Files.write(pgn.toPath(), ("[Event \"?\"]\n[White \"A\"]\n[Black \"B\"]\n[Result \"*\"]\n[SetUp \"1\"]\n"
                + "[FEN \"4k3/P7/8/8/8/8/8/4K3 b - - 0 1\"]\n\n1... Kd7 *\n").getBytes(StandardCharsets.UTF_8));
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(pgn)));
        activity.findViewById(Ids.buttonNextMove).performClick();
        StartApp.run(300);
        assertEquals("8/P2k4/8/8/8/8/8/4K3 w - - 0 1", board.getFen());
        // a7 to a8 reaches the last rank, so the board asks for the piece in a dialog.
        tap(48);
        tap(56);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.findViewById(StringIds.promoteKnightButton).performClick();
        StartApp.run(600);
        drawFrames();
        StartApp.run(1500);
        assertFalse(dialog.isShowing());
        // The knight stands on a8 and Black is to move.
        assertEquals("N7/3k4/8/8/8/8/8/4K3 b - - 0 1", board.getFen());
        String page = page(activity.getWindow().getDecorView());
        assertTrue(page, page.contains("a8=N"));
    }

    @Test
    public void flipCoordinatesAndZoomChangeTheDrawing() throws Exception {
        MainActivity activity = start();
        // The centre of a1, where the white rook stands.
        int a1 = pixel(draw(), 0, 0.5f, 0.5f);
        int height = board.getHeight();
        shadowOf(activity).clickMenuItem(Ids.menu_flip_board);
        StartApp.run(500);
        Bitmap flipped = draw();
        assertFalse(board.isBoardFlipped());
        // bottom left: the white rook on a1, then the black rook on h8
        assertNotEquals(a1, pixel(flipped, 63, 0.5f, 0.5f));
        assertEquals(a1, pixel(flipped, 0, 0.5f, 0.5f));

        // h5 (39) is a light square that sits in the leftmost column when flipped, so it carries a
        // rank label until coordinates are turned off.
        assertTrue(labelPixels(flipped, 39, LIGHT) > 0);
        shadowOf(activity).clickMenuItem(Ids.menu_toggle_coordinates);
        StartApp.run(500);
        assertEquals(0, labelPixels(draw(), 39, LIGHT));

        // g1 to f3 plays Ng1-f3 through the flipped mapping.
        tap(6);
        tap(21);
        drawFrames();
        StartApp.run(500);
        // taps find their squares on the flipped board too
        assertEquals("rnbqkbnr/pppppppp/8/8/8/5N2/PPPPPPPP/RNBQKB1R b KQkq - 0 1", board.getFen());
        activity.findViewById(Ids.buttonZoom).performClick();
        StartApp.run(500);
        // Zoom changes the board view's height, and with it the square size that side() works
        // from.
        assertNotEquals(height, board.getHeight());
    }

    @Test
    public void boardColoursAndPieceSetFollowTheirPreferences() throws Exception {
        MainActivity activity = start();
        int king = pixel(draw(), 4, 0.5f, 0.5f);
        controller.pause();
        // Preferences are written while paused so that resume picks up the new board theme and
        // piece set.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_board", "2").putString("pref_chess_set", "1").commit();
        controller.resume();
        StartApp.run(500);
        Bitmap bitmap = draw();
        // h1 (light) becomes white and a1 (dark) becomes the theme's other colour.
        assertEquals(Color.WHITE, pixel(bitmap, 7, 0.9f, 0.1f));
        assertEquals(Color.rgb(158, 207, 236), pixel(bitmap, 0, 0.9f, 0.1f));
        assertNotEquals(king, pixel(bitmap, 4, 0.5f, 0.5f));
    }

    @Test
    public void theEnginesBestMoveIsDrawnAsAnArrow() throws Exception {
        // The engine is installed before start so the screen can connect to it.
        StartApp.installEngine();
        MainActivity activity = start();
        for (int i = 0; i < 50 && AnalysisManager.getInstance().getEngine() == null; i++) {
            StartApp.run(100);
        }
        StartApp.run(500);
        // the analysis starts by itself once the game is loaded, or from the analyse button
        if (board.getAnalysisMove() == null && !AnalysisManager.getInstance().getEngine().searching) {
            activity.findViewById(Ids.buttonAnalyze).performClick();
        }
        for (int i = 0; i < 50 && board.getAnalysisMove() == null; i++) {
            StartApp.run(100);
        }
        String move = board.getAnalysisMove();
        assertNotNull(move);
        // The arrow must belong to the position the board shows.
        assertEquals(board.getFen(), board.getAnalysisFen());
        // UCI squares become indices by rank times 8 plus file, so "e2e4" gives from = 1 × 8 + 4 =
        // 12 and to = 3 × 8 + 4 = 28.
        int from = (move.charAt(1) - '1') * 8 + move.charAt(0) - 'a';
        int to = (move.charAt(3) - '1') * 8 + move.charAt(2) - 'a';
        float[] a = point(from, 0.5f, 0.5f);
        float[] b = point(to, 0.5f, 0.5f);
        // in the head, near the target square's centre
        int x = (int) (a[0] + (b[0] - a[0]) * 0.85f);
        int y = (int) (a[1] + (b[1] - a[1]) * 0.85f);
        int withArrow = draw().getPixel(x, y) | 0xFF000000;
        controller.pause();
        PreferenceManager.getDefaultSharedPreferences(board.getContext()).edit().putBoolean("pref_arrow", false).commit();
        controller.resume();
        StartApp.run(300);
        int without = draw().getPixel(x, y) | 0xFF000000;
        // With the arrow off, the pixel must be a plain square colour, so the point lies on an
        // empty square.
        assertTrue(without == LIGHT || without == DARK);
        assertNotEquals(without, withArrow);
    }
}

/*
 * Robolectric tests that open MainActivity on a PGN file written into app storage and check three
 * things: the HTML move list loaded into its WebView, taps sent through the page's JavaScript
 * bridge, and the next/previous buttons. Each test gets a fresh bus in newBus, opens activities
 * only through open(), and relies on close() to destroy whatever is still alive. Helpers drive the
 * UI: token finds a move's id on the page, tap and press act on it. assertShows then checks two
 * things together: the board's FEN prefix and the last script URL the activity loaded into the
 * WebView.
 */
package com.brarato.musca.chess.analyzeyourchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import app.chess.view.BoardView;
import app.resources2.Ids;
import app.resources2.StringIds;
import launch.StartApp;
import webview.MoveListBridge;

/**
 * The move list of a game opened in the app: the page MainActivity loads into its WebView, moves
 * tapped on it (through the page's bridge, as its script calls it), and the navigation buttons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoveListTest {
    // The engine lines are as the background analysis writes them into the annotated game.
    static final String PGN = "[Event \"Test\"]\n[White \"Alpha\"]\n[Black \"Beta\"]\n[Result \"*\"]\n\n"
            + "1. e4 e5 2. Nf3 $1 {A developing move.} (2. f4 exf4 (2... d5) 3. Nf3) 2... Nc6 $4 "
            + "({ayc_blunder(sf: eval=0.10 best=1.50 d=18)} 2... d6 3. d4) "
            + "3. Bb5 $6 ({ayc_inaccuracy(sf: eval=0.20 best=0.60 d=16)} 3. Bc4) 3... a6 *\n";
    /**
     * Positions are FEN prefixes without the move counters, because assertShows appends a space
     * and compares with startsWith. AFTER_F4_D5 is the nested variation 1.e4 e5 2.f4 d5, and
     * AFTER_F4_EXF4_NF3 is the outer variation after 3.Nf3.
     */
    static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq -";
    static final String AFTER_E5 = "rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq e6";
    static final String AFTER_NF3 = "rnbqkbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq -";
    static final String AFTER_NC6 = "r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R w KQkq -";
    static final String AFTER_A6 = "r1bqkbnr/1ppp1ppp/p1n5/1B2p3/4P3/5N2/PPPP1PPP/RNBQK2R w KQkq -";
    static final String AFTER_F4_D5 = "rnbqkbnr/ppp2ppp/8/3pp3/4PP2/8/PPPP2PP/RNBQKBNR w KQkq d6";
    static final String AFTER_F4_EXF4_NF3 = "rnbqkbnr/pppp1ppp/8/8/4Pp2/5N2/PPPP2PP/RNBQKB1R b KQkq -";

    /**
     * Built lazily by the first open() of a test and reused, so an activity reopened by restart()
     * reads the same file.
     */
    private Intent intent;
    /**
     * Every controller a test opened; close() walks this list after each test.
     */
    private final List<ActivityController<MainActivity>> opened = new ArrayList<>();

    /** Activities other tests left in this JVM stay on the default bus; each test gets a bus of its own. */
    @Before
    public void newBus() throws Exception {
        StartApp.newBus();
    }

    @After
    public void close() {
        for (ActivityController<MainActivity> c : opened) {
            // restart() already destroys the controller it replaces, so this check keeps close()
            // from destroying an activity a second time.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }

    /**
     * Opens MainActivity on the game, or restores it from a saved bundle, and waits until the
     * whole list is rendered.
     */
    private ActivityController<MainActivity> open(Bundle saved) throws Exception {
        if (intent == null) {
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game.pgn");
            Files.write(file.toPath(), PGN.getBytes(StandardCharsets.UTF_8));
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        }
        // With the choreographer paused, frame callbacks don't run on their own timing but only as
        // the test advances.
        ShadowChoreographer.setPaused(true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent);
        c = saved == null ? c.setup() : c.setup(saved);
        opened.add(c);
        // Pumps up to 50 rounds of StartApp.run(100) until the page holds the last move, a6. If it
        // never appears, the loop just stops, and the later assertions fail.
        for (int i = 0; i < 50 && !page(c.get()).contains("a6</span>"); i++) {
            StartApp.run(100);
        }
        return c;
    }

    private static WebView webView(MainActivity a) {
        return (WebView) a.findViewById(StringIds.moveListWebView);
    }

    /**
     * Falls back to "" before anything was loaded, so the wait loop in open() can call contains()
     * right away.
     */
    private static String page(MainActivity a) {
        return shadowOf(webView(a)).getLastLoadDataWithBaseURL() == null ? ""
                : shadowOf(webView(a)).getLastLoadDataWithBaseURL().data;
    }

    /** The token id of the n-th (from 0) move written san on the page. */
    private static String token(MainActivity a, String san, int n) {
        // Matches a move anchor with its data-z token id and onclick, followed by a span of any
        // class whose text is exactly san; Pattern.quote keeps characters such as '+' literal.
        Matcher m = Pattern.compile("data-z=\"(\\d+)\" onclick=\"return z\\(this\\)\"><span class=\"[^\"]*\">"
                + Pattern.quote(san) + "</span>").matcher(page(a));
        for (int i = 0; i < n; i++) {
            m.find();
        }
        // The SAN is the failure message, so a missing move is named in the report.
        assertTrue(san, m.find());
        return m.group(1);
    }

    /**
     * Calls the bridge method the page's script would call on a tap, then lets the activity react.
     */
    private static void tap(MainActivity a, String token) throws Exception {
        ((MoveListBridge) shadowOf(webView(a)).getJavascriptInterface("AndroidMoveList")).jumpToSpecificMove(token);
        StartApp.run(300);
    }

    /**
     * A long press is used by the tests to jump to the last move (next) or back to the start
     * (previous).
     */
    private static void press(MainActivity a, int button, boolean longPress) throws Exception {
        if (longPress) {
            a.findViewById(button).performLongClick();
        } else {
            a.findViewById(button).performClick();
        }
        StartApp.run(200);
    }

    /** The board shows the position (FEN without the move counters) and the list selects the token. */
    private static void assertShows(MainActivity a, String fen, String token) {
        String shown = ((BoardView) a.findViewById(StringIds.boardView)).getFen();
        assertTrue(shown, shown.startsWith(fen + " "));
        // A null token means no move is selected, as at the starting position, where the activity
        // clears the page's selection.
        assertEquals(token == null ? "javascript:clearSelection()"
                : "javascript:selectElementWithTokenIdAndJump(\"" + token + "\")", shadowOf(webView(a)).getLastLoadedUrl());
    }

    @Test
    public void rendersMovesVariationsCommentsNagsAndEngineMarks() throws Exception {
        String page = page(open(null).get());
        // Strips the anchor attributes, so the expected HTML below doesn't depend on the token
        // numbers.
        String body = page.replaceAll("<a href=\"\" data-z=\"\\d+\" onclick=\"return z\\(this\\)\">", "<a>");

        assertTrue(page.contains("<script type=\"text/javascript\" src=\"movelist.js\"></script>"));
        assertTrue(body.contains("<span class=\"num\">1.</span><a><span class=\"mv main\">e4</span></a><a><span class=\"mv main\">e5</span></a>"));
        // NAG $1 is rendered as "!", and the comment follows the move in its own span.
        assertTrue(body.contains("<span class=\"mv main\">Nf3</span></a><span class=\"nag\">!</span><span class=\"com"));
        assertTrue(body.contains("\">A developing move.</span><div class=\"var\"><span class=\"par\">(</span><span class=\"num\">2.</span>"
                + "<a><span class=\"mv var\">f4</span></a><a><span class=\"mv var\">exf4</span></a>"
                + "<span class=\"var\"><span class=\"par\">(</span><span class=\"num\">2...</span><a><span class=\"mv var\">d5</span></a>"
                + "<span class=\"par\">)</span></span><span class=\"num\">3.</span><a><span class=\"mv var\">Nf3</span></a><span class=\"par\">)</span></div>"));
        // A move carrying an engine mark gets class "sc" plus a severity class instead of "mv
        // main". The ayc_blunder comment becomes a readable "Blunder (...)" label at the head of
        // its variation.
        assertTrue(body.contains("<span class=\"num\">2...</span><a><span class=\"sc blu\">Nc6</span></a><span class=\"nag\">??</span>"
                + "<div class=\"var\"><span class=\"par\">(</span><span class=\"med blu\">Blunder (sf: eval=0.10 best=1.50 d=18)</span>"));
        assertTrue(body.contains("<a><span class=\"sc ina\">Bb5</span></a><span class=\"nag\">?!</span>"
                + "<div class=\"var\"><span class=\"par\">(</span><span class=\"med ina\">Inaccuracy (sf: eval=0.20 best=0.60 d=16)</span>"));
        assertTrue(body.contains("<span class=\"num\">3...</span><a><span class=\"mv main\">a6</span></a><span class=\"res\">*</span>"));
    }

    /** Saves the activity as the system does before a restart, the page's script answering its call, and starts a new one. */
    private ActivityController<MainActivity> restart(ActivityController<MainActivity> c, String selected) throws Exception {
        Bundle saved = new Bundle();
        c.saveInstanceState(saved);
        // Saving the state makes the activity ask the page for its selection. The next line plays
        // the script's reply through the bridge.
        assertEquals("javascript:saveSelectedTokenId()", shadowOf(webView(c.get())).getLastLoadedUrl());
        ((MoveListBridge) shadowOf(webView(c.get())).getJavascriptInterface("AndroidMoveList")).saveSelectedTokenId(selected);
        c.pause().stop().destroy();
        ActivityController<MainActivity> again = open(saved);
        WebView view = webView(again.get());
        // The shadow WebView never loads a page, so the page-finished callback is fired by hand.
        // assertShows then expects the saved token to be selected again.
        shadowOf(view).getWebViewClient().onPageFinished(view, "file:///android_asset/");
        StartApp.run(300);
        return again;
    }

    @Test
    public void tappedMoveSelectedAndKeptOverARestart() throws Exception {
        // A main-line move: the board counts moves along the main line
        ActivityController<MainActivity> c = open(null);
        String nc6 = token(c.get(), "Nc6", 0);
        tap(c.get(), nc6);
        assertTrue(((BoardView) c.get().findViewById(StringIds.boardView)).getFen().startsWith(AFTER_NC6 + " "));
        c = restart(c, nc6);
        assertShows(c.get(), AFTER_NC6, nc6);

        // A move in a variation nested in a variation: the board holds the selected move
        String d5 = token(c.get(), "d5", 0);
        tap(c.get(), d5);
        assertTrue(((BoardView) c.get().findViewById(StringIds.boardView)).getFen().startsWith(AFTER_F4_D5 + " "));
        c = restart(c, d5);
        assertShows(c.get(), AFTER_F4_D5, d5);
    }

    @Test
    public void buttonsStepThroughTheMainLineAndVariations() throws Exception {
        MainActivity a = open(null).get();
        // Three steps from the start, e4, e5 and Nf3, reach the position after 2.Nf3.
        for (int i = 0; i < 3; i++) {
            press(a, Ids.buttonNextMove, false);
        }
        assertShows(a, AFTER_NF3, token(a, "Nf3", 0));
        press(a, Ids.buttonPreviousMove, false);
        assertShows(a, AFTER_E5, token(a, "e5", 0));
        press(a, Ids.buttonNextMove, true);
        assertShows(a, AFTER_A6, token(a, "a6", 0));
        press(a, Ids.buttonPreviousMove, true);
        assertShows(a, START, null);

        // Into a variation by its move, along it past the nested one, and out to the main line
        tap(a, token(a, "exf4", 0));
        press(a, Ids.buttonNextMove, false);
        assertShows(a, AFTER_F4_EXF4_NF3, token(a, "Nf3", 1));
        press(a, Ids.buttonNextMove, false);
        assertShows(a, AFTER_NC6, token(a, "Nc6", 0));
        press(a, Ids.buttonPreviousMove, false);
        assertShows(a, AFTER_NF3, token(a, "Nf3", 0));
    }

    @Test
    public void pastTheEndFromAVariationStartsOverAsOnTheMainLine() throws Exception {
        MainActivity a = open(null).get();
        // From the variation's 3.Nf3, three steps go Nc6, Bb5, a6, reaching the end of the main
        // line.
        tap(a, token(a, "Nf3", 1));
        for (int i = 0; i < 3; i++) {
            press(a, Ids.buttonNextMove, false);
        }
        assertShows(a, AFTER_A6, token(a, "a6", 0));
        // One step past the end keeps the board at a6 but clears the selection; the step after
        // that starts over at 1.e4.
        press(a, Ids.buttonNextMove, false);
        assertShows(a, AFTER_A6, null);
        press(a, Ids.buttonNextMove, false);
        assertShows(a, "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3", token(a, "e4", 0));

        // the same with the last move's frame already cleared: the line ends, then starts over
        tap(a, token(a, "Nf3", 1));
        for (int i = 0; i < 3; i++) {
            press(a, Ids.buttonNextMove, false);
        }
        ((BoardView) a.findViewById(StringIds.boardView)).setHighlightedSquares(-1, -1);
        press(a, Ids.buttonNextMove, false);
        press(a, Ids.buttonNextMove, false);
        assertShows(a, "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3", token(a, "e4", 0));
    }
}

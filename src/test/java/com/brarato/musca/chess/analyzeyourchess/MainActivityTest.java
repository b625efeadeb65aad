/*
 * Exercises MainActivity's jobs one test at a time: what each start intent loads, the messages for
 * bad files, pasting, game navigation, autoplay, remembered board settings, the ad path and
 * recreation. Each start builds a fresh activity and runs StartApp for a second. Because what a
 * start shows can appear later, most checks poll through await, which keeps running StartApp in
 * steps of 100 until a condition holds. Moves are read from the HTML last loaded into the
 * move-list WebView, messages from every snackbar text in the window, and board state straight
 * from BoardView.
 */
package com.brarato.musca.chess.analyzeyourchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.chess.view.BoardView;
import app.resources2.Ids;
import app.resources2.StringIds;
import launch.StartApp;

/** The main screen's jobs, each through MainActivity as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Three short games with different first moves, so the move text alone tells which game is
     * shown.
     */
    private static final String GAMES = "[Event \"A\"]\n[White \"Alpha\"]\n[Black \"Beta\"]\n[Result \"*\"]\n\n1. e4 e5 2. Nf3 *\n\n"
            + "[Event \"B\"]\n[White \"Gamma\"]\n[Black \"Delta\"]\n[Result \"*\"]\n\n1. d4 d5 2. c4 *\n\n"
            + "[Event \"C\"]\n[White \"Eps\"]\n[Black \"Zeta\"]\n[Result \"*\"]\n\n1. c4 e5 2. g3 *\n";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void pause() {
        // Paused before every test, so frame callbacks run only when a test lets time pass.
        ShadowChoreographer.setPaused(true);
    }

    private ActivityController<MainActivity> start(Intent intent) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // A second of StartApp.run follows setup, so work the start kicks off can run before the
        // caller looks at the screen.
        StartApp.run(1000);
        return controller;
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private File write(String name, String text) throws Exception {
        File file = new File(context.getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Polls up to 50 times with 100 between checks, about 5000 in all; the final check after the
     * loop decides, so a condition that turns true on the last step still passes.
     */
    private static boolean await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            StartApp.run(100);
        }
        return condition.getAsBoolean();
    }

    private static String moveList(MainActivity activity) {
        WebView webView = find(activity.getWindow().getDecorView(), WebView.class);
        if (webView == null || shadowOf(webView).getLastLoadDataWithBaseURL() == null) {
            return "";
        }
        // The head with its styles goes first, then every tag becomes a space and each whitespace
        // run shrinks to one space, so a text like "1. e4 e5" matches across markup.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data.replaceAll("(?s)<head>.*?</head>", "")
                .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * Depth-first search that returns the first view of the type, the root included, or null when
     * none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void snackbars(View view, List<String> out) {
        // Collects every snackbar text in the tree, so a message is found even while other
        // snackbars are still up.
        if (view.getId() == com.google.android.material.R.id.snackbar_text && view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                snackbars(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static boolean showsMessage(MainActivity activity, String message) throws Exception {
        return await(() -> {
            List<String> texts = new ArrayList<>();
            snackbars(activity.getWindow().getDecorView(), texts);
            return texts.contains(message);
        });
    }

    private static boolean showsMoves(MainActivity activity, String moves) throws Exception {
        return await(() -> moveList(activity).contains(moves));
    }

    private static BoardView board(MainActivity activity) {
        return activity.findViewById(StringIds.boardView);
    }

    @Test
    public void startsAsFromTheLauncherWithTheFirstSampleGame() throws Exception {
        MainActivity activity = start(launcher()).get();
        assertFalse(activity.isFinishing());
        assertEquals(context.getString(app.resources2.StringIds.default_title), activity.getTitle().toString());
        assertNotNull(board(activity));
        // With nothing opened yet, the launcher start shows the sample's first game, whose moves
        // go on to d6 after Nf3.
        assertTrue(showsMoves(activity, "1. e4 e5 2. Nf3 d6"));
        assertTrue(activity.findViewById(StringIds.enginePane).isShown());
        // consent is not required here: no consent dialog stands in the way
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !dialog.isShowing());

        // where GDPR applies and nothing was consented, the consent dialog comes up
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("IABTCF_gdprApplies", 1).commit();
        ActivityController<MainActivity> consent = start(launcher());
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        assertEquals(context.getString(app.resources2.Strings.consentDialogTitle),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // one dialog a start, and none added by a resume
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        consent.pause().resume();
        StartApp.run(500);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }

    @Test
    public void viewIntentOpensTheFileAndTheLauncherThenTheLastGame() throws Exception {
        File file = write("games.pgn", GAMES);
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).get();
        assertTrue(showsMoves(activity, "1. e4 e5 2. Nf3"));
        activity.onOptionsItemSelected(new RoboMenuItem(Ids.menu_next_game));
        assertTrue(showsMoves(activity, "1. d4 d5 2. c4"));

        // A content Uri has no file behind it; the shadow resolver hands out the registered stream
        // when the activity opens it.
        Uri uri = Uri.parse("content://some.provider/docs/42");
        shadowOf(context.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(GAMES.replace("1. c4 e5", "1. b3 e5").getBytes(StandardCharsets.UTF_8)));
        activity = start(new Intent(Intent.ACTION_VIEW, uri)).get();
        assertTrue(showsMoves(activity, "1. e4 e5 2. Nf3"));

        // the launcher opens the last game shown
        activity = start(launcher()).get();
        assertTrue(showsMoves(activity, "1. e4 e5 2. Nf3"));
        // The sample's first game has d6 after Nf3, so its absence shows that the launcher
        // reopened the last shown game and not the sample.
        assertFalse(moveList(activity).contains("d6"));
    }

    @Test
    public void viewIntentMessagesForLargeEmptyAndMovelessFiles() throws Exception {
        File large = new File(context.getFilesDir(), "large.pgn");
        try (RandomAccessFile raf = new RandomAccessFile(large, "rw")) {
            // One byte over 10,000,000; the expected message names the limit as "10 MB".
            raf.setLength(10_000_001L);
        }
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(large))).get();
        assertTrue(showsMessage(activity, context.getString(app.resources2.StyleIds.fileLoadError,
                context.getString(app.resources2.StyleIds.fileTooLarge, "10 MB"))));

        // A file holding only a newline has no games at all.
        activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(write("empty.pgn", "\n")))).get();
        assertTrue(showsMessage(activity, context.getString(app.resources2.StyleIds.noGamesFound)));

        activity = start(new Intent(Intent.ACTION_VIEW,
                Uri.fromFile(write("nomoves.pgn", "[Event \"A\"]\n[White \"X\"]\n[Black \"Y\"]\n[Result \"*\"]\n\n*\n")))).get();
        assertTrue(showsMessage(activity, context.getString(app.resources2.Strings.errorWithMessage, "First game contains no moves")));
    }

    @Test
    public void sharedTextPasteAndNewGameOpenPgnAndFen() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "[White \"Sent\"]\n\n1. f4 e5 2. fxe5 *");
        MainActivity activity = start(send).get();
        assertTrue(showsMoves(activity, "1. f4 e5 2. fxe5"));

        String fen = "4k3/8/8/8/8/8/4P3/4K3 w - - 0 1";
        activity = start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, fen)).get();
        // activity is assigned more than once, so the lambdas cannot capture it; they capture this
        // copy instead.
        MainActivity sent = activity;
        // Only the piece-placement field of the board's FEN, the part before the first space, is
        // compared.
        assertTrue(await(() -> fen.startsWith(board(sent).getFen().split(" ")[0])));

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("pgn", "1. g4 d5 2. Bg2 *"));
        activity.onOptionsItemSelected(new RoboMenuItem(Ids.menu_paste_game));
        assertTrue(showsMoves(activity, "1. g4 d5 2. Bg2"));

        // paste passes no premium flag: a FEN gets the go-pro message
        clipboard.setPrimaryClip(ClipData.newPlainText("fen", fen));
        activity.onOptionsItemSelected(new RoboMenuItem(Ids.menu_paste_game));
        assertTrue(showsMessage(activity, context.getString(app.resources2.R.string.note_view_multipv_lines)));

        activity.onOptionsItemSelected(new RoboMenuItem(Ids.menu_new_game));
        // Both the start position and a move list without the pasted game's g4 must hold before
        // the wait ends.
        assertTrue(await(() -> board(sent).getFen().startsWith("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w")
                && !moveList(sent).contains("g4")));
    }

    @Test
    public void nextAndPreviousGameStopAtTheEnds() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(write("games.pgn", GAMES)))).get();
        assertTrue(showsMoves(activity, "1. e4 e5 2. Nf3"));
        activity.onOptionsItemSelected(new RoboMenuItem(Ids.menu_previous_game));
        // At the first game a previous-game request gives a message instead of moving.
        assertTrue(showsMessage(activity, context.getString(app.resources2.Strings.no_previous_game)));
        activity.onOptionsItemSelected(new RoboMenuItem(Ids.menu_next_game));
        assertTrue(showsMoves(activity, "1. d4 d5 2. c4"));
        activity.onOptionsItemSelected(new RoboMenuItem(Ids.menu_next_game));
        assertTrue(showsMoves(activity, "1. c4 e5 2. g3"));
        activity.onOptionsItemSelected(new RoboMenuItem(Ids.menu_next_game));
        // Past the third game the request gives the end message and the shown game stays, so the
        // following previous-game request lands on the second game.
        assertTrue(showsMessage(activity, context.getString(app.resources2.Strings.no_next_game)));
        activity.onOptionsItemSelected(new RoboMenuItem(Ids.menu_previous_game));
        assertTrue(showsMoves(activity, "1. d4 d5 2. c4"));
    }

    @Test
    public void autoplayStepsAtThePreferencesDelayAndStops() throws Exception {
        // Stored before the start, so the activity reads this delay when it opens.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pref_autoplay_seconds", 0).commit();
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(write("games.pgn", GAMES)))).get();
        assertTrue(showsMoves(activity, "1. e4 e5 2. Nf3"));
        BoardView board = board(activity);
        int before = board.getMoveCounter();
        activity.findViewById(Ids.buttonAutoplay).performClick();
        StartApp.run(1500);
        int afterOne = board.getMoveCounter();
        // After the first 1500 exactly one ply has been played.
        assertEquals(before + 1, afterOne);
        // This brings the total to 4500, by which point the three plies of game A, e4, e5 and Nf3,
        // are expected to be played.
        StartApp.run(3000);
        // three plies, then it stops at the last move
        assertEquals(before + 3, board.getMoveCounter());
        StartApp.run(1500);
        assertEquals(before + 3, board.getMoveCounter());
    }

    @Test
    public void flipCoordinatesAndEnginePaneAreRemembered() throws Exception {
        MainActivity activity = start(launcher()).get();
        // The starting flip state is captured, not assumed, so the check below only needs it to
        // have changed.
        boolean flipped = board(activity).getBoardFlippedState();
        activity.onOptionsItemSelected(new RoboMenuItem(Ids.menu_flip_board));
        activity.onOptionsItemSelected(new RoboMenuItem(Ids.menu_toggle_coordinates));
        activity.onOptionsItemSelected(new RoboMenuItem(Ids.menu_toggle_engine_view));
        MainActivity first = activity;
        assertTrue(await(() -> board(first).getBoardFlippedState() != flipped && !board(first).isCoordinatesShown()));
        assertFalse(activity.findViewById(StringIds.enginePane).isShown());

        activity = start(launcher()).get();
        // A fresh launcher start still shows the flip and the hidden coordinates, so both were
        // stored and not only set on the first activity's board.
        assertNotEquals(flipped, board(activity).getBoardFlippedState());
        assertFalse(board(activity).isCoordinatesShown());
        // the hidden pane is remembered: the board draws no engine arrow, the menu offers to show it
        assertFalse(board(activity).getBoardBackendModel().enginePaneVisible);
        RoboMenu menu = new RoboMenu(activity);
        // Both menu callbacks run by hand, as the framework would call them, before the item's
        // title is read.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertEquals(context.getString(app.resources2.Strings.show_engine_view),
                menu.findItem(Ids.menu_toggle_engine_view).getTitle().toString());
        // and the pane is not shown, so one tap of the menu item shows it
        assertFalse(activity.findViewById(StringIds.enginePane).isShown());
        activity.onOptionsItemSelected(new RoboMenuItem(Ids.menu_toggle_engine_view));
        assertTrue(activity.findViewById(StringIds.enginePane).isShown());
    }

    @Test
    public void showAdWithNoAdTakesTheNoAdPath() throws Exception {
        MainActivity activity = start(launcher()).get();
        // No ad is available in this test, so the request ends in the generic error message.
        activity.onOptionsItemSelected(new RoboMenuItem(Ids.menu_show_ad));
        assertTrue(showsMessage(activity, context.getString(app.resources2.Strings.generic_error)));
    }

    @Test
    public void stateSurvivesRecreation() throws Exception {
        ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(write("games.pgn", GAMES))));
        assertTrue(showsMoves(controller.get(), "1. e4 e5 2. Nf3"));
        controller.get().onOptionsItemSelected(new RoboMenuItem(Ids.menu_next_game));
        assertTrue(showsMoves(controller.get(), "1. d4 d5 2. c4"));
        controller.get().findViewById(Ids.buttonNextMove).performClick();
        StartApp.run(500);
        String fen = board(controller.get()).getFen();
        int moveCounter = board(controller.get()).getMoveCounter();
        // Guards that the counter has moved off 1, so finding the same value after recreation
        // means the step was carried over.
        assertNotEquals(1, moveCounter);
        // what the framework does on a configuration change
        Bundle state = new Bundle();
        // The bundle is filled before destroy and then passed to setup, so the new activity's
        // creation receives it as its saved state.
        controller.saveInstanceState(state).pause().stop().destroy();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, controller.getIntent()).setup(state).get();
        StartApp.run(1000);
        assertTrue(showsMoves(activity, "1. d4 d5 2. c4"));
        // The counter and the FEN both match, so the position reached with the next-move button
        // was restored, not only the game.
        assertEquals(moveCounter, board(activity).getMoveCounter());
        assertEquals(fen, board(activity).getFen());
    }
}

/*
 * Robolectric tests that start MainActivity from the launcher and run real UCI engine jobs through
 * it, using the stockfish binary at /usr/games/stockfish. A test waits until AnalysisManager holds
 * a UciEngine, then drives the Analyze and move buttons, or posts info lines itself, and reads the
 * text views that show the engine lines and summary. Frames are paused before each test, and
 * waiting goes through await, which advances time in 100 ms steps through StartApp.run. After each
 * test the activity is destroyed first and the engine process is shut down second.
 */
package com.brarato.musca.chess.analyzeyourchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import analysis.AnalysisManager;
import analysis.variation.EngineLifecycle;
import analysis.variation.UciEngine;
import analysis.variation.VariationAccumulator;
import app.chess.view.BoardView;
import chess.Position;
import app.resources2.Ids;
import app.resources2.StringIds;
import app.storage.GameFileStore;
import engine.options.EngineOption;
import engines.EngineConfig;
import enginestore.EngineLocator;
import launch.StartApp;

/** The engine jobs through MainActivity as the app starts: Debian's stockfish stands in for the bundled engine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineAnalysisTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @Before
    public void pauseFrames() {
        // Runs before start() builds the activity, so no frame runs except through the tests' own
        // waits.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void stopEngine() {
        // an activity left running would still hear the next test's events
        controller.pause().stop().destroy();
        // Shutdown follows destroy, so no activity is left to react while the engine goes away.
        EngineLifecycle.shutdown();
    }

    @Test
    public void selectedEngineStartsWithItsNameOptionsAndTheAppsOptionsSent() throws Exception {
        StartApp.installEngine();
        // the installer's part with a recorder in front: what the app sends reaches stockfish through tee
        File log = new File(context.getFilesDir(), "uci.log");
        // Overwrites the file that StartApp.installEngine placed in nativeLibraryDir, so it has to
        // run after that call.
        File engine = new File(context.getApplicationInfo().nativeLibraryDir, EngineLifecycle.getLibraryName());
        // The script appends its stdin to uci.log and pipes the same bytes on to stockfish, so the
        // log holds every command the app sent.
        Files.write(engine.toPath(), ("#!/bin/sh\ntee -a " + log + " | /usr/games/stockfish\n").getBytes(StandardCharsets.UTF_8));

        MainActivity activity = start();
        UciEngine uci = awaitEngine();

        assertTrue(uci.getEngineInfo().getName(), uci.getEngineInfo().getName().startsWith("Stockfish"));
        List<EngineOption> options = uci.getEngineInfo().getOptions();
        // Hash, Threads and MultiPV must all be among the options parsed from the engine's reply
        // to "uci".
        assertTrue(options.stream().anyMatch(EngineOption::isHash) && options.stream().anyMatch(EngineOption::isThreads)
                && options.stream().anyMatch(EngineOption::isMultiPv));
        String sent = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // "uci" must be the first command; the option values 4, 1 and 3 and analyse mode must
        // follow somewhere after it.
        assertTrue(sent, sent.startsWith("uci\n"));
        assertTrue(sent, sent.contains("setoption name Hash value 4\n"));
        assertTrue(sent, sent.contains("setoption name Threads value 1\n"));
        assertTrue(sent, sent.contains("setoption name MultiPV value 3\n"));
        assertTrue(sent, sent.contains("setoption name UCI_AnalyseMode value true\n"));
        StartApp.run(500);
        // After a short wait, the game header shows the engine's name.
        assertEquals(uci.getEngineInfo().getName(), text(activity, Ids.gameHeaderText));
    }

    @Test
    public void positionIsAnalysedInSeveralSanLinesAndTheAnalyzeButtonStopsTheSearch() throws Exception {
        StartApp.installEngine();
        // four lines: the setting stores one less
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pref_multi_pv", 3).commit();
        MainActivity activity = start();
        UciEngine uci = awaitEngine();
        StartApp.run(1000);
        assertFalse(uci.searching);

        activity.findViewById(Ids.buttonAnalyze).performClick();
        await(() -> visible(activity, Ids.pv_line_4) && text(activity, Ids.engine_summary).contains("d="), 10000);
        assertEquals(View.GONE, activity.findViewById(Ids.pv_line_5).getVisibility());
        // A SAN move: an optional piece letter, optional file or rank, optional capture, the
        // destination and an optional promotion; or castling; then an optional check or mate sign.
        String san = "([KQRBN]?[a-h]?[1-8]?x?[a-h][1-8](=[QRBN])?|O-O(-O)?)[+#]?";
        for (int id : new int[] {Ids.pv_line_1, Ids.pv_line_2, Ids.pv_line_3, Ids.pv_line_4}) {
            String line = text(activity, id);
            // A score in pawns with two decimals, such as "(0.31)" or "(-1.05)", or a mate count
            // such as "(M3)", followed by one or more moves, each after a space.
            assertTrue(line, line.matches("\\((-?\\d+\\.\\d\\d|-?M\\d+)\\)( " + san + ")+"));
        }
        // The summary must end with " d=" and a depth of 1 or more, spaces, and mm:ss.
        assertTrue(text(activity, Ids.engine_summary), text(activity, Ids.engine_summary).matches(".* d=[1-9]\\d* +\\d\\d:\\d\\d"));
        assertTrue(uci.searching);

        // A second click stops the search. The summary is read 300 ms later and must be the same
        // 1500 ms after that, so no line keeps updating it.
        activity.findViewById(Ids.buttonAnalyze).performClick();
        await(() -> !uci.searching, 5000);
        StartApp.run(300);
        String summary = text(activity, Ids.engine_summary);
        StartApp.run(1500);
        assertEquals(summary, text(activity, Ids.engine_summary));
        // back on the screen (from settings, say), the stopped analysis stays stopped
        controller.pause().resume();
        StartApp.run(2000);
        assertFalse(uci.searching);
        // and the button starts it again
        activity.findViewById(Ids.buttonAnalyze).performClick();
        await(() -> uci.searching, 5000);
    }

    @Test
    public void quickMoveChangesDuringASearchEachGetLinesForTheNewPosition() throws Exception {
        StartApp.installEngine();
        MainActivity activity = start();
        UciEngine uci = awaitEngine();
        BoardView board = activity.findViewById(StringIds.boardView);
        StartApp.run(500);
        activity.findViewById(Ids.buttonAnalyze).performClick();
        // The board's FEN and its analysis FEN agree once the search is on the shown position.
        await(() -> uci.searching && board.getFen().equals(board.getAnalysisFen()), 10000);
        // a stopped search's bestmove, read by the next search, used to end that search at once
        for (int i = 0; i < 16; i++) {
            // i % 4 == 3 picks Previous, so every four steps are three Next and one Previous. Over
            // 16 steps that is 12 forward and 4 back, a net eight plies.
            activity.findViewById(i % 4 == 3 ? Ids.buttonPreviousMove : Ids.buttonNextMove).performClick();
            StartApp.run(200);
            // Each step must bring the analysis back to the shown position within 5 s, with the
            // search still running.
            await(() -> board.getFen().equals(board.getAnalysisFen()), 5000);
            assertTrue(uci.searching);
        }
    }

    @Test
    public void bundledEngineOutlastsTheFirstVisitToTheEnginesScreenAfterAFreshInstall() throws Exception {
        StartApp.installEngine();
        MainActivity activity = start();
        awaitEngine();
        activity.onOptionsItemSelected(new RoboMenuItem(Ids.menu_engine_management));
        // The Engines screen is built from the intent MainActivity started, because Robolectric
        // does not launch it by itself.
        ActivityController<EngineManagementActivity> engines = Robolectric.buildActivity(EngineManagementActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        StartApp.run(300);
        // Accepts the dialog that the Engines screen shows on its first visit.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        engines.pause().stop().destroy();

        // Brings MainActivity back through stop and restart, as returning from the Engines screen
        // does.
        controller.pause().stop().restart().start().resume();
        StartApp.run(500);
        activity.findViewById(Ids.buttonAnalyze).performClick();
        await(() -> visible(activity, Ids.pv_line_1), 10000);
        // The engine in use must still be the bundled one at EngineLifecycle's path.
        assertEquals(EngineLifecycle.getEnginePath(), AnalysisManager.getInstance().getEngine().getEngineInfo().getPath());
    }

    @Test
    public void engineWhoseFileIsMissingLeavesNoEngineAndTheAnalyzeButtonSaysSo() throws Exception {
        // A selected engine whose file under files/engines does not exist.
        store(new EngineConfig(new File(context.getFilesDir(), "engines/gone").getPath(), true, "Gone"));
        MainActivity activity = start();
        StartApp.run(1500);

        activity.findViewById(Ids.buttonAnalyze).performClick();
        StartApp.run(200);
        // No engine is loaded, and the Analyze button shows the no-engine message in a snackbar.
        assertNull(AnalysisManager.getInstance().getEngine());
        assertEquals(activity.getString(StringIds.no_engine_selected),
                text(activity, com.google.android.material.R.id.snackbar_text));
    }

    @Test
    public void engineAddedWithAnAbsolutePathStartsAndAnalyses() throws Exception {
        store(new EngineConfig("/usr/games/stockfish", true, "Stockfish"));
        MainActivity activity = start();
        UciEngine uci = awaitEngine();
        assertEquals("/usr/games/stockfish", uci.getEngineInfo().getPath());
        assertTrue(uci.getEngineInfo().getName(), uci.getEngineInfo().getName().startsWith("Stockfish"));

        activity.findViewById(Ids.buttonAnalyze).performClick();
        await(() -> visible(activity, Ids.pv_line_1), 10000);
    }

    @Test
    public void linesShowInShortAndLongNotationOnlyWhenTheirFirstMoveIsLegalAndTheSummaryShowsDepthAndTime() throws Exception {
        StartApp.installEngine();
        MainActivity activity = start();
        awaitEngine();
        String fen = "r1bqk1nr/pppp1ppp/2n5/2b1p3/2B1P3/5N2/PPPP1PPP/RNBQK2R w KQkq - 4 4";
        String[] info = {
                "info depth 12 seldepth 15 multipv 1 score cp 31 nodes 90000 nps 1384 time 65000 pv e1g1 g8f6",
                "info depth 11 seldepth 14 multipv 2 score cp 20 nodes 90000 nps 1400 time 64000 pv f3e5 c6e5",
                "info depth 11 seldepth 14 multipv 3 score cp 10 nodes 90000 nps 1400 time 64000 pv e2e5 d7d6"};

        analyse(activity, fen, info);
        // cp 31 becomes 0.31, e1g1 becomes O-O, and depth 12 with 65000 ms becomes "d=12  01:05".
        assertEquals("(0.31) O-O Nf6", text(activity, Ids.pv_line_1));
        assertEquals("(0.20) Nxe5 Nxe5", text(activity, Ids.pv_line_2));
        assertEquals(View.GONE, activity.findViewById(Ids.pv_line_3).getVisibility());
        assertTrue(text(activity, Ids.engine_summary), text(activity, Ids.engine_summary).endsWith("d=12  01:05"));

        // With long notation, piece moves show the from-square and a '-' or 'x', while castling
        // stays O-O.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_short_algebraic_notation", false).commit();
        analyse(activity, fen, info);
        assertEquals("(0.31) O-O Ng8-f6", text(activity, Ids.pv_line_1));
        assertEquals("(0.20) Nf3xe5 Nc6xe5", text(activity, Ids.pv_line_2));
        assertEquals(View.GONE, activity.findViewById(Ids.pv_line_3).getVisibility());
    }

    /** The engine's info lines for a position as UciEngine hands them over while it searches. */
    private static void analyse(MainActivity activity, String fen, String[] info) throws Exception {
        // The accumulator is built for the side to move in the FEN, takes the FEN as its id, and
        // keeps as many lines as there are info lines.
        VariationAccumulator lines = new VariationAccumulator(new Position(fen).getSideToMove());
        lines.setId(fen);
        lines.setMaxVariations(info.length);
        for (String line : info) {
            // Each line is posted as the engine's search would post it; the one-second wait lets
            // the screen update.
            activity.postAnalysisUpdate(line, lines);
        }
        StartApp.run(1000);
    }

    private void store(EngineConfig... engines) {
        // Writes the list through EngineLocator, in the order given.
        new EngineLocator().writeEngines(context, Arrays.asList(engines), false, new GameFileStore());
    }

    private static boolean visible(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        // Shown and holding text; the view must be a TextView, or the cast fails.
        return view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0;
    }

    private MainActivity start() {
        // A plain launcher start with no game file in the intent; controller is kept so that
        // @After can destroy the activity.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        return controller.get();
    }

    private UciEngine awaitEngine() throws Exception {
        // The engine appears only after it has started, so this waits up to 10 s; await fails the
        // test rather than return null.
        await(() -> AnalysisManager.getInstance().getEngine() != null, 10000);
        return AnalysisManager.getInstance().getEngine();
    }

    /**
     * Checks the condition before each 100 ms step and stops once it holds or once the steps add
     * up to millis. For 10000 that is at most 100 steps, and the final check fails with "timed
     * out".
     */
    private static void await(BooleanSupplier condition, long millis) throws Exception {
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 100) {
            StartApp.run(100);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

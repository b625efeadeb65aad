/*
 * Drives a whole background analysis through the main screen with the real engine, advancing the
 * app's clock by StartApp.run in bounded polling loops rather than fixed waits. Each test starts
 * with a fresh bus and an installed engine, writes the game to a file, opens MainActivity on it,
 * and waits until AnalysisManager has a current update. startAnalysis performs the platform's side
 * of a start: it registers the service's binder before the OK click binds, waits for the
 * started-service intent, then creates and starts the service and lists it as running. closeApp
 * destroys the service only if a test started one, tears down the activity and replaces the bus
 * again.
 */
package com.brarato.musca.chess.analyzeyourchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toolbar;

import com.brarato.musca.chess.backgroundanalysis.model.report.BackgroundAnalysisFullReport;
import com.brarato.musca.chess.backgroundanalysis.model.report.BackgroundAnalysisReportStatistics;
import com.brarato.musca.chess.backgroundanalysis.services.BackgroundAnalysisService;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import analysis.AnalysisManager;
import app.resources2.Ids;
import app.resources2.R;
import app.resources2.Strings;
import json.ReportJsonWriter;
import launch.StartApp;

/**
 * Background analysis of a whole game through MainActivity and BackgroundAnalysisService, with the
 * bundled engine: the options dialog, the run with its notification, the report, the annotated
 * game, the user's stop and the feature gate.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundAnalysisTest {

    // Scholar's mate: 3...Nf6 allows mate in one.
    private static final String PGN = "[Event \"t\"]\n[White \"A\"]\n[Black \"B\"]\n[Result \"1-0\"]\n\n"
            + "1. e4 e5 2. Qh5 Nc6 3. Bc4 Nf6 4. Qxf7# 1-0\n";

    /**
     * The Robolectric application whose shadow records started and bound services and whose files
     * directory holds the game and the reports.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Null until startAnalysis builds it; closeApp checks this before destroying.
     */
    private ServiceController<BackgroundAnalysisService> service;

    @Before
    public void startApp() throws Exception {
        StartApp.newBus();
        StartApp.installEngine();
        // With the choreographer paused, frame callbacks wait on the main looper's clock, so
        // drawing advances only as StartApp.run moves time.
        ShadowChoreographer.setPaused(true);
        open(PGN);
    }

    /** Starts the main screen on a file holding the game, and waits for its engine. */
    private void open(String game) throws Exception {
        // The same file name is overwritten by each open, so a reopened screen sees only the new
        // game.
        File pgn = new File(app.getFilesDir(), "mate.pgn");
        Files.write(pgn.toPath(), game.getBytes(StandardCharsets.UTF_8));
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(pgn))).setup();
        activity = controller.get();
        // Waits up to 50 rounds of StartApp.run(100) for the engine's first update and carries on
        // if none arrives, leaving later assertions to fail.
        for (int i = 0; i < 50 && AnalysisManager.getInstance().getCurrentUpdate() == null; i++) {
            StartApp.run(100);
        }
    }

    @After
    public void closeApp() throws Exception {
        if (service != null) {
            service.destroy();
        }
        controller.pause().stop().destroy();
        StartApp.newBus();
    }

    @Test
    public void theDialogRefusesAValueOutOfRangeAndAMaximumBelowTheMinimum() throws Exception {
        AlertDialog dialog = openDialog();
        EditText timeMin = dialog.findViewById(Ids.timeMinInput);
        // 999 is just under the time field's minimum of 1000; the error text is built from the
        // field's label.
        timeMin.setText("999");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(Strings.labelTimeMin) + " must be at least 1000", timeMin.getError().toString());

        ((RadioButton) dialog.findViewById(Ids.radioDepthMode)).performClick();
        EditText depthMax = dialog.findViewById(Ids.depthMaxInput);
        ((EditText) dialog.findViewById(Ids.depthMinInput)).setText("14");
        // A maximum of 12 below a minimum of 14 must be refused, with an error on the maximum
        // field.
        depthMax.setText("12");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.run(300);
        assertEquals(activity.getString(Strings.labelDepthMax) + " must not be less than "
                + activity.getString(Strings.labelDepthMin), depthMax.getError().toString());
        // A refused entry keeps the dialog open and starts no service.
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void theServiceAnalysesEachMoveAndTheReportCountsEachSidesMoves() throws Exception {
        // The depth range is 10 to 11; the same range serves the runs whose report and game are
        // read.
        Notification progress = startAnalysis("10", "11");
        Dialog report = awaitReport();
        assertNotNull("progress notification", progress);

        BackgroundAnalysisReportStatistics saved;
        // The run writes its full report as JSON to the files directory; create() yields the
        // object whose fromJson reads it back.
        try (FileReader in = new FileReader(new File(app.getFilesDir(), "latest_background_analysis_report.json"))) {
            saved = new ReportJsonWriter().create().fromJson(in, BackgroundAnalysisFullReport.class).getStatistics();
        }
        // Each side's four categories must add up to its moves: White played 4 (e4, Qh5, Bc4,
        // Qxf7#) and Black 3 (e5, Nc6, Nf6).
        int white = count(report, R.id.stat_top_white) + count(report, R.id.stat_good_white)
                + count(report, R.id.stat_inaccuracies_white) + count(report, R.id.stat_blunders_white);
        int black = count(report, R.id.stat_top_black) + count(report, R.id.stat_good_black)
                + count(report, R.id.stat_inaccuracies_black) + count(report, R.id.stat_blunders_black);
        assertEquals(4, white);
        assertEquals(3, black);
        // Black's one blunder is 3...Nf6, and the dialog's figures must match the saved file.
        assertEquals(1, count(report, R.id.stat_blunders_black));
        assertEquals(saved.getBlundersBlack(), count(report, R.id.stat_blunders_black));
        assertEquals(saved.getTopMovesWhite(), count(report, R.id.stat_top_white));
        // Once the report is shown, the service stops itself and the loading overlay is hidden.
        StartApp.run(1000);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_layout).getVisibility());
    }

    @Test
    public void aMoveThatPutsOffTheMateBySevenMovesOrMoreIsABlunder() throws Exception {
        // Qh3 mates at once; 1. Qh7+ gives the queen away, and the rook's mate takes a dozen moves.
        controller.pause().stop().destroy();
        open("[Event \"t\"]\n[Result \"*\"]\n[SetUp \"1\"]\n[FEN \"7k/8/8/8/8/3Q4/8/K5R1 w - - 0 1\"]\n\n1. Qh7+ Kxh7 *\n");
        // Minimum and maximum are equal, so every move is searched to depth 16.
        startAnalysis("16", "16");
        Dialog report = awaitReport();
        // Qh7+ counts as a blunder and not as an inaccuracy.
        assertEquals(1, count(report, R.id.stat_blunders_white));
        assertEquals(0, count(report, R.id.stat_inaccuracies_white));
    }

    @Test
    public void aFinishedRunLetsTheCpuSleepWhileItWaitsForTheScreen() throws Exception {
        startAnalysis("10", "11");
        // Pausing and stopping the activity leaves the service to finish with no screen in front.
        controller.pause().stop();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        String complete = app.getString(Strings.complete_title);
        // Polls up to 300 rounds until the notification's text reads the complete title; text
        // returns null while no notification exists.
        for (int i = 0; i < 300 && !complete.equals(text(shadowOf(notifications).getNotification(27))); i++) {
            StartApp.run(100);
        }
        StartApp.run(500);
        assertEquals(complete, text(shadowOf(notifications).getNotification(27)));
        // After completion the wake lock is released, yet the service has not stopped itself and
        // keeps waiting for the screen.
        assertFalse(wakeLock.isHeld());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // Only once the screen is back and the user stops from the overlay does the service stop
        // itself.
        controller.start().resume();
        stopFromTheOverlay();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private static String text(Notification notification) {
        // A missing notification gives null; a notification without text gives the string "null"
        // from String.valueOf.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void afterTheReportTheGameShowsTheEnginesLineAtTheBlunder() throws Exception {
        startAnalysis("10", "11");
        awaitReport().dismiss();
        String page = "";
        // The WebView is looked up again each round and its last loaded page re-read, until the
        // move list shows the blunder label.
        for (int i = 0; i < 50 && !page.contains(activity.getString(R.string.movelist_blunder)); i++) {
            StartApp.run(100);
            page = shadowOf(webView(activity.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
        }
        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "latest_pgn_with_report.dat").toPath()), StandardCharsets.UTF_8);
        assertTrue(page.contains(activity.getString(R.string.movelist_blunder)));
        // The engine's line for Black follows the blunder 3...Nf6, opened by its comment.
        assertTrue(saved, saved.matches("(?s).*3\\. Bc4 Nf6 \\(\\{ayc_blunder\\(Stockfish[^}]*d=11\\)\\} 3\\.\\.\\. \\S+ .*"));
    }

    @Test
    public void theOverlaysStopItemStopsTheService() throws Exception {
        // A deeper range than the other runs; the overlay must still be showing when it is
        // checked.
        startAnalysis("16", "20");
        View overlay = activity.findViewById(R.id.loading_layout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        stopFromTheOverlay();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Stopping leaves one unbound connection, the activity's own bind being released.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // The stop also removes the analysis notification, not just the service.
        assertNull(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(27));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void theGateIsTakenBeforeTheDialogOpens() throws Exception {
        // With 2 credits the gate refuses and shows the watch-video dialog, and no credit is
        // spent.
        app.getSharedPreferences("game_context_storage", 0).edit().putInt("credits", 2).commit();
        activity.onOptionsItemSelected(new RoboMenuItem(Ids.menu_game_analysis));
        StartApp.run(300);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(Strings.watch_video_title), shadowOf(refused).getTitle());
        assertEquals(2, app.getSharedPreferences("game_context_storage", 0).getInt("credits", -1));

        app.getSharedPreferences("game_context_storage", 0).edit().putInt("credits", 5).commit();
        AlertDialog dialog = openDialog();
        assertNotNull(dialog.findViewById(Ids.timeMinInput));
        // With 5 credits the options dialog opens and 2 remain, so opening it spent 3.
        assertEquals(2, app.getSharedPreferences("game_context_storage", 0).getInt("credits", -1));
    }

    private void stopFromTheOverlay() throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.loading_layout).findViewById(R.id.toolbar);
        // Runs the stop item's action as a menu tap would, then waits up to 30 rounds for the
        // service to stop itself and 500 more for the screen to settle.
        toolbar.getMenu().performIdentifierAction(Ids.menuStopBackgroundAnalysis, 0);
        for (int i = 0; i < 30 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            StartApp.run(100);
        }
        StartApp.run(500);
    }

    private AlertDialog openDialog() throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(Ids.menu_game_analysis));
        StartApp.run(300);
        // The latest dialog must be the options dialog; callers rely on the gate letting it
        // through.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Starts a depth-limited run from the dialog. The system's part: the started service is
     * created and the activity's bind is answered with its binder. Returns a progress notification
     * seen while the first moves are analysed.
     */
    private Notification startAnalysis(String depthMin, String depthMax) throws Exception {
        AlertDialog dialog = openDialog();
        ((RadioButton) dialog.findViewById(Ids.radioDepthMode)).performClick();
        ((EditText) dialog.findViewById(Ids.depthMinInput)).setText(depthMin);
        ((EditText) dialog.findViewById(Ids.depthMaxInput)).setText(depthMax);
        Intent intent = new Intent(activity, BackgroundAnalysisService.class);
        service = Robolectric.buildService(BackgroundAnalysisService.class, intent);
        ComponentName name = new ComponentName(activity, BackgroundAnalysisService.class);
        // Registered before the OK click, because the click is what makes the activity bind and it
        // must receive this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(intent));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent started = null;
        // Polls in real time, up to about five seconds of 10 ms sleeps, because the start request
        // is not driven by StartApp.run.
        for (int i = 0; i < 500 && started == null; i++) {
            Thread.sleep(10);
            started = shadowOf(app).peekNextStartedService();
        }
        assertNotNull(started);
        // Creates the service and delivers its start command with flags 0 and start id 1.
        service.create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = name;
        // ActivityManager now lists the service as running, for any code that checks running
        // services.
        shadowOf(activity.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Returns the first notification whose progress is above zero, or null after 50 rounds;
        // only one test asserts it is not null.
        for (int i = 0; i < 50; i++) {
            StartApp.run(50);
            Notification shown = shadowOf(notifications).getNotification(27);
            if (shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0) {
                return shown;
            }
        }
        return null;
    }

    private Dialog awaitReport() throws Exception {
        for (int i = 0; i < 200; i++) {
            StartApp.run(100);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A report is recognised by its stat_top_white view, which tells it apart from the
            // options and gate dialogs.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.stat_top_white) != null) {
                return dialog;
            }
        }
        throw new AssertionError("no report");
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // The instanceof check in the loop condition means a view that is not a group has no
        // children to search.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int count(Dialog dialog, int id) {
        // The statistic views hold plain integers; any other text throws NumberFormatException.
        return Integer.parseInt(((TextView) dialog.findViewById(id)).getText().toString());
    }
}

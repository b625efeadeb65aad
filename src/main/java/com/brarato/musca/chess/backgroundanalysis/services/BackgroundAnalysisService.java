/*
 * Runs a two-pass engine analysis of a stored game's main line inside a foreground service. A
 * bound client calls runAnalysis, which drives the engine one position at a time. Meanwhile
 * backgroundAnalysisEvent receives each result on an event-bus thread and files it under a key of
 * ply index and FEN, choosing the first- or second-pass map by the shared phase field. Pass 1
 * scores every ply, rates each one against the next ply's score and flags weak plies; pass 2
 * searches only the flagged plies again, with the rescan limits. The merged results become a JSON
 * report, after which runAnalysis blocks on the static gate until a resume, bind or stop opens it.
 */
package com.brarato.musca.chess.backgroundanalysis.services;

import binder.AnalysisBinderHost;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import app.resources2.Strings;
import app.storage.GameFileStore;
import app.storage.GameRepository;
import app.util.AnalysisNotifications;
import app.util.AppUtils;

import app.analysis.MoveAnalysisEntry;
import app.analysis.ScoreKind;

import report.AnalysisReportBuilder;

import common.Pair;
import text.StringUtils;

import chess.MoveCodec;
import chess.Position;

import com.brarato.musca.chess.analyzeyourchess.MainActivity;
import com.brarato.musca.chess.backgroundanalysis.events.ActivityResumedEvent;
import com.brarato.musca.chess.backgroundanalysis.events.BackgroundAnalysisFinishedNormally;
import com.brarato.musca.chess.backgroundanalysis.events.MoveSwitchEvent;
import com.brarato.musca.chess.backgroundanalysis.events.UnbindActivityEvent;
import com.brarato.musca.chess.backgroundanalysis.events.UserStoppedCurrentBackgroundAnalysisEvent;
import com.brarato.musca.chess.backgroundanalysis.events.VariationAccumulatorEvent;
import com.brarato.musca.chess.backgroundanalysis.model.report.BackgroundAnalysisFullReport;
import com.brarato.musca.chess.backgroundanalysis.model.report.MoveBackgroundAnalysisQuality;

import analysis.variation.EngineLifecycle;
import analysis.variation.UciEngine;
import analysis.variation.VariationAccumulator;

import json.ReportJsonWriter;

import pgn.PgnGame;

import parsing.ParseLevel;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import movetree.GameMove;

import engines.EngineConfig;

import enginestore.EngineLocator;

import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import engine.EvaluationResult;

import app.values.DepthLimit;
import app.values.MoveTimeLimit;

/**
 * Foreground service that analyses a stored game with a UCI engine in two passes.
 * <p>
 * The first pass evaluates every move, the second pass re-evaluates the moves flagged
 * as blunders or inaccuracies. Results are accumulated into a {@code BackgroundAnalysisFullReport},
 * written to local storage, and broadcast to UI listeners.
 */
public class BackgroundAnalysisService extends Service {
    /**
     * Looked up in onCreate; updateProgress and showCompletionNotification post through it with
     * the same id that startForeground uses, so each post replaces the foreground notification.
     */
    private                NotificationManager     notificationManager;
    /**
     * Built once by ensureNotification under notificationLock; later progress and completion
     * updates change this one builder rather than creating a new notification.
     */
    private volatile       NotificationCompat.Builder notificationBuilder;
    /**
     * Created once by ensureContentIntent under intentLock and handed to the notification builder,
     * so it must exist before ensureNotification runs.
     */
    private volatile       PendingIntent           contentIntent;
    private final          Object                  intentLock       = new Object();
    private final          Object                  notificationLock = new Object();
    /**
     * Per-pass counters: runAnalysis adds one to queuedMoves after each search it has waited for,
     * and backgroundAnalysisEvent adds one to finishedMoves per result; waitForEngineProgress
     * compares them. Both are created in runAnalysis and reset to zero for pass 2.
     */
    private                AtomicInteger           queuedMoves;
    private                AtomicInteger           finishedMoves;
    /**
     * Binder handed to clients by onBind; its runAnalysis does the whole job on the calling
     * thread, and its other two methods only post events that this service's own subscribers
     * handle.
     */
    private final          AnalysisBinderHost.AnalysisBinder analysisBinder = new AnalysisBinderHost.AnalysisBinder() {
        // Serializes the whole report as JSON and prints it as one line through the writer
        // supplied by GameFileStore.writeWith.
        private static void writeReport(final BackgroundAnalysisFullReport report, final PrintWriter out) {
            out.println(new ReportJsonWriter().create().toJson(report));
        }

        // Posts the stop event; stop() then clears running, which the next isCancelled check in
        // runAnalysis turns into an early return.
        @Override public void onUserStop() {
            AppUtils.postEvent(new UserStoppedCurrentBackgroundAnalysisEvent());
        }

        // Posts the resume event; activityResumed opens the gate that runAnalysis blocks on after
        // finishing.
        @Override public void onActivityResumed() {
            AppUtils.postEvent(new ActivityResumedEvent());
        }

        // timeForEachProcess and timeForBlackLast are the pass-1 limits, the InRescan pair the
        // pass-2 limits; with workOnTime false, the second value of each pair becomes a depth
        // limit instead of a move time.
        @Override public void runAnalysis(final boolean workOnTime, final int timeForEachProcess, final int timeForEachProcessInRescan, final int timeForBlackLast, final int timeForBlackLastInRescan) {
            // A partial wake lock keeps the CPU running while the screen is off; failing to get it
            // is ignored and the analysis goes on without it.
            PowerManager.WakeLock wakeLock = null;
            try {
                try {
                    final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AnalyzeYourChessService:wakeLock");
                    wakeLock.acquire();
                }
                catch (final Exception ignored) {
                    //
                }

                // A fresh gate per run; a new ConditionVariable starts closed, and it is closed
                // again before the final block, so a resume during the analysis does not skip the
                // final wait.
                analysisGate = new ConditionVariable();
                // Repeats the setup from onCreate; the intent and builder are only created while
                // still null, so this mainly puts the service in the foreground for this run.
                createNotificationChannel();
                ensureContentIntent();
                showForegroundNotification();
                if (isCancelled()) {
                    return;
                }

                // A missing game, a root-level parse error or a game without a move tree ends the
                // run through finishAnalysis.
                final PgnGame pgnGame = fetchPendingAnalysis();
                if (isCancelled()) {
                    return;
                }
                if (pgnGame == null) {
                    finishAnalysis();
                    return;
                }
                if (isErrorResult(pgnGame) || pgnGame.getTree() == null) {
                    finishAnalysis();
                    return;
                }
                if (isCancelled()) {
                    return;
                }

                // Only the main line is analysed; totalMoves also sets the progress step of both
                // passes.
                final List<GameMove> mainLine = pgnGame.getTree().getMoves();
                final int totalMoves = mainLine.size();
                if (totalMoves == 0) {
                    finishAnalysis();
                    return;
                }
                // Must run before any engine search. Results arrive through
                // backgroundAnalysisEvent, which looks up the played move by the index stored in
                // engine.moveIndex.
                indexMoves(mainLine);

                // Pass 2 rebuilds its Position from this same starting FEN, so both passes produce
                // the same ply keys.
                final String fen = AppUtils.getFen(pgnGame);
                Position position = new Position(fen);
                // The rating loops alternate the side from this value with XOR 1; parseEvaluation
                // and the classify methods treat 0 as one side and any other value as the other.
                int sideToMove = position.getSideToMove();

                // Set before the first search so that results land in firstPassEntries.
                phase = 1;
                queuedMoves = new AtomicInteger(0);
                finishedMoves = new AtomicInteger(0);

                // Pass 1 (0-65%): sequential scan to collect one principal line per move.
                float progress = 0;
                // Each main-line move adds this step, so pass 1 ends at 65; for 40 moves the step
                // is 1.625.
                float progressDelta = (float) 65 / totalMoves;
                updateProgress(0);
                // Starts at -1 so the increment at the top of the loop gives ply 0 for the first
                // move.
                int moveIndex = -1;
                for (final GameMove move : mainLine) {
                    if (isCancelled()) {
                        return;
                    }
                    moveIndex++;
                    final String currentFen = position.toFen();
                    // The search runs on the position before the played move; engine.moveIndex is
                    // set to this ply so the callback can key the result.
                    configureEngineSearch(moveIndex, workOnTime, timeForEachProcess, timeForBlackLast, currentFen);
                    position.makeMove(move.getMove());
                    // Notify UI that this ply is being analyzed in first pass.
                    AppUtils.sendBroadcastIntent( getContext(), "com.example.chess.analyzeyourchess.backgroundanalysis", "com.example.chess.analyzeyourchess.service", new MoveSwitchEvent(move.getSan(), move.id, position.toFen(), move.getMove(), moveIndex + 1));
                    // The next ply is configured only after this wait, since the callback keys its
                    // result by whatever engine.moveIndex holds when it runs.
                    waitForEngineSearch();
                    // Counted only after the wait, so finishedMoves can briefly be ahead;
                    // waitForEngineProgress only waits while it is behind.
                    queuedMoves.incrementAndGet();
                    progress += progressDelta;
                    updateProgress((int) progress);
                }

                if (isCancelled()) {
                    return;
                }
                // Analyze terminal position explicitly (mate/stalemate signaling).
                ++moveIndex;
                // The position after the last move gets index totalMoves, one past the last
                // main-line move, so movesByIndex has no move for it.
                final String currentFen = position.toFen();
                position = new Position(currentFen);
                // With no legal moves, the boolean from generateMoves picks between a mate score
                // and a zero score below.
                final boolean gameOver = position.generateMoves(position.getSideToMove());
                final int moveTotal = position.getMoveTotal();
                // A terminal position with legal moves is searched like any other ply, then late
                // callbacks get up to 500 polls to arrive.
                if (moveTotal > 0) {
                    configureEngineSearch(moveIndex, workOnTime, timeForEachProcess, timeForBlackLast, currentFen);
                    waitForEngineSearch();
                    queuedMoves.incrementAndGet();
                    waitForEngineProgress(500);
                } else {
                    // Synthetic terminal evaluation when game is already mate/draw by board state.
                    waitForEngineProgress(500);
                    // The wait before this lets any late callback insert its entry first, so the
                    // synthetic terminal entry stays last in the insertion-ordered map.
                    final EvaluationResult line = new EvaluationResult();
                    // A true result gives "Mated in 0"; false gives Float.toString(0), which is
                    // "0.0".
                    line.score = gameOver ? "Mated in 0" : Float.toString(0);
                    // Empty SAN with Integer.MIN_VALUE as the move code marks an entry without a
                    // played move, which makes it a top move and keeps createAnalysisEntry from
                    // reading the line's pv.
                    firstPassEntries.put(buildMoveKey(moveIndex, currentFen), createAnalysisEntry(currentFen, line, "", Integer.MIN_VALUE, -1));
                }

                if (isCancelled()) {
                    return;
                }

                // Diff first-pass score with one ply later after normalizing to mover perspective.
                final ArrayList<Map.Entry<String, MoveAnalysisEntry>> list = new ArrayList<>(firstPassEntries.entrySet());
                // Entries are taken in insertion order, which follows the ply order of the
                // searches; the last entry, the terminal position, only serves as the next entry
                // of the one before it and is never rated itself.
                final int reverseStartIterator = list.size() - 1;
                int side = sideToMove;
                int doubtfulCnt = 0;
                // Each run entry gets, as its evaluation, the next entry's best score normalized
                // for the side moving there and reworded by reverseMateScore; rateMove then
                // compares that with the run's own best score.
                for (int i = 0; i < reverseStartIterator; i++) {
                    try {
                        final Map.Entry<String, MoveAnalysisEntry> run = list.get(i);
                        final Map.Entry<String, MoveAnalysisEntry> next = list.get(i + 1);
                        final MoveAnalysisEntry runEntry = run.getValue();
                        final MoveAnalysisEntry nextEntry = next.getValue();
                        final String nextScoreGot = nextEntry.getEngineLine().score;
                        final int nextSide = side ^ 1;
                        final String gotUnreversedLine = VariationAccumulator.normalizeScore(nextScoreGot, nextSide);
                        // For example, if normalization gives "Mated in 2", the run entry gets
                        // "Mate in 3"; plain numbers pass through unchanged.
                        final String gotReversedLine = reverseMateScore(gotUnreversedLine);
                        runEntry.setEvaluation(gotReversedLine);
                        final MoveBackgroundAnalysisQuality quality = rateMove(runEntry, side);
                        runEntry.setQuality(quality);
                        // A flagged ply also flags the following ply, so pass 2 searches again
                        // both the position before the weak move and the position it led to.
                        if (quality == MoveBackgroundAnalysisQuality.BLUNDER || quality == MoveBackgroundAnalysisQuality.INACCURACY) {
                            run.getValue().setBlunder(true);
                            next.getValue().setBlunder(true);
                            doubtfulCnt++;
                        }
                        side = nextSide;
                    }
                    catch (final Exception e) {
                        // Skip this run and continue with the others; the next run is the other
                        // side's.
                        side ^= 1;
                    }
                }
                if (isCancelled()) {
                    return;
                }
                if (doubtfulCnt == 0) {
                    // With no doubtful moves the count is taken as one.
                    doubtfulCnt = 1;
                }
                // Pass 2 adds this step for every main-line move, so it fills 65 to 95 percent.
                // For example, 40 moves give 0.75 points per move.
                final float multiply = 30 / (float) totalMoves;

                // Switched before the first rescan so that backgroundAnalysisEvent writes pass-2
                // results into secondPassEntries.
                phase = 2;
                // Re-evaluate all blunders and inaccuracies

                queuedMoves.set(0);
                // The restart lets the terminal waitForEngineProgress of pass 2 compare only
                // pass-2 searches.
                finishedMoves.set(0);
                // Replays the game from the starting FEN so each ply key matches the one pass 1
                // stored.
                position = new Position(fen);
                // At ply 0 there is no earlier move, so the first move is reported together with
                // the starting position.
                GameMove priorMove = mainLine.get(0);
                moveIndex = -1;
                for (final GameMove move : mainLine) {
                    if (isCancelled()) {
                        return;
                    }
                    ++moveIndex;
                    final String actualFen = position.toFen();
                    final String actualPly = buildMoveKey(moveIndex, actualFen);
                    // Same index-and-FEN key as in pass 1; pass 2 expects pass 1 to have stored an
                    // entry for every ply.
                    final MoveAnalysisEntry analysisEntry = firstPassEntries.get(actualPly);
                    // Re-check only flagged plies in pass 2; reuse pass-1 data otherwise.
                    if (analysisEntry.isBlunder()) {
                        // Flagged plies are searched again with the rescan limits; the callback
                        // stores the new result in secondPassEntries under the same key and leaves
                        // firstPassEntries as it was.
                        configureEngineSearch(moveIndex, workOnTime, timeForEachProcessInRescan, timeForBlackLastInRescan, actualFen);
                        // Reports the move that led into this position, numbered moveIndex, so the
                        // number matches the pass-1 broadcast of the same position.
                        AppUtils.sendBroadcastIntent(getContext(), "com.example.chess.analyzeyourchess.backgroundanalysis", "com.example.chess.analyzeyourchess.service", new MoveSwitchEvent(priorMove.getSan(), priorMove.id, actualFen, priorMove.getMove(), moveIndex));
                        waitForEngineSearch();
                        queuedMoves.incrementAndGet();
                    } else {
                        // Unflagged entries keep their pass-1 engine line and quality and are
                        // inserted in ply order, keeping list2 ordered.
                        secondPassEntries.put(actualPly, analysisEntry);
                    }
                    position.makeMove(move.getMove());
                    // Added for every move, flagged or not, so pass 2 ends at or just under 95.
                    progress += multiply;
                    updateProgress((int) progress);
                    priorMove = move;
                }
                if (isCancelled()) {
                    return;
                }

                // Analyze terminal position explicitly (mate/stalemate signaling).
                ++moveIndex;
                // The terminal position is handled again: searched with the rescan limits if it
                // has legal moves, otherwise given the same synthetic score as in pass 1.
                final String actualFen = position.toFen();
                position = new Position(actualFen);
                final boolean gameOver2 = position.generateMoves(position.getSideToMove());
                if (position.getMoveTotal() > 0) {
                    configureEngineSearch(moveIndex, workOnTime, timeForEachProcessInRescan, timeForBlackLastInRescan, actualFen);
                    waitForEngineSearch();
                    queuedMoves.incrementAndGet();
                    waitForEngineProgress(500);
                } else {
                    // Synthetic terminal evaluation when game is already mate/draw by board state.
                    waitForEngineProgress(500);
                    final EvaluationResult line = new EvaluationResult();
                    line.score = !gameOver2 ? Float.toString(0) : "Mated in 0";
                    secondPassEntries.put(buildMoveKey(moveIndex, actualFen), createAnalysisEntry(actualFen, line, "", Integer.MIN_VALUE, -1));
                }

                // The fixed values 98 and 99 mark the steps after pass 2: rating, then building
                // and writing the report.
                updateProgress(98);

                // Recompute final quality on merged set and persist complete report.
                final ArrayList<Map.Entry<String, MoveAnalysisEntry>> list2 = new ArrayList<>(secondPassEntries.entrySet());
                // list2 mixes entries searched again and entries copied from pass 1, in ply order;
                // the loop mirrors the pass-1 rating but flags nothing.
                final int reverseStartIterator2 = list2.size() - 1;
                side = sideToMove;
                for (int i = 0; i < reverseStartIterator2; i++) {
                    try {
                        final Map.Entry<String, MoveAnalysisEntry> run = list2.get(i);
                        final Map.Entry<String, MoveAnalysisEntry> next = list2.get(i + 1);
                        final MoveAnalysisEntry runEntry = run.getValue();
                        final MoveAnalysisEntry nextEntry = next.getValue();
                        final String nextScoreGot = nextEntry.getEngineLine().score;
                        final int nextSide = side ^ 1;
                        final String gotUnreversedLine = VariationAccumulator.normalizeScore(nextScoreGot, nextSide);
                        final String gotReversedLine = reverseMateScore(gotUnreversedLine);
                        runEntry.setEvaluation(gotReversedLine);
                        // Copied entries are the same objects as in pass 1 and still hold their
                        // pass-1 quality; entries searched again are new objects, so only this
                        // best quality is set on them.
                        runEntry.setBestQuality(rateMove(runEntry, side));
                        side = nextSide;
                    }
                    catch (final Exception e) {
                        // May be that sth in a run not good. Continue other runs, the next one
                        // being the other side's.
                        side ^= 1;
                    }
                }
                updateProgress(99);
                final AnalysisReportBuilder analysisReportBuilder = new AnalysisReportBuilder();
                // Built from the ordered pass-2 entries and the engine name, which is empty when
                // the engine or its info is missing.
                final BackgroundAnalysisFullReport fullReport = analysisReportBuilder.build(getEngineName(), list2);
                final GameFileStore fileService = new GameFileStore();
                // Writes the JSON report to a fixed file name in local storage; the lambda
                // receives its writer from writeWith.
                fileService.writeWith(getBaseContext(), "latest_background_analysis_report.json", out -> writeReport(fullReport, out), false);
                updateProgress(100);

                showCompletionNotification();
                // Closed before the finished broadcast, so only a resume, bind or stop after this
                // point releases the block below.
                analysisGate.close();
                // First finished broadcast, sent while the service is still in the foreground; the
                // same event is sent again after the wait.
                AppUtils.sendBroadcastIntent(getContext(), "com.example.chess.analyzeyourchess.backgroundanalysis", "com.example.chess.analyzeyourchess.service", new BackgroundAnalysisFinishedNormally(fullReport));
                // The CPU may sleep while the finished run waits; the lock is taken again for the
                // last steps.
                final boolean wakeLockHeld = wakeLock != null && wakeLock.isHeld();
                if (wakeLockHeld) {
                    wakeLock.release();
                }
                // Waits with no timeout until openAnalysisGate runs from onBind, activityResumed
                // or stop.
                analysisGate.block();
                if (wakeLockHeld) {
                    wakeLock.acquire();
                }
                // After the wait the foreground notification is removed, the result is broadcast
                // again, and finishAnalysis unbinds and stops the service.
                stopForegroundNotification();
                AppUtils.sendBroadcastIntent(getContext(), "com.example.chess.analyzeyourchess.backgroundanalysis", "com.example.chess.analyzeyourchess.service", new BackgroundAnalysisFinishedNormally(fullReport));
                finishAnalysis();
            }
            finally {
                // Runs on every exit path, including early returns; releasing a wake lock that is
                // no longer held throws, which is ignored here.
                if (wakeLock != null) {
                    try {
                        wakeLock.release();
                    }
                    catch (final Exception ignored) {
                        //
                    }
                }
            }
        }
    };
    /**
     * Set only after an engine has started; startEngine returns at once while it is true, and
     * onDestroy clears it.
     */
    private                volatile boolean               engineStarted          = false;
    /**
     * Shared by the analysis thread and the event callbacks; null when no engine could be started.
     */
    private                volatile UciEngine           engine                 = null;
    /**
     * Cleared by stop(); isCancelled reads it at each checkpoint, and updateProgress stops posting
     * once it is false.
     */
    private                volatile boolean               running                = true;
    /**
     * Pass-1 results keyed by ply index and FEN; the rating loop relies on insertion order being
     * ply order.
     */
    private                final    LinkedHashMap<String, MoveAnalysisEntry> firstPassEntries  = new LinkedHashMap<>();
    /**
     * Filled by the callback for plies searched again and by runAnalysis for plies copied from
     * pass 1.
     */
    private                final    LinkedHashMap<String, MoveAnalysisEntry> secondPassEntries = new LinkedHashMap<>();
    /**
     * Filled by indexMoves and read by the callback to attach the played move to a result.
     */
    private                final    LinkedHashMap<Integer, GameMove> movesByIndex     = new LinkedHashMap<>();
    // 1 = first pass, 2 = second pass
    private volatile              int                            phase                  = 1;
    /**
     * Static so the static openAnalysisGate can reach it; null until the first runAnalysis creates
     * it.
     */
    private static        volatile ConditionVariable      analysisGate;

    public BackgroundAnalysisService(final String name) {
    }

    public BackgroundAnalysisService() {
        this("AYC_BackgroundAnalysisService");
    }

    /**
     * Converts engine score strings into a score kind and a comparable value; mate scores are mapped around 100000.
     */
    private static Pair<ScoreKind, String> parseEvaluation(final String input, final int side) {
        // For side 0, "Mate in 3" becomes 99997 and "Mated in 3" becomes -99997; for the other
        // side both signs flip. Any other input is returned unchanged as a standard score. Mate
        // values thus lie beyond normal scores, and a shorter mate lies further from zero.
        if (side == 0) {
            if (input.startsWith("Mated in ")) {
                // A suffix that is not an integer throws NumberFormatException, which the rating
                // loops in runAnalysis catch per entry.
                int plys = Integer.parseInt(input.substring(9));
                plys -= 100000; //minus
                return new Pair<>(ScoreKind.GOT_CHECKMATED, String.valueOf(plys));
            }
            if (input.startsWith("Mate in ")) {
                int plys = Integer.parseInt(input.substring(8));
                plys = 100000 - plys; //minus
                return new Pair<>(ScoreKind.DELIVER_CHECKMATE, String.valueOf(plys));
            }
            return new Pair<>(ScoreKind.STANDARD, input);
        }
        //black
        if (input.startsWith("Mated in ")) {
            int plys = Integer.parseInt(input.substring(9));
            plys = 100000 - plys;
            return new Pair<>(ScoreKind.GOT_CHECKMATED, String.valueOf(plys));
        }
        if (input.startsWith("Mate in ")) {
            int plys = Integer.parseInt(input.substring(8));
            plys -= 100000;
            return new Pair<>(ScoreKind.DELIVER_CHECKMATE, String.valueOf(plys));
        }
        return new Pair<>(ScoreKind.STANDARD, input);
    }

    @Override public IBinder onBind(final Intent intent) {
        // Binding counts as a resume and opens the gate, so a finished run waiting on it can
        // complete; before any run the gate is null and openAnalysisGate swallows the exception.
        try {
            activityResumed(new ActivityResumedEvent());
        }
        catch (final Exception ignored) {
            //
        }
        return analysisBinder;
    }

    @Override public void onCreate() {
        super.onCreate();
        // The manager must exist before the first progress or completion post.
        notificationManager = ContextCompat.getSystemService(this, NotificationManager.class);
        createNotificationChannel();
        ensureContentIntent();
        showForegroundNotification();
        // startEngine handles only IOException itself; any other failure is ignored here and
        // leaves engine null.
        try {
            startEngine();
        }
        catch (final Exception ignored) {
            //
        }
        // Registration lets stop, activityResumed and backgroundAnalysisEvent receive events;
        // onDestroy undoes it.
        AppUtils.registerBusIfNeeded(BackgroundAnalysisService.this);
    }

    /**
     * Starts the default engine and sends the initial commands to it.
     */
    private void startEngine() {
        // Guards against a second start; engineStarted is set only at the end, once an engine
        // exists.
        if (engineStarted) {
            return;
        }
        UciEngine primaryEngine = null;
        try {
            final EngineLocator engineLocator = new EngineLocator();
            final List<EngineConfig> engineConfigs = engineLocator.findEngines(this, new GameFileStore());
            EngineConfig defaultConfig = null;
            // The first config marked as selected is used; if there is none, or it has no path,
            // the service finishes.
            for (final EngineConfig engineConfig : engineConfigs) {
                if (engineConfig.isSelected()) {
                    defaultConfig = engineConfig;
                    break;
                }
            }
            if (defaultConfig == null || !StringUtils.hasText(defaultConfig.getPath())) {
                finishAnalysis();
                return;
            }

            final File workspace = getFilesDir();
            primaryEngine = new UciEngine();
            final String workingDirectory = new File("").getAbsolutePath();
            final String engineBinary = defaultConfig.getPath();
            // Started with the app files directory as workspace and the process working directory,
            // then the UCI handshake and option setup run.
            primaryEngine.startEngineWithContext(getContext(), workspace, workingDirectory, engineBinary);
            primaryEngine.sendUci();
            primaryEngine.applyOptionsAuto();
            // Published only after the handshake and options, so other threads see null until the
            // engine is ready.
            engine = primaryEngine;
        }
        catch (final IOException ignored) {
            // Stop the failed engine off the service thread.
            final UciEngine failedEngine = primaryEngine;
            try {
                new Thread(() -> stopEnginePrimary(failedEngine)).start();
            }
            catch (final Exception ignoredToo) {
                //
            }
            finally {
                engine = null;
            }
        }
        // Any path that leaves engine null ends the service through finishAnalysis.
        if (engine != null) {
            engineStarted = true;
        } else {
            finishAnalysis();
        }
    }

    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The setup calls only create what is still missing; START_STICKY asks the system to
        // recreate the service after it is killed.
        super.onStartCommand(intent, flags, startId);
        createNotificationChannel();
        ensureContentIntent();
        showForegroundNotification();
        return START_STICKY;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND) public void stop(final UserStoppedCurrentBackgroundAnalysisEvent event) {
        // Clearing running first makes every later isCancelled check return true and stops
        // progress posts; the gate is then opened so a run blocked at the end wakes up.
        running = false;
        stopForegroundNotification();
        openAnalysisGate();
        AppUtils.sendBroadcastIntent( getContext(), "com.example.chess.analyzeyourchess.backgroundanalysis", "com.example.chess.analyzeyourchess.service", new UnbindActivityEvent());
        // The pause sits between the unbind broadcast and stopSelf, as in finishAnalysis.
        AppUtils.sleepQuietly(400);
        stopSelfSafely();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Shuts down the engine and leaves the event bus, so no more results or stop events reach
        // this instance.
        engineStarted = false;
        EngineLifecycle.shutdown(engine);
        AppUtils.unregisterBus(this);
    }

    /**
     * Engine result callback: stores the evaluation under the move that is being searched.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND) public void backgroundAnalysisEvent(final VariationAccumulatorEvent event) {
        try {
            // The key combines this FEN with the ply index read from the engine, so a position
            // that repeats in the game still gets one entry per ply.
            final String fen = event.getStartFen();
            // The move index comes back through engine.moveIndex, which configureEngineSearch
            // sets to the ply being searched.
            final int moveIndex = engine.moveIndex;
            final String moveKey = buildMoveKey(moveIndex, fen);
            final List<EvaluationResult> lines = event.getVariations();
            // The terminal index has no move in movesByIndex, so its entry is built without a
            // played move and counts as a top move.
            final GameMove move = movesByIndex.get(moveIndex);
            final MoveAnalysisEntry entry = (move != null)
                    ? createAnalysisEntry(fen, lines.get(0), move.getSan(), move.getMove(), move.id)
                    : createAnalysisEntry(fen, lines.get(0), "", Integer.MIN_VALUE, -1);
            // phase is switched to 2 only after all pass-1 searches and the terminal wait.
            if (phase == 1) {
                firstPassEntries.put(moveKey, entry);
            } else {
                secondPassEntries.put(moveKey, entry);
            }
        }
        finally {
            // Always count completed work so the pass counters stay in step.
            finishedMoves.incrementAndGet();
        }
    }

    /**
     * Releases the activity gate so the background analysis worker can continue.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND) public void activityResumed(final ActivityResumedEvent event) {
        openAnalysisGate();
    }

    /**
     * Compares the score of the engine's line with the score after the played move.
     * Mate scores are mapped onto the same axis as standard scores.
     */
    private MoveBackgroundAnalysisQuality rateMove(final MoveAnalysisEntry move, final int sideBestPositionMove) {
        // An entry is top when the played move equals the first move of the engine's line, or when
        // it has no played move; such entries skip scoring.
        if (move.isTopMove()) {
            return MoveBackgroundAnalysisQuality.TOP_MOVE;
        }
        // Normalize engine scores so mate/cp values are directly comparable across sides.
        final String newLine = move.getEngineLine().score;
        // oldLine is filled by runAnalysis from the next entry's score before this call, so
        // rateMove must not run before setEvaluation.
        final String newLineN = VariationAccumulator.normalizeScore(newLine, sideBestPositionMove);
        final String oldLine = move.getEvaluation();
        final Pair<ScoreKind, String> newEval = parseEvaluation(newLineN, sideBestPositionMove);
        final Pair<ScoreKind, String> oldEval = parseEvaluation(oldLine, sideBestPositionMove);
        final ScoreKind newType = newEval.getFirst();
        final ScoreKind oldType = oldEval.getFirst();
        // Float.parseFloat throws on a standard score that is not a number; runAnalysis catches it
        // and leaves that entry unrated.
        final float newScore = Float.parseFloat(newEval.getSecond());
        float oldScore = Float.parseFloat(oldEval.getSecond());
        // By kind of best and played score: standard and standard uses classifyStandardMove;
        // standard and got-mated is a blunder; any other pairing with a standard best is good.
        // Got-mated best with a standard or mate-delivering played score is good, otherwise
        // classifyWhileMated decides. In the last branch, a standard or got-mated played score is
        // a blunder, otherwise classifyAlternate decides.
        if (newType == ScoreKind.STANDARD) {
            if (oldType == ScoreKind.STANDARD) {
                return classifyStandardMove(newScore, oldScore, sideBestPositionMove);
            }
            if (oldType == ScoreKind.GOT_CHECKMATED) {
                return MoveBackgroundAnalysisQuality.BLUNDER;
            }
            return MoveBackgroundAnalysisQuality.GOOD_MOVE;
        } else if (newType == ScoreKind.GOT_CHECKMATED) {
            if (oldType != ScoreKind.STANDARD && oldType != ScoreKind.DELIVER_CHECKMATE) {
                return classifyWhileMated(newScore, oldScore, sideBestPositionMove);
            }
            return MoveBackgroundAnalysisQuality.GOOD_MOVE;
        } else {
            if (oldType == ScoreKind.STANDARD || oldType == ScoreKind.GOT_CHECKMATED) {
                return MoveBackgroundAnalysisQuality.BLUNDER;
            }
            return classifyAlternate(newScore, oldScore, sideBestPositionMove);
        }
    }

    /**
     * Example for side 0, where values are N - 100000: best "Mated in 10" is -99990; played "Mated
     * in 12" (-99988) gives 2 and is good, "Mated in 4" (-99996) gives -6 and is an inaccuracy,
     * "Mated in 2" (-99998) gives -8 and is a blunder. For the other side values are 100000 - N
     * and the tests flip sign.
     */
    private MoveBackgroundAnalysisQuality classifyWhileMated(final float newScore, final float oldScore, final int sideBestPositionMove) {
        // The difference itself, so that a mate put off by seven or more moves is told apart.
        final float compareTo = oldScore - newScore;
        if (sideBestPositionMove == 0) {
            if (compareTo >= 0) {
                return MoveBackgroundAnalysisQuality.GOOD_MOVE;
            } else if (-compareTo >= 7) {
                return MoveBackgroundAnalysisQuality.BLUNDER;
            } else {
                return MoveBackgroundAnalysisQuality.INACCURACY;
            }
        } else {
            if (compareTo <= 0) {
                return MoveBackgroundAnalysisQuality.GOOD_MOVE;
            } else if (compareTo >= 7) {
                return MoveBackgroundAnalysisQuality.BLUNDER;
            } else {
                return MoveBackgroundAnalysisQuality.INACCURACY;
            }
        }
    }

    /**
     * Same thresholds as classifyWhileMated, applied to mate-in values, which for side 0 are
     * 100000 - N: best "Mate in 3" is 99997; played "Mate in 2" gives 1 and is good, "Mate in 5"
     * (99995) gives -2, an inaccuracy, and "Mate in 12" (99988) gives -9, a blunder.
     */
    private MoveBackgroundAnalysisQuality classifyAlternate(final float newScore, final float oldScore, final int sideBestPositionMove) {
        // The difference itself, so that a mate put off by seven or more moves is told apart.
        final float compareTo = oldScore - newScore;
        if (sideBestPositionMove == 0) {
            if (compareTo >= 0) {
                return MoveBackgroundAnalysisQuality.GOOD_MOVE;
            } else if (-compareTo >= 7) {
                return MoveBackgroundAnalysisQuality.BLUNDER;
            } else {
                return MoveBackgroundAnalysisQuality.INACCURACY;
            }
        } else {
            if (compareTo <= 0) {
                return MoveBackgroundAnalysisQuality.GOOD_MOVE;
            } else if (compareTo >= 7) {
                return MoveBackgroundAnalysisQuality.BLUNDER;
            } else {
                return MoveBackgroundAnalysisQuality.INACCURACY;
            }
        }
    }

    /**
     * The engine is passed in because the finally block in startEngine sets the shared field to
     * null right after starting the thread.
     */
    private static void stopEnginePrimary(final UciEngine uciEngine) {
        EngineLifecycle.shutdown(uciEngine);
    }

    /**
     * Failures are ignored; onCreate, onStartCommand and runAnalysis each call it before a
     * foreground start.
     */
    private void createNotificationChannel() {
        try {
            AnalysisNotifications.createNotificationChannel(this);
        }
        catch (final Exception ignored) {
            //
        }
    }

    /**
     * Double-checked creation: the volatile field is read without the lock, and the lock lets only
     * one thread build the PendingIntent. The immutable intent reopens MainActivity on its parent
     * stack with the single-top and clear-top flags.
     */
    private void ensureContentIntent() {
        if (contentIntent == null) {
            synchronized (intentLock) {
                if (contentIntent == null) {
                    Intent notificationIntent = new Intent(getContext(), MainActivity.class);
                    notificationIntent = notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    contentIntent = TaskStackBuilder.create(getContext()).addNextIntentWithParentStack(notificationIntent).getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }
            }
        }
    }

    /**
     * Empty when the engine is null or has no info, since any exception is caught.
     */
    private String getEngineName() {
        try {
            return engine.getEngineInfo().getName();
        }
        catch (final Exception ex) {
            return "";
        }
    }

    /**
     * Shared exit for early returns, cancellation and the normal end: it tells the client to
     * unbind, pauses, then stops the service.
     */
    private void finishAnalysis() {
        try {
            AppUtils.sendBroadcastIntent(getContext(), "com.example.chess.analyzeyourchess.backgroundanalysis", "com.example.chess.analyzeyourchess.service", new UnbindActivityEvent());
            AppUtils.sleepQuietly(400);
            stopSelfSafely();
        }
        catch (final Exception ignored) {
            // Best effort even if cleanup runs on a shutting down process
        }
    }

    /**
     * Relies on notificationBuilder having been built by showForegroundNotification; it swaps the
     * text, stops the chronometer and posts under the same id.
     */
    private void showCompletionNotification() {
        notificationBuilder.setContentText(getString(Strings.complete_title)).setUsesChronometer(false);
        notificationManager.notify(27, notificationBuilder.build());
    }

    private void updateProgress(final int percentComplete) {
        // The value is always stored on the builder but posted only while running, so a stopped
        // analysis does not post its notification again.
        notificationBuilder.setProgress(100, percentComplete, false);
        if (running) {
            final Notification notification = notificationBuilder.build();
            notificationManager.notify(27, notification);
        }
    }

    private void showForegroundNotification() {
        try {
            // The builder is created once with whatever contentIntent holds at that moment, so
            // ensureContentIntent must run first; from API level 29 a service type is passed, and
            // all failures are ignored.
            ensureNotification();
            final Notification notification = notificationBuilder.build();
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(27, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(27, notification);
            }
        }
        catch (final Exception ignored) {
            //
        }
    }

    private void stopForegroundNotification() {
        AnalysisNotifications.stop(this);
    }

    private Context getContext() {
        return this;
    }

    private void stopSelfSafely() {
        try {
            stopSelf();
        } catch (final Exception ignored) {
            //
        }
    }

    /**
     * Indexes main-line moves by ply for quick retrieval when analysis events arrive.
     */
    private void indexMoves(final List<GameMove> mainLine) {
        // Ply i maps to the i-th main-line move, the numbering configureEngineSearch puts on the
        // engine; the terminal index totalMoves stays unmapped.
        int i = -1;
        for (GameMove gameMove : mainLine) {
            movesByIndex.put(++i, gameMove);
        }
    }

    private void ensureNotification() {
        if (notificationBuilder == null) {
            synchronized (notificationLock) {
                if (notificationBuilder == null) {
                    notificationBuilder = AnalysisNotifications.buildNotification(contentIntent, getContext(), getString(Strings.ongoing_title));
                }
            }
        }
    }

    private static void openAnalysisGate() {
        try {
            // Exceptions are swallowed because this can run before the first runAnalysis has
            // created the gate.
            analysisGate.open();
        } catch (final Exception e) {
            //
        }
    }

    /**
     * Whether parsing the root level of the game yields an error.
     */
    private boolean isErrorResult(final PgnGame pgnGame) {
        // Only an Exception instance counts as an error; any other result, null included, counts
        // as success.
        final Object data = pgnGame.parse(null, ParseLevel.ROOT_LEVEL);
        return data instanceof Exception;
    }

    /**
     * Loads the game stored for this background run.
     */
    private PgnGame fetchPendingAnalysis() {
        GameRepository gameRepository = new GameRepository();
        // runAnalysis treats a null result as nothing to analyse.
        return gameRepository.loadBackgroundAnalysisGame(this, new GameFileStore());
    }

    /**
     * Sets position, move index, line count and search limit on the engine.
     */
    private void configureEngineSearch(final int moveIndex, final boolean byTime, final int timeForEachProcess, final int timeForBlackLast, final String fen) {
        try {
            // Only IOException is caught; the run then continues to the wait as if the search had
            // started.
            engine.setPosition(fen);
            // The move index is stored on the engine; backgroundAnalysisEvent reads it
            // back as the key.
            engine.setMoveIndex(moveIndex);
            // One principal variation per search, matching the callback's use of only the first
            // line.
            engine.setMultiPv(1);
            if (byTime) {
                engine.go(new MoveTimeLimit(timeForEachProcess));
            } else {
                engine.go(new DepthLimit(timeForBlackLast));
            }
        } catch (final IOException ignored) {
            //
        }
    }

    /**
     * Checks stop flag and closes background flow when user cancels analysis.
     */
    private boolean isCancelled() {
        // Finishing here means each cancellation checkpoint in runAnalysis both returns and ends
        // the service.
        if (!running) {
            finishAnalysis();
            return true;
        }
        return false;
    }

    private void waitForEngineSearch() {
        try {
            // Failures are ignored, so a failing engine lets runAnalysis go on to the next ply
            // instead of stopping.
            engine.waitForSearch();
        } catch (final Exception ignored) {
            //
        }
    }

    /**
     * Polls completion counters so one pass does not advance before engine callbacks catch up,
     * giving up after {@code maxTries} polls.
     */
    private void waitForEngineProgress(final int maxTries) {
        int tries = 0;
        // Sleeps 10 per poll for at most maxTries polls; if the counters never match, the pass
        // goes on anyway.
        while (finishedMoves.get() < queuedMoves.get()) {
            AppUtils.sleepQuietly(10);
            if (++tries >= maxTries) {
                break;
            }
        }
    }

    /**
     * Creates stable map key for a ply context by combining move index and position FEN.
     */
    private String buildMoveKey(final int moveIndex, final String fen) {
        // For example ply 3 at position F gives "3|F"; the index keeps repeated positions apart,
        // and the FEN ties the key to the position searched.
        return String.valueOf(moveIndex) + "|" + fen;
    }

    /**
     * Classifies a move when both scores are standard (non-mate) scores.
     */
    private MoveBackgroundAnalysisQuality classifyStandardMove(final float newScore, final float oldScore, final int side) {
        // For side 0 a played score strictly above the best score is good, for the other side one
        // strictly below; otherwise the gap decides. Best 1.5 and played 0.2 differ by 1.3, an
        // inaccuracy; played -0.8 differs by 2.3, a blunder; equal scores differ by 0 and are
        // good.
        final boolean isPositionChanged;
        if (side == 0) {
            isPositionChanged = Float.compare(oldScore, newScore) > 0;
            if (isPositionChanged) {
                return MoveBackgroundAnalysisQuality.GOOD_MOVE;
            }
            return classifyByDelta(oldScore, newScore);
        }
        // Same logic but sign-flipped for the BLACK.
        isPositionChanged = Float.compare(oldScore, newScore) < 0;
        if (isPositionChanged) {
            return MoveBackgroundAnalysisQuality.GOOD_MOVE;
        }
        return classifyByDelta(oldScore, newScore);
    }

    /**
     * Flips perspective for mate scores so they remain relative to same side in either direction.
     */
    private String reverseMateScore(final String score) {
        // After turning rewritten string to previous perspective, we must reverse this string as well ("mate in N" to "mated in N" and the reverse)
        if (StringUtils.startsWith(score, "Mated in ")) {
            // For example "Mated in 2" becomes "Mate in 3".
            final int x = Integer.parseInt(score.substring(9)) + 1;
            return "Mate in " + x;
        }
        if (StringUtils.startsWith(score, "Mate in ")) {
            // For example "Mate in 4" becomes "Mated in 4"; other strings are returned unchanged.
            final int x = Integer.parseInt(score.substring(8));
            return "Mated in " + x;
        }
        return score;
    }

    private MoveBackgroundAnalysisQuality classifyByDelta(final float oldScore, final float newScore) {
        // The gap is absolute, so its direction is settled earlier by classifyStandardMove; a gap
        // from 1 to under 2 is an inaccuracy, 2 or more a blunder, e.g. 1.5 is an inaccuracy.
        final float delta = Math.abs(oldScore - newScore);
        // A loss of less than one pawn still counts as a good move.
        if (Float.compare(delta, 1) < 0) {
            return MoveBackgroundAnalysisQuality.GOOD_MOVE;
        }
        if (Float.compare(delta, 2) < 0) {
            return MoveBackgroundAnalysisQuality.INACCURACY;
        }
        return MoveBackgroundAnalysisQuality.BLUNDER;
    }

    /**
     * Builds an analysis entry from a position, its engine line and the played move.
     */
    private MoveAnalysisEntry createAnalysisEntry(final String positionFen, final EvaluationResult line, final String move, final int moveCode, final int tokenId) {
        final MoveAnalysisEntry firstPassEntry = new MoveAnalysisEntry();
        // tokenId is the played move's id, or -1 for an entry without a played move.
        firstPassEntry.setTokenId(tokenId);
        firstPassEntry.setFen(positionFen);
        firstPassEntry.setEngineLine(line);
        // Integer.MIN_VALUE means no played move: the entry is marked top, so rateMove gives
        // TOP_MOVE and the line's pv is never read.
        if (moveCode == Integer.MIN_VALUE) {
            firstPassEntry.setTopMove(true);
        } else {
            // The engine's first PV move is decoded against this position and compared with the
            // played move code; the entry is top only on an exact match.
            final Position pos = new Position(positionFen);
            final int engineMoveCode = MoveCodec.findMove(line.pv[0], pos);
            firstPassEntry.setTopMove(moveCode == engineMoveCode);
        }
        firstPassEntry.setSan(move);
        firstPassEntry.setMoveCode(moveCode);
        return firstPassEntry;
    }
}

package com.brarato.musca.chess.analyzeyourchess;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import analysis.AnalysisManager;
import analytics.AnalyticsTracker;
import analytics.FirebaseEvents;
import app.chess.view.BoardView;
import bus.Subscribe;
import chess.MoveCodec;
import chess.Position;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.brarato.musca.chess.application.CoolMoveListApplication;
import com.brarato.musca.chess.backgroundanalysis.events.StartBackgroundAnalysisEventBackend;
import com.brarato.musca.chess.backgroundanalysis.events.StartBackgroundAnalysisEventUi;
import com.brarato.musca.chess.backgroundanalysis.events.UnbindActivityEvent;
import com.brarato.musca.chess.backgroundanalysis.events.UserStoppedCurrentBackgroundAnalysisEvent;
import com.brarato.musca.chess.backgroundanalysis.services.BackgroundAnalysisService;
import com.brarato.musca.chess.boardcomponent.model.BoardBackendModel;
import com.brarato.musca.chess.life.events.RefreshActivityTitleInMainActivityEvent;
import com.brarato.musca.chess.tags.events.EditTagPairsEvent;
import com.brarato.musca.chess.tags.events.ProcessEditTagPairsEvent;
import coordinates.CoordinatesState;
import data.DataRepository;
import state.EngineLiveState;
import state.EnginePaneState;
import engineformat.EngineConfigMapper;
import engines.EngineConfig;
import enginestore.EngineLocator;
import feature.FeatureType;
import feature.GameContext;
import featuresupport.GameContextFactory;
import featuresupport.PermissionChecker;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import movelist.MoveListModel;
import movetree.MoveNode;
import movetree.MoveNumberNode;
import orientation.OrientationUtils;
import org.greenrobot.eventbus.ThreadMode;
import pgn.AnalysisSettings;
import pgn.PgnGame;
import webview.BoardPosition;
import webview.SelectedTokenState;
import prefs.AppPreferences;
import app.resources2.DrawableIds;
import app.resources2.IdIds;
import resources.LayoutIds;
import resources.MenuIds;
import app.resources2.StringIds;
import app.resources2.StyleIds;
import service.AnalysisBinderHost;
import settings.BackgroundSettings;
import tageditor.TagEditor;
import text.StringUtils;
import analysis.variation.EngineLifecycle;
import analysis.variation.UciEngine;
import updates.AnalysisUpdate;
import app.util.AppUtils;

public class MainActivity extends AppCompatActivity implements ViewTreeObserver.OnPreDrawListener {

    // link colors for the pv and evaluation lines, picked by the color index
    public static final int[] pvColors = new int[]{
            Color.parseColor("#BC5212"), Color.parseColor("#546CA3"),
            Color.parseColor("#4495C4"), Color.parseColor("#0D8247"), Color.parseColor("#D15962"),
            Color.parseColor("#0B797D"), Color.parseColor("#4D7527"), Color.parseColor("#6D676D"),
            Color.parseColor("#872B02"), Color.parseColor("#2C49C1")};

    public static final int overlayColor = Color.argb(175, 240, 240, 240);

    private volatile WebView webView;
    private BoardView boardView;
    private volatile AnalysisSettings analysisSettings;
    private volatile int viewState;
    private volatile PgnGame currentGame;
    private volatile Handler handler;
    private volatile ExecutorService backgroundExecutor;
    private volatile ExecutorService backgroundExecutor2;
    private volatile SelectedTokenState selectedTokenState;
    private volatile Dialog editWithUndoDialog;
    private volatile Dialog editTagsDialog;
    private volatile Dialog confirmDialog;
    private volatile Dialog infoDialog;
    private volatile Dialog dialog;
    private volatile BackgroundSettings analysisStatus;
    private volatile long lastActionTime;
    private volatile Runnable pendingRunnable;
    private volatile AnalysisBinderHost binderHost;
    private volatile ServiceConnection serviceConnection;
    private volatile AppPreferences analysisReceiver;
    private volatile Dialog analysisDialog;
    private volatile int colorIndex;
    private volatile boolean engineLoaded;
    private volatile boolean layoutRefreshed;

    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseRemoteConfig remoteConfig;
    private DataRepository adManager;
    private AtomicBoolean adLoaded;
    private volatile RewardedAd rewardedAd;

    public volatile EngineLiveState analysisEngine;
    public volatile EnginePaneState boardSettings;
    public volatile MoveListModel moveListModel;
    public volatile CoordinatesState coordinatesState;

    private BoardPosition enginePane;

    private final Object lock = new Object();
    private final Object analysisLock = new Object();
    private final Object executorLock = new Object();
    private final Object dialogLock = new Object();
    private final Object analysisLock2 = new Object();

    private volatile boolean boardChanged = false;

    private AtomicBoolean adLoading = new AtomicBoolean(false);

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void doEditTagPairsHandleEvent(final EditTagPairsEvent event) {
        // Runs on a background thread of the event bus, not the main thread, so the tag editor is
        // handed the game as it stands when the event is delivered.
        TagEditor.editTags(this, currentGame, firebaseAnalytics);
    }

    /**
     * Delivered on the main thread because it changes views. A failure to show the loading layout
     * or the snackbar is swallowed, so the event never reaches the bus as an error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleStartBackgroundAnalysisEvent(final StartBackgroundAnalysisEventUi event) {
        try {
            setLoadingVisible(true);
            AppUtils.showSnackbarById(this, 0, getString(StringIds.loading_background_task_info), android.R.id.content);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Runs off the main thread. It does nothing while no service is bound (binderHost is null),
     * and any error raised while stopping is dropped.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleStopBackgroundAnalysisEvent(final UserStoppedCurrentBackgroundAnalysisEvent event) {
        try {
            if (binderHost != null) {
                binderHost.stopAnalysis();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void doEditTagPairsHandleEvent(final ProcessEditTagPairsEvent event) {
        TagEditor.editTagPairs(this, event.getGame(), event.getTagPairs(), firebaseAnalytics);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleStopBackgroundAnalysisEvent(final UnbindActivityEvent event) {
        unbindEngineService();
    }

    /**
     * ASYNC mode hands this to a separate thread, so the binder call never blocks the poster. If
     * binderHost is still null, the resulting exception is swallowed and no analysis starts.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleStartBackgroundAnalysisEvent(final StartBackgroundAnalysisEventBackend event) {
        try {
            binderHost.startAnalysis(
                    event.isEnabled(),
                    event.getDepth(),
                    event.getMultiPv(),
                    event.getThreadCount(),
                    event.getHashSize());
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Reverses a disabled look: the button becomes clickable and enabled again, and any tint from
     * a color filter is removed.
     */
    private void enableButton(final AppCompatImageButton button) {
        button.setClickable(true);
        button.setEnabled(true);
        button.clearColorFilter();
    }

    private void stopEngineIfRunning() {
        try {
            final UciEngine engine = AnalysisManager.getInstance().getEngine();
            // The first isStopped check avoids taking the lock when there is nothing to stop. The
            // second check, made while holding the lock, catches an engine that stopped between
            // the two reads.
            if (engine != null && !engine.isStopped()) {
                engine.lock.lock();
                if (!engine.isStopped()) {
                    stopEngineSearch(false);
                }
                engine.lock.unlock();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    private void setPlayButtonIcon(final int iconResId) {
        try {
            ((AppCompatImageButton) findViewById(IdIds.play_button)).setImageResource(iconResId);
        } catch (Exception e) {
            // ignore
        }
    }

    // closes a second instance started from the launcher on top of an existing task
    private boolean finishIfLaunchedAgain() {
        // Only a non-root instance can be a duplicate. The root of the task is always kept, even
        // when it was started from the launcher.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String action = intent.getAction();
            // Both the LAUNCHER category and the MAIN action must match. Any other intent that
            // reaches a non-root instance keeps it open.
            if (intent.hasCategory("android.intent.category.LAUNCHER") && action != null
                    && action.equals("android.intent.action.MAIN")) {
                finish();
                return true;
            }
        }
        return false;
    }

    private void onAnalyzeStartStop(final View view) {
        FirebaseEvents.logItemSelected(firebaseAnalytics, "analyze_start_stop");
        AnalyticsTracker.trackEvent("analyze_start_stop");
        // A call without a view (null) skips the visibility check. A call from a hidden or gone
        // view is ignored after the click is logged.
        if (view != null && view.getVisibility() != View.VISIBLE) {
            return;
        }
        final AnalysisManager manager = AnalysisManager.getInstance();
        if (manager.getEngine() != null && findSelectedEngine() != null) {
            // A running search is stopped right away on this thread. Otherwise the stop check
            // moves to the second executor, so the engine lock is never taken on the caller's
            // thread.
            if (manager.getEngine() != null && manager.getEngine().searching) {
                stopEngineAnalysis(true);
                return;
            }
            try {
                backgroundExecutor2.submit(() -> stopEngineIfRunning());
            } catch (Exception e) {
                // When the executor did not exist yet, it is created here, but the stop request
                // that failed is not submitted again.
                if (backgroundExecutor2 == null) {
                    ensureExecutor(null);
                }
            }
            return;
        }
        // Reached when no engine is loaded or none is marked as selected in the stored list.
        AppUtils.showSnackbarById(this, 0, getResources().getString(StringIds.no_engine_selected), android.R.id.content);
    }

    private void setAutoplayActive(final boolean active) {
        try {
            analysisStatus.active = active;
            analysisStatus.save(this);
        } catch (Exception e) {
            // ignore
        }
    }

    // the last selected engine of the stored list, or null
    private EngineConfig findSelectedEngine() {
        // If several stored configs are marked selected, the last one in list order wins. An empty
        // list gives null.
        EngineConfig selected = null;
        for (final EngineConfig config : new EngineLocator().loadEngines(this, new EngineConfigMapper())) {
            if (config.isSelected()) {
                selected = config;
            }
        }
        return selected;
    }

    private static void logAdmobStatus(final InitializationStatus status) {
        Log.i("LUCIAN MUSCA", "Admob status is " + status);
    }

    private void setEnginePaneVisible(final boolean enabled) {
        boardView.setEnginePaneVisibility(enabled);
    }

    private SpannableStringBuilder buildGameEndText(final Position position, final boolean checkmate) {
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        final int start = builder.length();
        if (checkmate) {
            // Side to move 0 is taken as White. The side that has to move while mated is the one
            // that is checkmated.
            if (position.getSideToMove() == 0) {
                builder.append("White is checkmated.");
            } else {
                builder.append("Black is checkmated.");
            }
        } else {
            builder.append("Stalemate.");
        }
        // Flag 17 is SPAN_INCLUSIVE_EXCLUSIVE, so text appended right after the message does not
        // take on its color or its bold style.
        builder.setSpan(new ForegroundColorSpan(Color.BLACK), start, builder.length(), 17);
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), 17);
        return builder;
    }

    private void continueAutoplayIfActive() {
        try {
            if (analysisStatus.active) {
                advanceAutoplay();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    private void applyBoardOrientation() {
        try {
            final boolean flipped = OrientationUtils.isBoardFlipped(this);
            boardView.setBoardFlipped(flipped);
        } catch (Exception e) {
            // ignore
        }
    }

    private GameContext createGameContext() {
        return new GameContextFactory().create(this, remoteConfig);
    }

    private void loadDefaultOpening() {
        CoolMoveListApplication.getInstance().loadOpening("A00", this);
    }

    private void buildContentLayout() {
        final FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The overlay is added second, so it draws above the main content. While it is visible, it
        // takes the touches meant for the board.
        final LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
        frameLayout.addView(inflater.inflate(LayoutIds.content_main, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final View fullscreenView = inflater.inflate(LayoutIds.fullscreen, null);
        fullscreenView.setBackgroundColor(Color.argb(150, 35, 35, 35));
        setupToolbar((Toolbar) fullscreenView.findViewById(IdIds.toolbar));
        fullscreenView.setOnTouchListener((v, event) -> consumeTouch(v, event));
        // The overlay starts visible only when the background analysis service is already running,
        // for example when the activity is recreated during a long analysis.
        fullscreenView.setVisibility(AppUtils.isServiceRunning(this, BackgroundAnalysisService.class) ?
                View.VISIBLE : View.GONE);
        frameLayout.addView(fullscreenView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.setContentView(frameLayout);
    }

    private WebView getWebView() {
        // Double-checked creation. The volatile field makes sure a second thread sees a fully set
        // up WebView and that setupWebView runs at most once.
        if (webView == null) {
            synchronized (lock) {
                if (webView == null) {
                    setupWebView();
                }
            }
        }
        return webView;
    }

    private void applyAnalysisUpdateSafely(final AnalysisUpdate update) {
        try {
            applyAnalysisUpdate(update);
        } catch (Exception e) {
            // ignore
        }
    }

    private void adjustBoardLayout() {
        try {
            final ConstraintLayout layout = (ConstraintLayout) findViewById(IdIds.main_layout);
            final DisplayMetrics metrics = AppUtils.getDisplayMetrics(this);
            if (layout != null) {
                // the square board takes the screen height minus the bars
                final float offset = AppUtils.dpToPx(getResources(), 80.0F);
                final float ratio = (metrics.heightPixels - offset) / metrics.widthPixels;
                final ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(layout);
                constraintSet.setGuidelinePercent(IdIds.board_guideline, ratio);
                constraintSet.applyTo(layout);
            } else {
                // zoom steps derived from the width to height ratio of the screen
                final float offset = AppUtils.dpToPx(getResources(), 100.0F);
                final float availableHeight = metrics.heightPixels - offset;
                // Example: 1080 px width and 1800 px available height give 1080 / 1800 * 100 = 60,
                // so the step is 5. Only a percent below 25 drops the step to 2.5.
                final float percent = metrics.widthPixels / availableHeight * 100.0F;
                final float step;
                if (percent >= 25.0F) {
                    step = 5.0F;
                } else {
                    step = 2.5F;
                }
                // The array takes the length of the current options but only indices 0 to 4 are
                // filled. A length under 5 throws, the error is swallowed, and the old options
                // stay in place.
                final float[] zoomOptions = new float[BoardBackendModel.ZOOM_OPTIONS.length];
                // Slots are not in descending order. With 60 and a step of 5 the result is {50,
                // 55, 60, 45, 40}, so index 2 holds the largest value.
                zoomOptions[2] = percent;
                zoomOptions[1] = percent - step;
                zoomOptions[0] = zoomOptions[1] - step;
                zoomOptions[3] = zoomOptions[0] - step;
                zoomOptions[4] = zoomOptions[3] - step;
                BoardBackendModel.ZOOM_OPTIONS = zoomOptions;
            }
        } catch (Exception e) {
            // ignore
        }
    }

    private void onBoardRefreshRequested() {
        updateBoard(true);
    }

    private void applyLinkStyling() {
        try {
            final TextView bestLine = (AppCompatTextView) findViewById(IdIds.principal_variation);
            final TextView evalLine = (AppCompatTextView) findViewById(IdIds.evaluation);
            final MovementMethod m = LinkMovementMethod.getInstance();
            evalLine.setMovementMethod(m);
            bestLine.setMovementMethod(m);
            final int[] colors = MainActivity.pvColors;
            // The modulo wraps any non-negative colorIndex into the ten colors: index 13 picks
            // colors[3]. A negative index throws, and the error is swallowed, leaving the links
            // unstyled.
            final int color = colors[colorIndex % colors.length];
            evalLine.setLinkTextColor(color);
            bestLine.setLinkTextColor(color);
        } catch (Exception e) {
            // ignore
        }
    }

    // move number at the given node, or after the last move when node is null
    private int computeMoveNumber(final PgnGame game, final MoveNode node, final int move) {
        int moveNumber = -1;
        // Only the direct children of the root are scanned, so move numbers inside variations are
        // not counted. The last MoveNumberNode before the target node is the one kept.
        for (final MoveNode current : game.getTree().getRoot().getChildren()) {
            // Nodes are matched by id, not by reference. The scan stops before the node itself is
            // looked at.
            if (node != null && current.id == node.id) {
                break;
            }
            if (current instanceof MoveNumberNode) {
                moveNumber = ((MoveNumberNode) current).getMoveNumber();
            }
        }
        if (moveNumber == -1) {
            // No move number was found before the node, so the number comes from the starting
            // position.
            if (StringUtils.sameFen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1",
                    boardView.getBoardBackendModel().startingFen)) {
                // From the standard start it follows from the move counter. For example, a counter
                // of 5 gives (5 - 1) / 2 + 1 = 3.
                return (boardView.getMoveCounter() - 1) / 2 + 1;
            }
            // For a custom start, the sixth FEN field (the full-move number) is used. A FEN with
            // fewer fields throws here.
            return Integer.parseInt(boardView.getBoardBackendModel().startingFen.split("\\s+")[5]);
        }
        if (node != null) {
            return moveNumber;
        }
        // At the end of the list the number advances after a move of the color other than 1.
        // Example: number 12 and a move of color 0 give 13.
        return MoveCodec.getColor(move) != 1 ? moveNumber + 1 : moveNumber;
    }

    private void onDialogConfirmed(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
        proceedAfterDialog();
    }

    private void applyMoveListZoom(final WebSettings settings) {
        try {
            // The zoom setting is stored as a string, with a default of 100 percent. A value that
            // is not numeric is ignored, and the current zoom is kept.
            settings.setTextZoom(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("pref_movelist_zoom_level", "100")));
        } catch (Exception e) {
            // ignore
        }
    }

    private AppCompatTextView[] getPvTextViews(final int count) {
        final AppCompatTextView[] views = new AppCompatTextView[count];
        // One TextView per engine line, up to ten. Any count above 10 fills only the first ten
        // slots and leaves the rest null. A count of 0 or less throws.
        if (count == 1) {
            views[0] = (AppCompatTextView) findViewById(IdIds.pv_line_1);
        } else if (count == 2) {
            views[0] = (AppCompatTextView) findViewById(IdIds.pv_line_1);
            views[1] = (AppCompatTextView) findViewById(IdIds.pv_line_2);
        } else if (count == 3) {
            views[0] = (AppCompatTextView) findViewById(IdIds.pv_line_1);
            views[1] = (AppCompatTextView) findViewById(IdIds.pv_line_2);
            views[2] = (AppCompatTextView) findViewById(IdIds.pv_line_3);
        } else if (count == 4) {
            views[0] = (AppCompatTextView) findViewById(IdIds.pv_line_1);
            views[1] = (AppCompatTextView) findViewById(IdIds.pv_line_2);
            views[2] = (AppCompatTextView) findViewById(IdIds.pv_line_3);
            views[3] = (AppCompatTextView) findViewById(IdIds.pv_line_4);
        } else if (count == 5) {
            views[0] = (AppCompatTextView) findViewById(IdIds.pv_line_1);
            views[1] = (AppCompatTextView) findViewById(IdIds.pv_line_2);
            views[2] = (AppCompatTextView) findViewById(IdIds.pv_line_3);
            views[3] = (AppCompatTextView) findViewById(IdIds.pv_line_4);
            views[4] = (AppCompatTextView) findViewById(IdIds.pv_line_5);
        } else if (count == 6) {
            views[0] = (AppCompatTextView) findViewById(IdIds.pv_line_1);
            views[1] = (AppCompatTextView) findViewById(IdIds.pv_line_2);
            views[2] = (AppCompatTextView) findViewById(IdIds.pv_line_3);
            views[3] = (AppCompatTextView) findViewById(IdIds.pv_line_4);
            views[4] = (AppCompatTextView) findViewById(IdIds.pv_line_5);
            views[5] = (AppCompatTextView) findViewById(IdIds.pv_line_6);
        } else if (count == 7) {
            views[0] = (AppCompatTextView) findViewById(IdIds.pv_line_1);
            views[1] = (AppCompatTextView) findViewById(IdIds.pv_line_2);
            views[2] = (AppCompatTextView) findViewById(IdIds.pv_line_3);
            views[3] = (AppCompatTextView) findViewById(IdIds.pv_line_4);
            views[4] = (AppCompatTextView) findViewById(IdIds.pv_line_5);
            views[5] = (AppCompatTextView) findViewById(IdIds.pv_line_6);
            views[6] = (AppCompatTextView) findViewById(IdIds.pv_line_7);
        } else if (count == 8) {
            views[0] = (AppCompatTextView) findViewById(IdIds.pv_line_1);
            views[1] = (AppCompatTextView) findViewById(IdIds.pv_line_2);
            views[2] = (AppCompatTextView) findViewById(IdIds.pv_line_3);
            views[3] = (AppCompatTextView) findViewById(IdIds.pv_line_4);
            views[4] = (AppCompatTextView) findViewById(IdIds.pv_line_5);
            views[5] = (AppCompatTextView) findViewById(IdIds.pv_line_6);
            views[6] = (AppCompatTextView) findViewById(IdIds.pv_line_7);
            views[7] = (AppCompatTextView) findViewById(IdIds.pv_line_8);
        } else if (count == 9) {
            views[0] = (AppCompatTextView) findViewById(IdIds.pv_line_1);
            views[1] = (AppCompatTextView) findViewById(IdIds.pv_line_2);
            views[2] = (AppCompatTextView) findViewById(IdIds.pv_line_3);
            views[3] = (AppCompatTextView) findViewById(IdIds.pv_line_4);
            views[4] = (AppCompatTextView) findViewById(IdIds.pv_line_5);
            views[5] = (AppCompatTextView) findViewById(IdIds.pv_line_6);
            views[6] = (AppCompatTextView) findViewById(IdIds.pv_line_7);
            views[7] = (AppCompatTextView) findViewById(IdIds.pv_line_8);
            views[8] = (AppCompatTextView) findViewById(IdIds.pv_line_9);
        } else {
            views[0] = (AppCompatTextView) findViewById(IdIds.pv_line_1);
            views[1] = (AppCompatTextView) findViewById(IdIds.pv_line_2);
            views[2] = (AppCompatTextView) findViewById(IdIds.pv_line_3);
            views[3] = (AppCompatTextView) findViewById(IdIds.pv_line_4);
            views[4] = (AppCompatTextView) findViewById(IdIds.pv_line_5);
            views[5] = (AppCompatTextView) findViewById(IdIds.pv_line_6);
            views[6] = (AppCompatTextView) findViewById(IdIds.pv_line_7);
            views[7] = (AppCompatTextView) findViewById(IdIds.pv_line_8);
            views[8] = (AppCompatTextView) findViewById(IdIds.pv_line_9);
            views[9] = (AppCompatTextView) findViewById(IdIds.pv_line_10);
        }
        return views;
    }

    private static void clearCurrentGame() {
        final UciEngine engine = AnalysisManager.getInstance().getEngine();
        // The engine is detached from the manager before it is shut down, so other callers stop
        // receiving it while it closes.
        AnalysisManager.getInstance().setEngine(null);
        EngineLifecycle.shutdown(engine);
    }

    private void styleTextView(Typeface typeface, AppCompatTextView viewById, float textSize) {
        viewById.setTypeface(typeface);
        viewById.setTextColor(Color.BLACK);
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the size follows the font scale the user has
        // set.
        viewById.setTextSize(2, textSize);
    }

    private void updateAutoplayButton() {
        final AppCompatImageButton playButton = (AppCompatImageButton) findViewById(IdIds.play_button);
        try {
            if (analysisStatus.active) {
                playButton.setImageResource(DrawableIds.ic_pause);
                // The pause icon is shown for an active autoplay. The run is started only if it is
                // not already running, which keeps a second loop from starting.
                if (!analysisStatus.running) {
                    startAutoplay();
                }
            } else {
                playButton.setImageResource(DrawableIds.ic_play);
                stopAutoplay(true);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    private void onBackgroundAnalysisChosen(final AnalysisManager manager, final DialogInterface dialogInterface, final int which) {
        try {
            dialogInterface.dismiss();
        } catch (Exception e) {
            // ignore
        }
        // Without permission for background analysis the dialog is not shown. The choice dialog is
        // still dismissed first.
        if (!PermissionChecker.hasPermission(this, remoteConfig, FeatureType.GAME_ANALYSIS_BACKGROUND)) {
            return;
        }
        showBackgroundAnalysisDialog(manager);
    }

    private void setupToolbar(final Toolbar toolbar) {
        toolbar.setTitle(StringIds.app_name);
        toolbar.setOnMenuItemClickListener(item -> MainActivity.this.handleStopMenu(item));
        toolbar.inflateMenu(MenuIds.stop);
    }

    private void restoreState(final Bundle savedInstanceState) {
        // The saved bundle is not read. The state is rebuilt from the receiver and the stored data
        // instead.
        restoreReceiverAndRefresh();
    }

    private void refreshActivityTitle() {
        AppUtils.postEvent(new RefreshActivityTitleInMainActivityEvent(createGameContext().getTitleResId()));
    }

    private void showBackgroundAnalysisDialog(final AnalysisManager manager) {
        final View view = ((LayoutInflater) getSystemService("layout_inflater")).inflate(LayoutIds.background_analysis_dialog, null);
        try {
            final String engineName = manager.getEngine().getEngineInfo().name();
            ((AppCompatTextView) view.findViewById(IdIds.engine_name)).setText(engineName);
        } catch (Exception e) {
            // ignore
        }
        analysisDialog = AppUtils.createDialog(getString(StringIds.background_analysis), getString(StringIds.start), this, view,
                clicked -> onBackgroundAnalysisConfirmed(view, manager, clicked), StyleIds.dialog_theme);
        try {
            final View.OnClickListener listener = clicked -> onAnalysisModeClicked(view, clicked);
            final AppCompatRadioButton wholeGameButton = (AppCompatRadioButton) view.findViewById(IdIds.whole_game_radio);
            // The dialog opens with whole-game analysis selected. The two radio buttons share one
            // listener, which decides the mode.
            wholeGameButton.setChecked(true);
            wholeGameButton.setOnClickListener(listener);
            final AppCompatRadioButton fromPositionButton = (AppCompatRadioButton) view.findViewById(IdIds.from_position_radio);
            fromPositionButton.setChecked(false);
            fromPositionButton.setOnClickListener(listener);
        } catch (Exception e) {
            // ignore
        }
        analysisDialog.show();
    }

    private void setLoadingVisible(final boolean enabled) {
        try {
            findViewById(IdIds.loading_layout).setVisibility(enabled ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            // ignore
        }
    }

    private void refreshAnalysisState(final Integer iconResId) {
        try {
            loadPgnFromStorage();
        } catch (Exception e) {
            // ignore
        }
        try {
            // With no selected engine, the controls are reset and a single blank is posted as the
            // status. Returning here keeps the engine checks below from running.
            if (findSelectedEngine() == null) {
                refreshEngineControls(true);
                try {
                    postStatusMessage(" ");
                } catch (Exception e) {
                    // ignore
                }
                scheduleLayoutRefresh();
                return;
            }
        } catch (Exception e) {
            return;
        }
        try {
            postStatusMessage(AnalysisManager.getInstance().getEngine().getEngineInfo().name());
        } catch (Exception e) {
            // ignore
        }
        try {
            // An analyze icon together with an idle engine triggers a background load. This never
            // happens while the background service owns the analysis.
            if (iconResId != null &&
                    iconResId.intValue() == DrawableIds.ic_analyze &&
                    AnalysisManager.getInstance().getEngine() != null &&
                    !AnalysisManager.getInstance().getEngine().searching) {
                if (!AppUtils.isServiceRunning(this, BackgroundAnalysisService.class)) {
                    try {
                        submitBackgroundLoad();
                    } catch (Exception e) {
                        // ignore
                    }
                }
                return;
            }
        } catch (Exception e) {
            // ignore
        }
        try {
            // A search still running on a position other than the board's current FEN is reloaded,
            // unless the service is running.
            if (AnalysisManager.getInstance().getEngine() != null &&
                    AnalysisManager.getInstance().getEngine().searching &&
                    !StringUtils.sameFen(AnalysisManager.getInstance().getEngine().getInfoSummary(), boardView.getFen())) {
                if (!AppUtils.isServiceRunning(this, BackgroundAnalysisService.class)) {
                    try {
                        submitBackgroundLoad();
                    } catch (Exception e) {
                        // ignore
                    }
                }
                return;
            }
        } catch (Exception e) {
            // ignore
        }
        try {
            // The stored preference counts from zero, so it is offset by one. With the default of
            // 2, three lines are expected, and a running engine with a different line count is
            // reloaded.
            final int multiPv = PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_multi_pv", 2) + 1;
            if (AnalysisManager.getInstance().getEngine() != null &&
                    AnalysisManager.getInstance().getEngine().searching &&
                    multiPv != AnalysisManager.getInstance().getEngine().getMultiPv() &&
                    !AppUtils.isServiceRunning(this, BackgroundAnalysisService.class)) {
                submitBackgroundLoad();
            }
        } catch (Exception e) {
            // ignore
        }
    }
}

package com.brarato.musca.chess.analyzeyourchess;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import actions.MoveListAction;
import actions.MoveListActionRunner;
import ads.ConsentManager;
import analysis.AnalysisManager;
import analysis.annotation.AnnotatedGameUtils;
import analysis.annotation.PgnListLoader;
import analysis.variation.EngineLifecycle;
import analysis.variation.UciEngine;
import analysis.variation.VariationAccumulator;
import analytics.AnalyticsTracker;
import analytics.FirebaseEvents;
import app.chess.view.BoardView;
import app.html.FideRatingLinks;
import app.moves.GameCache;
import app.pgn.PgnParser;
import app.pgn2.GameAnalysisLauncher;
import app.pgn2.PgnClipboard;
import app.resources2.ArrayIds;
import app.resources2.DrawableIds;
import app.resources2.Drawables;
import app.resources2.IdIds;
import app.resources2.Ids;
import app.resources2.IntegerIds;
import app.resources2.LayoutIds;
import app.resources2.MenuIds;
import app.resources2.Menus;
import app.resources2.RawIds;
import app.resources2.StringIds;
import app.resources2.Strings;
import app.resources2.StyleIds;
import app.resources2.Styles;
import app.storage.ActivityNavigator;
import app.storage.GameFileStore;
import app.storage.GameListLoader;
import app.storage.GameRepository;
import app.storage.StorageDirectories;
import app.tagpairs.ui.TagEditor;
import app.util.AnalyticsUtils;
import app.util.AppUtils;
import app.util.ConsentUtils;
import background.BackgroundSettings;
import binder.AnalysisBinderHost;
import chess.MoveCodec;
import chess.Position;
import com.brarato.musca.chess.analysis.events.UciLocalEngineStartedAndConfiguredEvent;
import com.brarato.musca.chess.application.CoolMoveListApplication;
import com.brarato.musca.chess.autoplay.events.BeforeStartAutoplayEvent;
import com.brarato.musca.chess.autoplay.events.ProceedStartAutoplayUiThreadEvent;
import com.brarato.musca.chess.backgroundanalysis.events.ActivityResumedEvent;
import com.brarato.musca.chess.backgroundanalysis.events.BackgroundAnalysisFinishedNormally;
import com.brarato.musca.chess.backgroundanalysis.events.CreateReportPgnEvent;
import com.brarato.musca.chess.backgroundanalysis.events.MoveSwitchEvent;
import com.brarato.musca.chess.backgroundanalysis.events.NaturalCloseEvent;
import com.brarato.musca.chess.backgroundanalysis.events.ProgressDialogStartingBackgroundAnalysisEvent;
import com.brarato.musca.chess.backgroundanalysis.events.ProgressDialogStoppingBackgroundAnalysisEvent;
import com.brarato.musca.chess.backgroundanalysis.events.ReportShowEvent;
import com.brarato.musca.chess.backgroundanalysis.events.ShowReportPgnEvent;
import com.brarato.musca.chess.backgroundanalysis.events.StartBackgroundAnalysisEventBackend;
import com.brarato.musca.chess.backgroundanalysis.events.StartBackgroundAnalysisEventUi;
import com.brarato.musca.chess.backgroundanalysis.events.UnbindActivityEvent;
import com.brarato.musca.chess.backgroundanalysis.events.UserStoppedCurrentBackgroundAnalysisEvent;
import com.brarato.musca.chess.backgroundanalysis.model.report.BackgroundAnalysisFullReport;
import com.brarato.musca.chess.backgroundanalysis.model.report.BackgroundAnalysisReportedMove;
import com.brarato.musca.chess.backgroundanalysis.model.report.MoveBackgroundAnalysisQuality;
import com.brarato.musca.chess.backgroundanalysis.services.BackgroundAnalysisService;
import com.brarato.musca.chess.boardcomponent.events.AnalysisTopMoveEvent;
import com.brarato.musca.chess.boardcomponent.events.BeforeFlipBoardEvent;
import com.brarato.musca.chess.boardcomponent.events.BeforeToggleCoordinatesEvent;
import com.brarato.musca.chess.boardcomponent.events.BoardChangeEvent;
import com.brarato.musca.chess.boardcomponent.events.BoardChangeSubVariationMoveEvent;
import com.brarato.musca.chess.boardcomponent.events.EnginePaneVisibilityEvent;
import com.brarato.musca.chess.boardcomponent.events.HumanMakeMoveEvent;
import com.brarato.musca.chess.boardcomponent.events.HumanMakeMoveSelectionUpdateEvent;
import com.brarato.musca.chess.boardcomponent.events.ShowMoveSelectionAfterCommentsColorChangeEvent;
import com.brarato.musca.chess.boardcomponent.model.BoardBackendModel;
import com.brarato.musca.chess.gamenavigation.events.GameChangeTriggeringBoardRefreshEvent;
import com.brarato.musca.chess.gamenavigation.events.GameLoadingStartedEvent;
import com.brarato.musca.chess.gamenavigation.events.GameWebViewLoadingStoppedEvent;
import com.brarato.musca.chess.gamenavigation.events.NextGameSelectedEvent;
import com.brarato.musca.chess.gamenavigation.events.PrevGameSelectedEvent;
import com.brarato.musca.chess.gamenavigation.events.UpdateGameHeaderForRefreshGameEvent;
import com.brarato.musca.chess.life.ConsumeFeatureResultEvent;
import com.brarato.musca.chess.life.events.RefreshActivityTitleInMainActivityEvent;
import com.brarato.musca.chess.life.events.ShowAdEvent;
import com.brarato.musca.chess.movelist.events.PgnGameBodyRefreshInUiEvent;
import com.brarato.musca.chess.movelistactions.events.AfterDeleteMovesEvent;
import com.brarato.musca.chess.movelistactions.events.AfterEditAssessmentEvent;
import com.brarato.musca.chess.movelistactions.events.AfterEditCommentEvent;
import com.brarato.musca.chess.movelistactions.events.BeforeDeleteAllCommentaryEvent;
import com.brarato.musca.chess.movelistactions.events.BeforeDeleteRemainingMovesEvent;
import com.brarato.musca.chess.movelistactions.events.BeforeDeleteVariationEvent;
import com.brarato.musca.chess.movelistactions.events.BeforeEditCommentEvent;
import com.brarato.musca.chess.movelistactions.events.BeforeEditMoveAssessmentEvent;
import com.brarato.musca.chess.movelistactions.events.LongPressOnMoveEvent;
import com.brarato.musca.chess.movelistactions.events.OnClickDeleteAllCommentaryEvent;
import com.brarato.musca.chess.movelistactions.events.OnClickDeleteVariationEvent;
import com.brarato.musca.chess.savegame.events.SaveGameStartEvent;
import com.brarato.musca.chess.savegame.events.SaveGameStartProgressEvent;
import com.brarato.musca.chess.savegame.events.SaveGameStopProgressEvent;
import com.brarato.musca.chess.tags.events.EditTagPairsEvent;
import com.brarato.musca.chess.tags.events.ProcessEditTagPairsEvent;
import com.brarato.musca.chess.undoedit.EditActionState;
import com.brarato.musca.chess.undoedit.events.StartProgressEditWithUndoHandlingEvent;
import com.brarato.musca.chess.undoedit.events.StopProgressEditWithUndoHandlingEvent;
import com.brarato.musca.chess.undoedit.events.UndoLastEditEvent;
import com.brarato.musca.chess.webviewmovelist.events.WebViewMoveTouchEvent;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import common.Pair;
import config.RemoteConfigProvider;
import consent.ConsentFormError;
import coordinates.CoordinatesState;
import data.DataRepository;
import dialog.DialogHelper;
import documents.PickedDocument;
import engine.AnalysisPostTask;
import engine.EvaluationResult;
import engines.EngineConfig;
import enginestore.EngineLocator;
import feature.FeatureType;
import feature.GameContext;
import features.Feature;
import featuresupport.GameContextFactory;
import featuresupport.PermissionChecker;
import filter.MoveFilter;
import fonts.FontLoader;
import game.Game;
import gamecontextlogic.GameContextBinder;
import helpers.GameExporter;
import io.IoUtils;
import model.GameListMetadata;
import movelist.MoveListSettings;
import movelist.dialogs.MoveListDialogs;
import movetree.BranchNode;
import movetree.GameMove;
import movetree.MarkerNode;
import movetree.MoveNode;
import movetree.MoveNumberNode;
import movetree.TextNode;
import notation.MoveNotation;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import orientation.OrientationUtils;
import parsing.ParseLevel;
import pgn.PgnDatabase;
import pgn.PgnGame;
import receivers.AnalysisReceiver;
import report.AnalysisReportBuilder;
import selection.MoveSelection;
import settings.EngineSettings;
import settings.GeneralSettings;
import showcase.ShowcaseHelper;
import com.google.firebase.FirebaseApp;
import com.microsoft.appcenter.AppCenter;
import state.EngineLiveState;
import state.EnginePaneState;
import text.DateFormatter;
import text.StringUtils;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.PrefsManager;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import updates.AnalysisUpdate;
import app.analysis.AnalysisMessages;
import webview.BoardPosition;
import webview.MoveListBridge;
import webview.SelectedTokenState;
import zoom.ZoomPrefs;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as its own pre-draw listener: initViews attaches it to the board's view tree, and onPreDraw
 * detaches it on the first pass, so the chess pieces are reloaded at most once before the board is
 * first drawn.
 */
public class MainActivity extends AppCompatActivity implements ViewTreeObserver.OnPreDrawListener {

    // link colors for the pv and evaluation lines, picked by the color index
    public static final int[] pvColors = new int[]{
            Color.parseColor("#BC5212"), Color.parseColor("#546CA3"),
            Color.parseColor("#4495C4"), Color.parseColor("#0D8247"), Color.parseColor("#D15962"),
            Color.parseColor("#0B797D"), Color.parseColor("#4D7527"), Color.parseColor("#6D676D"),
            Color.parseColor("#872B02"), Color.parseColor("#2C49C1")};

    /**
     * Semi-transparent light grey (alpha 175 of 255) that disableButton lays over a button's image
     * with SRC_ATOP, so a disabled overlay button looks washed out but keeps its shape.
     */
    public static final int overlayColor = Color.argb(175, 240, 240, 240);

    /**
     * Move-list WebView. setupWebView sets it during initViews, and getWebView repeats that setup
     * under lock while the field is still null, so callers on any thread get a configured view.
     */
    private volatile WebView webView;
    private BoardView boardView;
    /**
     * Collection whose games selectGame indexes with 0-based numbers. It stays null until one of
     * the loaders in handleIncomingIntent or loadSampleGames fills it, and it is mirrored into
     * GameCache so onResume can spot a collection swapped in elsewhere.
     */
    private volatile PgnDatabase pgnDatabase;
    private volatile int viewState;
    /**
     * Game whose move list and board are shown. openGame, loadGame, reloadGame, applyGameSelection
     * and undoLastEdit replace it, while the edit handlers change its move tree in place before it
     * is rendered again.
     */
    private volatile PgnGame currentGame;
    /**
     * Main-thread handler built lazily by getMainHandler. onDestroy clears it when the activity
     * finishes, and a later getMainHandler call would build a fresh one.
     */
    private volatile Handler handler;
    /**
     * Single worker that turns raw engine output into display text in postAnalysisUpdate.
     * restartBackgroundExecutor replaces it using shutdownNow, which interrupts the running
     * formatter and drops the queued ones.
     */
    private volatile ExecutorService backgroundExecutor;
    /**
     * Single worker for starting and stopping engine searches (submitAnalysisTask and
     * onAnalyzeStartStop). Toggles queued from different threads therefore run one after another
     * instead of overlapping.
     */
    private volatile ExecutorService backgroundExecutor2;
    /**
     * Persisted id of the move token last selected in the WebView, kept as a string that
     * loadGameFromUrl writes. Readers parse it and treat an unparsable value as no selection.
     */
    private volatile SelectedTokenState selectedTokenState;
    /**
     * The progress dialogs for edits or undo, game loading and saving follow one pattern: a MAIN
     * start handler creates and shows the dialog, and the matching stop handler dismisses it and
     * sets the field back to null.
     */
    private volatile Dialog editWithUndoDialog;
    private volatile Dialog loadingGameDialog;
    /**
     * Watch-video offer created by showWatchVideoDialog; a newer offer replaces the reference.
     */
    private volatile Dialog confirmDialog;
    private volatile Dialog infoDialog;
    private volatile Dialog dialog;
    /**
     * Persisted autoplay flags (active, running, pending, busy, dialogShown). loadSettings
     * restores them on create and onResume restores them again, so the stored copy is the one that
     * survives pauses.
     */
    private volatile BackgroundSettings autoplayState;
    private volatile long lastActionTime;
    /**
     * Last autoplay step posted to the main handler, kept so resetButtons and hideOverlayButtons
     * can remove it before it runs.
     */
    private volatile Runnable pendingRunnable;
    // binder of the background analysis service, null while not connected
    private volatile AnalysisBinderHost analysisBinderHost;
    /**
     * Connection to the background analysis service. createServiceConnection builds one that
     * starts an analysis once connected, rebindService builds one that only reattaches, and
     * unbindAnalysisService unbinds it and sets the field to null.
     */
    private volatile ServiceConnection serviceConnection;
    /**
     * Receiver for the analysis service broadcasts. It is created once and registered by every
     * registerAnalysisReceiver call, then unregistered in onPause and in onDestroy.
     */
    private volatile AnalysisReceiver analysisReceiver;
    /**
     * Options dialog for a background analysis. dismissDialog closes it and clears the field once
     * the user's settings pass validation.
     */
    private volatile Dialog analysisDialog;
    /**
     * Index into pvColors, taken from the board theme index modulo the ten colours, so each theme
     * keeps its own accent for links, scores and the engine header. onResume recomputes it when
     * the theme changes.
     */
    private volatile int colorIndex;
    /**
     * Set at the end of restoreState2, that is only when the activity is rebuilt from a saved
     * bundle.
     */
    private volatile boolean engineLoaded;
    private volatile boolean layoutRefreshed;

    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseRemoteConfig remoteConfig;
    private DataRepository adManager;
    /**
     * Set to true by the first initAds call, so MobileAds.initialize and the first ad load happen
     * once per activity even when several consent callbacks allow ads.
     */
    private AtomicBoolean adLoaded;
    /**
     * The loaded rewarded ad, or null while none is ready. Both full-screen callbacks drop it
     * after use, and isAdsShown treats a non-null ad plus lost window focus as an ad on screen.
     */
    private volatile RewardedAd rewardedAd;

    /**
     * Persisted flag for whether live engine analysis is switched on. onPause copies it from the
     * current AnalysisUpdate before saving, and isEngineRunning reads it first.
     */
    public volatile EngineLiveState engineLiveState;
    /**
     * Persisted visibility of the engine pane, written by setBoardSettingsFlag when an
     * EnginePaneVisibilityEvent arrives.
     */
    public volatile EnginePaneState enginePaneState;
    /**
     * Persisted move-list mode. handleIncomingIntent reopens the saved game with its report when
     * it is 1 and the latest single game when it is 0; edits, undo and report display set it to 1.
     */
    public volatile MoveListSettings moveListModel;
    public volatile CoordinatesState coordinatesState;

    /**
     * Model behind the move list, built in initBoardPosition. Navigation, touch handling and the
     * edit handlers read its main-line map (token id to move node plus the FEN before it), its
     * token nodes and its branches. releaseBoard sets it to null.
     */
    private BoardPosition moveListPane;

    /**
     * Guards the lazy creation of webView in getWebView.
     */
    private final Object lock = new Object();
    /**
     * Serializes loadSelectedEngine, so the shutdown and start steps of two engine starts cannot
     * interleave.
     */
    private final Object analysisLock = new Object();
    /**
     * Guards the replacement of backgroundExecutor2 in ensureExecutor.
     */
    private final Object executorLock = new Object();
    /**
     * Held while updateMoveList resets and renders the move list pane.
     */
    private final Object dialogLock = new Object();
    /**
     * Held while validateAndStartAnalysis dismisses the options dialog and launches the thread
     * that starts the background analysis.
     */
    private final Object analysisLock2 = new Object();

    private volatile boolean boardChanged = false;

    /**
     * True while a rewarded ad request is in flight. loadRewardedAd claims it with compareAndSet,
     * the load callbacks release it, and onResume forces it back to false.
     */
    private AtomicBoolean adLoading = new AtomicBoolean(false);

    /**
     * 1-based number of the shown game within pgnDatabase; callers convert it with gameNumber - 1
     * before calling selectGame.
     */
    private volatile int gameNumber;
    /**
     * Pause between autoplay steps in milliseconds. It is read in loadSettings and again in
     * onResume, so a changed preference takes effect after returning from settings.
     */
    private volatile long autoplayDelayMillis;
    // set once the report dialog of the current background analysis is shown; reset when one starts or connects
    private volatile boolean reportShown = false;
    /**
     * Progress dialog shown while the background analysis service is being started;
     * stopBackgroundAnalysisProgressDialog closes it.
     */
    private volatile Dialog backgroundAnalysisDialog;
    private volatile int boardPositionId;
    /**
     * One-shot request consumed by onPageFinished. When it is set, the next finished page load
     * posts ShowMoveSelectionAfterCommentsColorChangeEvent so the selection is drawn again on the
     * new page.
     */
    private volatile boolean showSelectionAfterColorChange;
    /**
     * One-shot request set by handleHumanFreeMove. The next onPageFinished clears it and posts the
     * board's selected id, so the newly inserted move is highlighted once the rewritten move list
     * has loaded.
     */
    private volatile boolean updateHumanMoveSelection;
    public volatile GeneralSettings generalSettings;
    public volatile EngineSettings engineSettings;
    private AtomicBoolean stateFlag = new AtomicBoolean(false);
    private volatile boolean lineAvailable;
    private ConsentManager consentManager;

    /**
     * EventBus picks this overload by its EditTagPairsEvent parameter type. It runs on a bus
     * background thread, so TagEditor.editTagPairs does its work away from the menu click that
     * posted the event.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void doEditTagPairsHandleEvent(final EditTagPairsEvent event) {
        TagEditor.editTagPairs(this, currentGame, firebaseAnalytics);
    }

    /**
     * Posted by onServiceConnected once the game file is saved for the service. It shows the
     * loading overlay and an info snackbar, while the ASYNC backend event posted right after it
     * makes the actual binder call.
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
     * Runs off the main thread. It does nothing while no service is bound (analysisBinderHost is null),
     * and any error raised while stopping is dropped.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleStopBackgroundAnalysisEvent(final UserStoppedCurrentBackgroundAnalysisEvent event) {
        try {
            if (analysisBinderHost != null) {
                analysisBinderHost.stopAnalysis();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Main-thread step of tag editing: shows the edit dialog for the game and the tag pairs
     * carried by the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void doEditTagPairsHandleEvent(final ProcessEditTagPairsEvent event) {
        TagEditor.showEditDialog(this, event.getGame(), event.getTagPairs(), firebaseAnalytics);
    }

    /**
     * Unbinds the analysis service off the main thread; unbindAnalysisService ignores the call
     * when no connection is held.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleStopBackgroundAnalysisEvent(final UnbindActivityEvent event) {
        unbindAnalysisService();
    }

    /**
     * ASYNC mode hands this to a separate thread, so the binder call never blocks the poster. If
     * analysisBinderHost is still null, the resulting exception is swallowed and no analysis starts.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleStartBackgroundAnalysisEvent(final StartBackgroundAnalysisEventBackend event) {
        try {
            analysisBinderHost.startAnalysis(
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
     * Undoes disableButton: the button becomes clickable and enabled again and loses its grey
     * filter.
     */
    private void enableButton(final AppCompatImageButton button) {
        button.setClickable(true);
        button.setEnabled(true);
        button.clearColorFilter();
    }

    /**
     * Runs on backgroundExecutor2 from onAnalyzeStartStop, which queues it only when the engine is
     * not searching, so the toggle here starts a search on the board's position. isStopped is
     * tested once without the lock and again under it, because another thread may stop the engine
     * in between.
     */
    private void stopEngineIfRunning() {
        try {
            final UciEngine engine = AnalysisManager.getInstance().getEngine();
            if (engine != null && !engine.isStopped()) {
                engine.lock.lock();
                try {
                    if (!engine.isStopped()) {
                        toggleEngineAnalysis(false);
                    }
                } finally {
                    engine.lock.unlock();
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Sets the play button image. A failed lookup or cast is ignored, so the autoplay code can
     * call this with any layout.
     */
    private void setPlayButtonIcon(final int iconResId) {
        try {
            ((AppCompatImageButton) findViewById(IdIds.play_button)).setImageResource(iconResId);
        } catch (Exception e) {
            // ignore
        }
    }

    // closes a second instance started from the launcher on top of an existing task
    private boolean finishIfLaunchedAgain() {
        // If other activities already sit below this one in the task and the intent is the plain
        // launcher MAIN intent, this copy closes itself and onCreate returns at once, leaving the
        // existing screen in front.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String action = intent.getAction();
            if (intent.hasCategory("android.intent.category.LAUNCHER") && action != null
                    && action.equals("android.intent.action.MAIN")) {
                finish();
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the analyse button. The click is ignored while the button is hidden, and it needs
     * both a live engine and a selected engine configuration. A searching engine is stopped right
     * here on the UI thread, while a start is queued on backgroundExecutor2. If the submit throws
     * because the executor is missing, a new executor is created but that click is not replayed.
     */
    private void onAnalyzeStartStop(final View view) {
        FirebaseEvents.logItemSelected(firebaseAnalytics, "analyze_start_stop");
        AnalyticsTracker.trackEvent("analyze_start_stop");
        if (view != null && view.getVisibility() != View.VISIBLE) {
            return;
        }
        final AnalysisManager manager = AnalysisManager.getInstance();
        if (manager.getEngine() != null && findSelectedEngine() != null) {
            if (manager.getEngine() != null && manager.getEngine().searching) {
                toggleEngineAnalysis(true);
                return;
            }
            try {
                backgroundExecutor2.submit(() -> stopEngineIfRunning());
            } catch (Exception e) {
                if (backgroundExecutor2 == null) {
                    ensureExecutor(null);
                }
            }
            return;
        }
        AppUtils.showSnackbarById(this, 0, getResources().getString(StringIds.no_engine_selected), android.R.id.content);
    }

    /**
     * Stores the autoplay active flag at once, so onResume and updateAutoplayButton see the same
     * value after a restart.
     */
    private void setAutoplayActive(final boolean active) {
        try {
            autoplayState.active = active;
            autoplayState.save(this);
        } catch (Exception e) {
            // ignore
        }
    }

    // the last selected engine of the stored list, or null
    private EngineConfig findSelectedEngine() {
        EngineConfig selected = null;
        // Reads the stored engine list afresh on every call; when several entries claim to be
        // selected, the loop keeps the last one.
        for (final EngineConfig config : new EngineLocator().findEngines(this, new GameFileStore())) {
            if (config.isSelected()) {
                selected = config;
            }
        }
        return selected;
    }

    /**
     * Callback of MobileAds.initialize; it only logs the reported status.
     */
    private static void logAdmobStatus(final InitializationStatus status) {
        Log.i("LUCIAN MUSCA", "Admob status is " + status);
    }

    /**
     * Only informs the board view; toggleEnginePane makes the layout changes themselves.
     */
    private void setEnginePaneVisible(final boolean enabled) {
        boardView.setEnginePaneVisibility(enabled);
    }

    /**
     * Text shown instead of engine lines when the position has no legal moves. When checkmate is
     * true, side to move 0 gives the White message and any other side the Black one; otherwise the
     * text reports stalemate.
     */
    private SpannableStringBuilder buildGameEndText(final Position position, final boolean checkmate) {
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        final int start = builder.length();
        if (checkmate) {
            if (position.getSideToMove() == 0) {
                builder.append("White is checkmated.");
            } else {
                builder.append("Black is checkmated.");
            }
        } else {
            builder.append("Stalemate.");
        }
        // With SPAN_INCLUSIVE_EXCLUSIVE, text appended right after the message does not take on
        // its color or its bold style.
        builder.setSpan(new ForegroundColorSpan(Color.BLACK), start, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Body of each delayed autoplay step. If autoplay was switched off after the step was posted,
     * the step does nothing.
     */
    private void continueAutoplayIfActive() {
        try {
            if (autoplayState.active) {
                advanceAutoplay();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Reapplies the stored flip state to the board; refreshBoardForNextPrevGameChange calls it
     * after installing a new board model.
     */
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

    /**
     * Runs on its own thread from startInitialLoad, only on a fresh start, and asks the
     * application object to load the opening with the given code.
     */
    private void loadDefaultOpening() {
        CoolMoveListApplication.getInstance().loadOpening("A00", this);
    }

    /**
     * Stacks two layers in a FrameLayout: the normal content and, above it, a dark translucent
     * full-screen layer with its own toolbar whose only menu item stops the background analysis.
     * The layer swallows every touch and is shown only if the analysis service is already running
     * when the layout is built, which keeps the screen locked while the service works.
     */
    private void buildContentLayout() {
        final FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
        frameLayout.addView(inflater.inflate(LayoutIds.content_main, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final View fullscreenView = inflater.inflate(LayoutIds.fullscreen, null);
        fullscreenView.setBackgroundColor(Color.argb(150, 35, 35, 35));
        setupToolbar((Toolbar) fullscreenView.findViewById(IdIds.toolbar));
        fullscreenView.setOnTouchListener((v, event) -> consumeTouch(v, event));
        fullscreenView.setVisibility(AppUtils.isServiceRunning(this, BackgroundAnalysisService.class) ?
                View.VISIBLE : View.GONE);
        frameLayout.addView(fullscreenView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.setContentView(frameLayout);
    }

    /**
     * Double-checked lazy setup. The volatile read avoids locking once the view exists, and the
     * second check under lock stops two threads from configuring the view twice.
     */
    private WebView getWebView() {
        if (webView == null) {
            synchronized (lock) {
                if (webView == null) {
                    setupWebView();
                }
            }
        }
        return webView;
    }

    /**
     * Handles two layouts. With main_layout present, the board guideline is set to the usable
     * height divided by the screen width: for example, 1080 px of height minus a 220 px offset,
     * over 2000 px of width, gives 0.43. Without main_layout, zoom steps are derived from width
     * over usable height and written into the static BoardBackendModel.ZOOM_OPTIONS, which
     * applyBoardZoom and toggleEnginePane read later.
     */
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
                // Example: a width of 1080 px and a height of 2000 px with a 275 px offset leave
                // 1725 px, so percent is about 62.6. Being at least 25, it uses 5-point steps, and
                // the options become 52.6, 57.6, 62.6, 47.6 and 42.6 for indexes 0 to 4, so index
                // 2 is the largest and index 4 the smallest.
                final float percent = metrics.widthPixels / availableHeight * 100.0F;
                final float step;
                if (percent >= 25.0F) {
                    step = 5.0F;
                } else {
                    step = 2.5F;
                }
                // The writes need ZOOM_OPTIONS to have at least five entries; any entries after
                // index 4 stay 0.
                final float[] zoomOptions = new float[BoardBackendModel.ZOOM_OPTIONS.length];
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
        refreshBoard();
    }

    /**
     * LinkMovementMethod makes the link spans in the principal variation and evaluation views
     * clickable, and both views share the accent chosen by colorIndex.
     */
    private void applyLinkStyling() {
        try {
            final TextView bestLine = (AppCompatTextView) findViewById(IdIds.principal_variation);
            final TextView evalLine = (AppCompatTextView) findViewById(IdIds.evaluation);
            final MovementMethod m = LinkMovementMethod.getInstance();
            evalLine.setMovementMethod(m);
            bestLine.setMovementMethod(m);
            final int[] colors = MainActivity.pvColors;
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
        // Walks the top-level nodes of the main line in order, remembering the last MoveNumberNode
        // seen, and stops just before the node whose id matches the given one.
        for (final MoveNode current : game.getTree().getRoot().getNodes()) {
            if (node != null && current.id == node.id) {
                break;
            }
            if (current instanceof MoveNumberNode) {
                moveNumber = ((MoveNumberNode) current).getNumber().intValue();
            }
        }
        // When no number node comes before that point, the number is derived instead. From the
        // standard start position it comes from the board counter: counter 5 gives (5 - 1) / 2 + 1
        // = 3. From any other FEN it is the sixth field, the full-move number.
        if (moveNumber == -1) {
            if (StringUtils.areEqual("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1",
                    boardView.getBoardBackendModel().startingFen)) {
                return (boardView.getMoveCounter() - 1) / 2 + 1;
            }
            return Integer.parseInt(boardView.getBoardBackendModel().startingFen.split("\\s+")[5]);
        }
        if (node != null) {
            return moveNumber;
        }
        // After the last move, a move whose MoveCodec side is not 1 opens a new move number, so a
        // last number of 12 becomes 13, while side 1 keeps 12.
        return MoveCodec.getSide(move) != 1 ? moveNumber + 1 : moveNumber;
    }

    /**
     * Positive button of the exit confirmation: closes the dialog, then performs the real back
     * press that onBackPressed replaced.
     */
    private void onDialogConfirmed(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
        callSuperBackPressed();
    }

    /**
     * The preference holds the percentage as a string, default "100". A value that does not parse
     * leaves the WebView's current text zoom unchanged.
     */
    private void applyMoveListZoom(final WebSettings settings) {
        try {
            settings.setTextZoom(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("pref_movelist_zoom_level", "100")));
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Counts 1 to 9 return exactly that many line views. The last branch fills all ten and is the
     * one taken for count 10, which onSaveInstanceState and highlightCandidateMoves pass.
     */
    private AppCompatTextView[] getPvTextViews(final int count) {
        final AppCompatTextView[] views = new AppCompatTextView[count];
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

    /**
     * Clears the shared engine reference before shutting the process down, so code that looks up
     * the engine meanwhile finds none rather than a dying one. onDestroy runs this on a fresh
     * thread.
     */
    private static void shutdownEngine() {
        final UciEngine engine = AnalysisManager.getInstance().getEngine();
        AnalysisManager.getInstance().setEngine(null);
        EngineLifecycle.shutdown(engine);
    }

    private void styleTextView(Typeface typeface, AppCompatTextView viewById, float textSize) {
        viewById.setTypeface(typeface);
        viewById.setTextColor(Color.BLACK);
        // The size is in sp, so it follows the font scale the user has set.
        viewById.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    /**
     * Called once in onCreate. If the stored autoplay state is active, the pause icon is shown and
     * autoplay restarts unless it is already running; otherwise the play icon is shown and the
     * overlay buttons are disabled with the stored flag cleared.
     */
    private void updateAutoplayButton() {
        final AppCompatImageButton playButton = (AppCompatImageButton) findViewById(IdIds.play_button);
        try {
            if (autoplayState.active) {
                playButton.setImageResource(DrawableIds.ic_pause);
                if (!autoplayState.running) {
                    startAutoplay();
                }
            } else {
                playButton.setImageResource(DrawableIds.ic_play);
                hideOverlayButtons(true);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * OK button of the notifications-disabled warning. The user is only told that notifications
     * are off, and the options dialog still opens afterwards if the background-analysis feature is
     * allowed.
     */
    private void onBackgroundAnalysisChosen(final AnalysisManager manager, final DialogInterface dialogInterface, final int which) {
        try {
            dialogInterface.dismiss();
        } catch (Exception e) {
            // ignore
        }
        if (!PermissionChecker.isFeatureEnabled(this, remoteConfig, FeatureType.GAME_ANALYSIS_BACKGROUND)) {
            return;
        }
        showBackgroundAnalysisDialog(manager);
    }

    /**
     * Toolbar of the full-screen overlay; its stop menu item is the only control reachable while
     * the overlay blocks the screen.
     */
    private void setupToolbar(final Toolbar toolbar) {
        toolbar.setTitle(StringIds.app_name);
        toolbar.setOnMenuItemClickListener(item -> MainActivity.this.handleStopMenu(item));
        toolbar.inflateMenu(MenuIds.stop);
    }

    /**
     * The bundle is not read here. This only reloads the stored settings and registers the
     * analysis receiver; restoreState2 applies the bundle later.
     */
    private void restoreState(final Bundle savedInstanceState) {
        restoreReceiverAndRefresh();
    }

    /**
     * Started on its own thread from onResume; refreshTitleForMainActivity sets the title on the
     * main thread when the posted event arrives.
     */
    private void refreshActivityTitle() {
        AppUtils.postEvent(new RefreshActivityTitleInMainActivityEvent(createGameContext().getGameNumber()));
    }

    /**
     * Builds the background-analysis options dialog with the current engine's name, whole-game
     * mode preselected, and both radio buttons wired to updateOptionVisibility. The Start button
     * runs validateAndStartAnalysis.
     */
    private void showBackgroundAnalysisDialog(final AnalysisManager manager) {
        final View view = ((LayoutInflater) getSystemService("layout_inflater")).inflate(LayoutIds.background_analysis_dialog, null);
        try {
            final String engineName = manager.getEngine().getEngineInfo().getName();
            ((AppCompatTextView) view.findViewById(IdIds.engine_name)).setText(engineName);
        } catch (Exception e) {
            // ignore
        }
        analysisDialog = AppUtils.createOptionsDialog(getString(StringIds.background_analysis), getString(StringIds.start), this, view,
                clicked -> validateAndStartAnalysis(view, manager, clicked), StyleIds.dialog_theme);
        try {
            final View.OnClickListener listener = clicked -> updateOptionVisibility(view, clicked);
            final AppCompatRadioButton wholeGameButton = (AppCompatRadioButton) view.findViewById(IdIds.whole_game_radio);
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

    /**
     * Shows or hides the loading layout; errors such as a missing view are ignored.
     */
    private void setLoadingVisible(final boolean enabled) {
        try {
            findViewById(IdIds.loading_layout).setVisibility(enabled ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Runs on its own thread from onResume, with the play button's tag. It reloads an invalid
     * collection, shows the engine name, and, unless the background service runs, resubmits
     * analysis in three cases: the tag equals ic_analyze and the engine is idle; the engine is
     * searching a FEN other than the board's; or its multi-PV count differs from the preference
     * plus one (a stored 2 means 3 lines).
     */
    private void refreshAnalysisState(final Integer iconResId) {
        try {
            ensureDatabaseLoaded();
        } catch (Exception e) {
            // ignore
        }
        try {
            // With no engine selected, the analyse icon goes back to inactive and the header is
            // blanked to a single space before the board is refreshed.
            if (findSelectedEngine() == null) {
                updateButtonIcon(true);
                try {
                    runShowText(" ");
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
            runShowText(AnalysisManager.getInstance().getEngine().getEngineInfo().getName());
        } catch (Exception e) {
            // ignore
        }
        try {
            if (iconResId != null &&
                    iconResId.intValue() == DrawableIds.ic_analyze &&
                    AnalysisManager.getInstance().getEngine() != null &&
                    !AnalysisManager.getInstance().getEngine().searching) {
                if (!AppUtils.isServiceRunning(this, BackgroundAnalysisService.class)) {
                    try {
                        submitAnalysisTask();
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
            if (AnalysisManager.getInstance().getEngine() != null &&
                    AnalysisManager.getInstance().getEngine().searching &&
                    !StringUtils.areEqual(AnalysisManager.getInstance().getEngine().getPositionFen(), boardView.getFen())) {
                if (!AppUtils.isServiceRunning(this, BackgroundAnalysisService.class)) {
                    try {
                        submitAnalysisTask();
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
            final int multiPv = PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_multi_pv", 2) + 1;
            if (AnalysisManager.getInstance().getEngine() != null &&
                    AnalysisManager.getInstance().getEngine().searching &&
                    multiPv != AnalysisManager.getInstance().getEngine().getMultiPv() &&
                    !AppUtils.isServiceRunning(this, BackgroundAnalysisService.class)) {
                submitAnalysisTask();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /*
     * method shows an error and returns true if no games are loaded
     */
    private boolean checkGameLoaded() {
        // Rebinds to a running analysis service first, so the next-game and previous-game menu
        // clicks also reattach to a service started earlier.
        rebindService();

        if (pgnDatabase == null) {
            AppUtils.showSnackbarById(this,
                    0,
                    getResources().getString(Strings.errorNoGameLoaded),
                    android.R.id.content);
            return true;
        }
        return false;
    }

    /*
     * method restores ui state
     */
    private void restoreState2(Bundle savedInstanceState) {
        // Applies only a bundle from a recreated activity. onCreate calls this after
        // handleIncomingIntent, so the saved board position wins over the one the intent loaded.
        if (savedInstanceState == null) return;

        /*
         * restore all menu objects with try-catch statement
         */

        // restore arrow display
        try {
            boardView.setDrawArrowEnabled(AppUtils.isArrowEnabled(this));
        } catch (Exception ignored) {
        }

        // restore display of legal moves
        try {
            boardView.setDrawLegalMovesEnabled(AppUtils.isLegalMovesShown(this));
        } catch (Exception ignored) {
        }

        // restore game mode
        try {
            // getInt returns 0 when the key is missing, so a bundle without a saved mode gives
            // mode 0.
            boardView.setMode(savedInstanceState.getInt("move_mode"));
        } catch (Exception ignored) {
        }

        // restore move counter
        try {
            boardView.setMoveCounter(savedInstanceState.getInt("move_counter"));
        } catch (Exception ignored) {
        }

        // re-select the last token
        try {
            // selectedTokenState was restored from preferences by loadSettings earlier in
            // onCreate. A token id that does not parse skips both this call and the flag below.
            boardView.setSelectedId(Integer.parseInt(selectedTokenState.tokenId));
            // the page the new activity loads shows the selection again once it has finished
            showSelectionAfterColorChange = true;
        } catch (Exception ignored) {
        }

        // set current game position
        try {
            // The standard starting position is the fallback when no FEN was saved.
            boardView.setFen(savedInstanceState.getString("fen",
                    "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"));
        } catch (Exception ignored) {
        }

        // restore square indicators
        try {
            // Each square defaults to -1 when its key is missing.
            boardView.setHighlightedSquares(
                    savedInstanceState.getInt("square_source", -1),
                    savedInstanceState.getInt("square_dest", -1)
            );
        } catch (Exception ignored) {
        }

        // restore analysis indicators
        try {
            boardView.setAnalysisFen(savedInstanceState.getString("analysis_fen"));
        } catch (Exception ignored) {
        }

        // restore move string
        try {
            boardView.setAnalysisMove(savedInstanceState.getString("analysis_move"));
        } catch (Exception ignored) {
        }

        // restore analysis button icon
        try {
            // The active icon is shown only when the saved flag says analysis was running;
            // updateButtonIcon(false) selects the active icon.
            if (savedInstanceState.getBoolean("position_analysis_boolean_key",
                    false)) {
                updateButtonIcon(false);
            }
        } catch (Exception ignored) {
        }

        // restore position evaluation text
        try {
            CharSequence evalText = savedInstanceState.getCharSequence("position_analysis_string_key_sum",
                    null);
            if (evalText != null) {
                ((AppCompatTextView) findViewById(Ids.positionAnalysisSummary)).setText(evalText);
            }
        } catch (Exception ignored) {
        }

        // restore analysis lines counter and text
        try {
            // Without a saved count every line stays visible, because 10 covers all ten views;
            // with a saved count of 3, only the first three lines are shown again.
            int counter = savedInstanceState.getInt("position_analysis_string_key_counter",
                    10);

            restoreLineText(0, counter, Ids.analysisLine1,
                    savedInstanceState, "position_analysis_string_key_1");
            restoreLineText(1, counter, Ids.analysisLine2,
                    savedInstanceState, "position_analysis_string_key_2");
            restoreLineText(2, counter, Ids.analysisLine3,
                    savedInstanceState, "position_analysis_string_key_3");
            restoreLineText(3, counter, Ids.analysisLine4,
                    savedInstanceState, "position_analysis_string_key_4");
            restoreLineText(4, counter, Ids.analysisLine5,
                    savedInstanceState, "position_analysis_string_key_5");
            restoreLineText(5, counter, Ids.analysisLine6,
                    savedInstanceState, "position_analysis_string_key_6");
            restoreLineText(6, counter, Ids.analysisLine7,
                    savedInstanceState, "position_analysis_string_key_7");
            restoreLineText(7, counter, Ids.analysisLine8,
                    savedInstanceState, "position_analysis_string_key_8");
            restoreLineText(8, counter, Ids.analysisLine9,
                    savedInstanceState, "position_analysis_string_key_9");
            restoreLineText(9, counter, Ids.analysisLine10,
                    savedInstanceState, "position_analysis_string_key_10");
        } catch (Exception ignored) {
        }

        // set Activity for engine callback
        try {
            AnalysisManager.getInstance().getEngine().setActivity(this);
        } catch (Exception ignored) {
        }

        // restore engine name and status
        try {
            CharSequence engineName = savedInstanceState.getCharSequence(
                    "position_engine_name_key", null);
            // When no engine name was saved, the running engine's name is used, or a single space
            // when there is no engine.
            if (engineName == null) {
                try {
                    engineName = AnalysisManager.getInstance()
                            .getEngine().getEngineInfo().getName();
                } catch (Exception e) {
                    engineName = new SpannableStringBuilder(" ");
                }
            }

            CharSequence engineStatus = savedInstanceState.getCharSequence(
                    "position_engine_summary_key", null);
            if (engineStatus == null) {
                engineStatus = new SpannableStringBuilder(" ");
            }
            updateHeaderAndStatus(engineName.toString(), (SpannableStringBuilder) engineStatus);
        } catch (Exception ignored) {
        }

        // Marks the engine views as restored. It is reached only when a bundle was given, because
        // the method returns at the top otherwise.
        engineLoaded = true;
    }

    /*
     * consume touch event
     */
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

    /*
     * initialize ad state and consent
     */
    private void initState() {
        // The ad flag and managers are created first because the consent callbacks and initAds use
        // them. showConsentFlow starts an asynchronous consent request, and ads are initialized
        // right away when the data repository reports needsConsent; adLoaded keeps later callbacks
        // from initializing again.
        adLoaded = new AtomicBoolean(false);
        adManager = DataRepository.getInstance(getApplicationContext());
        consentManager = new ConsentManager(getApplicationContext());

        showConsentFlow(1);

        if (adManager.needsConsent()) {
            initAds();
        }
    }

    /*
     * method handles the menu item that stops background analysis
     */
    private boolean handleStopMenu(MenuItem item) {
        // Stop ongoing pgn analysis
        // The menu item is always reported as handled, even for other ids or when the stop fails.
        if (item.getItemId() == Ids.menuStopBackgroundAnalysis) {
            // Hides the loading overlay first, then posts the stop request only when the service
            // is actually running; handleStopBackgroundAnalysisEvent delivers it to the binder off
            // the main thread.
            try {
                setLoadingVisible(false);
                if (AppUtils.isServiceRunning(this,
                        BackgroundAnalysisService.class)) {
                    // then just announce we should stop it
                    AppUtils.postEvent(
                            new UserStoppedCurrentBackgroundAnalysisEvent());
                }
            } catch (Exception ignored) {
            }
        }

        return true;
    }

    /*
     * method shows error message in UI
     */
    private void showErrorMessage(Exception e) {
        // Shows the exception message inside the generic error text; a null message is passed to
        // the format unchanged.
        AppUtils.showSnackbarById(this,
                                  0,
                                  getResources().getString(Strings.errorWithMessage,
                                                           e.getMessage()
                                  ),
                                  android.R.id.content
                );
    }

    /*
     * method that applies selection, particularly new line
     * and a possible game mode
     */
    private void applyGameSelection(MoveNode newSelectedToken,
                                    PgnGame game,
                                    Boolean isAnalysisMode
                                   ) {

        // Runs on bus background threads after edits. Node ids are assigned again first, so nodes
        // inserted by the edit have ids before the board selects one by id. Then mode 1 is stored,
        // the selection and board mode are set (a null isAnalysisMode keeps the current mode), the
        // move list is rendered, and the game becomes current and is saved.
        PgnParser.assignNodeIds(game.getTree());

        try {
            setMoveListMode(1);
        } catch (Exception ignored) {
        }

        // re-select the last token
        if (newSelectedToken != null) {
            boardView.setSelectedId(newSelectedToken.id);
        }

        // set game mode for BoardView
        if (isAnalysisMode != null) {
            if (isAnalysisMode)
                boardView.setMode(BoardBackendModel.MODE_SELECTED);
            else
                boardView.setMode(BoardBackendModel.MODE_COUNTER);
        }

        // flag, indicates that the game state changed
        boardChanged = true;

        updateMoveList(game);

        // update current game
        currentGame = game;

        AppUtils.saveGame(this, game);
    }

    /*
     * method ensures executor is available
     */
    private void ensureExecutor(Bundle savedInstanceState) {
        // On a fresh start (no bundle), a new executor replaces any existing one; when restoring,
        // one is created only if none exists. onAnalyzeStartStop and submitAnalysisTask also call
        // this with null after a submit fails on a missing executor.
        synchronized (executorLock) {
            try {
                if (savedInstanceState == null || backgroundExecutor2 == null) {
                    backgroundExecutor2 = Executors.newSingleThreadExecutor();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /*
     * method starts background analysis using the foreground service
     */
    private void runBackgroundAnalysis(AnalysisManager manager,
                                       int modeId,
                                       String timeMinText,
                                       String timeMaxText,
                                       String depthMinText,
                                       String depthMaxText) {
        try {
            // Runs on the thread started by validateAndStartAnalysis. Any local search is stopped
            // first, then a connection is prepared from the dialog values, with fallbacks of 1000
            // and 1500 for the time bounds and 10 and 12 for the depth bounds.
            stopRunningEngine(manager);

            createServiceConnection(
                    modeId == Ids.radioTimeMode,
                    AppUtils.parseIntOr(timeMinText, 1000),
                    AppUtils.parseIntOr(timeMaxText, 1500),
                    AppUtils.parseIntOr(depthMinText, 10),
                    AppUtils.parseIntOr(depthMaxText, 12)
            );

            // without a connection just close the progress dialog
            if (serviceConnection == null) {
                // stop progress dialog
                AppUtils.postEvent(
                        new ProgressDialogStoppingBackgroundAnalysisEvent()
                );
                // Show a message
                getMainHandler().post(() -> showServiceUnavailableMessage());
                return;
            }

            // analysis service will be started
            Intent intent = new Intent(this,
                    BackgroundAnalysisService.class);
            // The service is started as a foreground service and then bound; the connection
            // callback saves the game and triggers the analysis.
            intent.setAction("com.example.chess.analyzeyourchess.backgroundanalysis");
            intent.setPackage("com.example.chess.analyzeyourchess");
            intent.addCategory("com.example.chess.analyzeyourchess.service");
            startForegroundService(intent);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            // show error message
            String errorTitleStr = StringUtils.isEmpty(e.getMessage()) ?
                    getString(Strings.errorUnknown)
                    : e.getMessage();
            // Any error becomes a message on the main thread, using a generic text when the
            // exception has no message.
            getMainHandler().post(() -> showErrorToast(errorTitleStr));
        }
    }

    /*
     * method loads the game with the given number
     */
    private void selectGame(int number) {
        // Numbers outside 0 to count-1 are ignored. This needs pgnDatabase to be non-null, so
        // callers check it first.
        if (number < 0 || number >= pgnDatabase.getGameCount()) return;

        // openGame reparses the chosen game from the collection's file; when the collection
        // reports isReversed, the body is read from latest_pgn_body.dat in the files directory
        // instead.
        PgnGame tree = pgnDatabase.getGame(number);

        openGame(tree, null, pgnDatabase.isReversed());
    }

    /**
     * Load rewarded advertisement if none is loaded yet
     */
    private void loadRewardedAd() {
        // Nothing is requested while an ad is already loaded.
        if (rewardedAd == null) {
            // a load is already in progress, skip
            if (!adLoading.compareAndSet(false, true)) {
                return;
            }
            AdRequest adRequest = new AdRequest.Builder().build();
            // Both callbacks release adLoading, so a failed request does not block later attempts;
            // a successful load stores the ad for doShowAdFromEventBus.
            RewardedAd.load(this,
                    getBannerAdUnitId(),
                    adRequest,
                    new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(RewardedAd ad) {
                            rewardedAd = ad;
                            adLoading.set(false);
                            AnalyticsUtils.logAnalyticsEvent(firebaseAnalytics,
                                    "ad_loaded");
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            rewardedAd = null;
                            adLoading.set(false);
                            AnalyticsUtils.logAnalyticsEvent(firebaseAnalytics,
                                    "ad_failed_to_load");
                        }
                    });
        }
    }

    private void initAppCenter() {
        // start app center
        try {
            // Starts the App Center analytics and crash modules for the whole application; a
            // failure is ignored so the screen still opens.
            AppCenter.start(
                    getApplication(),
                    "<APP_CENTER_APP_SECRET>",
                    Analytics.class, Crashes.class
            );
        } catch (Exception ignored) {
        }
    }

    /*
     * method validates input for each mode and executes analysis if validation
     * passes
     */
    private void validateAndStartAnalysis(View v,
                                          AnalysisManager manager,
                                          View btnGo) {
        // Only the fields of the chosen mode are validated. Time mode needs a minimum of 1000 to
        // 6000 and a maximum of 1250 to 7500; depth mode needs a minimum of 10 to 16 and a maximum
        // of 10 to 20. Each maximum is also checked against its minimum with percentageWarning,
        // using 125 for time and 100 for depth. The values of the other mode are passed on
        // unchecked.
        try {
            // get selected mode
            RadioGroup modeGroup = (RadioGroup) v.findViewById(Ids.analysisModeGroup);
            int modeId = modeGroup.getCheckedRadioButtonId();

            // get input fields
            AppCompatEditText timeMinField = (AppCompatEditText) v.findViewById(Ids.timeMinInput);
            AppCompatEditText timeMaxField = (AppCompatEditText) v.findViewById(Ids.timeMaxInput);
            AppCompatEditText depthMinField = (AppCompatEditText) v.findViewById(Ids.depthMinInput);
            AppCompatEditText depthMaxField = (AppCompatEditText) v.findViewById(Ids.depthMaxInput);

            // fetch values
            String timeMin = AppUtils.getTextOrEmpty(timeMinField);
            String timeMax = AppUtils.getTextOrEmpty(timeMaxField);
            String depthMin = AppUtils.getTextOrEmpty(depthMinField);
            String depthMax = AppUtils.getTextOrEmpty(depthMaxField);

            if (modeId == Ids.radioTimeMode) {
                String timeMinError = AnalysisMessages.rangeError(this,
                        getString(Strings.labelTimeMin),
                        timeMin,
                        1000,
                        6000);
                if (StringUtils.isNotEmpty(timeMinError)) {
                    // All four error markers are cleared before one is set, so only the first
                    // failing field shows an error and takes the focus.
                    AppUtils.clearErrors(timeMinField, timeMaxField, depthMinField, depthMaxField);
                    AppUtils.requestFocusQuietly(timeMinField);
                    timeMinField.setError(timeMinError);
                    return;
                }

                String timeMaxError = AnalysisMessages.rangeError(this,
                        getString(Strings.labelTimeMax),
                        timeMax,
                        1250,
                        7500);
                String timeOrderError = "";
                // The order check runs only when the maximum is within its range, and both
                // messages are joined into one error on the maximum field.
                if (StringUtils.isEmpty(timeMaxError)) {
                    timeOrderError = AnalysisMessages.percentageWarning(this,
                            getString(Strings.labelTimeMax),
                            getString(Strings.labelTimeMin),
                            timeMax,
                            timeMin, 125);
                }
                if (StringUtils.isNotEmpty(timeMaxError)
                        || StringUtils.isNotEmpty(timeOrderError)) {
                    AppUtils.clearErrors(timeMinField, timeMaxField, depthMinField, depthMaxField);
                    AppUtils.requestFocusQuietly(timeMaxField);
                    timeMaxField.setError(AnalysisMessages.joinMessages(timeMaxError, timeOrderError));
                    return;
                }
            } else if (modeId == Ids.radioDepthMode) {
                String depthMinError = AnalysisMessages.rangeError(this,
                        getString(Strings.labelDepthMin),
                        depthMin,
                        10,
                        16);
                if (StringUtils.isNotEmpty(depthMinError)) {
                    AppUtils.clearErrors(timeMinField, timeMaxField, depthMinField, depthMaxField);
                    AppUtils.requestFocusQuietly(depthMinField);
                    depthMinField.setError(depthMinError);
                    return;
                }

                String depthMaxError = AnalysisMessages.rangeError(this,
                        getString(Strings.labelDepthMax),
                        depthMax,
                        10,
                        20);
                String depthOrderError = "";
                if (StringUtils.isEmpty(depthMaxError)) {
                    depthOrderError = AnalysisMessages.percentageWarning(this,
                            getString(Strings.labelDepthMax),
                            getString(Strings.labelDepthMin),
                            depthMax,
                            depthMin, 100);
                }
                if (StringUtils.isNotEmpty(depthMaxError)
                        || StringUtils.isNotEmpty(depthOrderError)) {
                    AppUtils.clearErrors(timeMinField, timeMaxField, depthMinField, depthMaxField);
                    AppUtils.requestFocusQuietly(depthMaxField);
                    depthMaxField.setError(AnalysisMessages.joinMessages(depthMaxError, depthOrderError));
                    return;
                }
            }

            // start thread
            synchronized (analysisLock2) {
                try {
                    dismissDialog();
                    // A new run gets a fresh report flag, so showReport will display this run's
                    // report.
                    reportShown = false;

                    // show a progress dialog
                    AppUtils.postEvent(
                            new ProgressDialogStartingBackgroundAnalysisEvent());

                    // Stopping the engine and binding the service happen off the UI thread.
                    new Thread(() -> runBackgroundAnalysis(manager,
                            modeId, timeMin,
                            timeMax, depthMin,
                            depthMax)).start();
                } catch (Exception ignored) {
                    // If launching fails, the progress dialog that was just posted is closed
                    // again.
                    AppUtils.postEvent(
                            new ProgressDialogStoppingBackgroundAnalysisEvent());
                }
            }
        } catch (Exception ignored) {
        }
    }

    /*
     * method shows the loading state if background analysis is running
     */
    private void reattachIfRunning() {
        // Called at the end of onCreate: a service still running from earlier brings back the
        // loading overlay.
        try {
            if (AppUtils.isServiceRunning(this,
                    BackgroundAnalysisService.class)
            ) {
                setLoadingVisible(true);
            }
        } catch (Exception ignored) {
        }
    }

    /*
     * method executes analysis in background
     */
    private void runInBackground(boolean isGameLoaded) {
        try {
            // startEngine loads the engine on a plain thread; the flag is passed on as the
            // restarted value of the event posted when loading finishes.
            new Thread(() -> startEngine(isGameLoaded)).start();
        } catch (Exception ignored) {
        }
    }

    /*
     * method creates service connection that starts background analysis once connected
     */
    private void createServiceConnection(final boolean workOnTime,
                                         final int timeMin,
                                         final int timeMax,
                                         final int depthMin,
                                         final int depthMax) {
        // Each call replaces the held connection. The dialog values are captured for
        // onServiceConnected, which starts the analysis only after the binder arrives.
        serviceConnection = new ServiceConnection() {
            private void showConnectError() {
                AppUtils.showSnackbarById(
                        MainActivity.this,
                        0,
                        getString(Strings.errorPreparingAnalysis),
                        android.R.id.content
                );
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                // The binder has to be stored before the events below are posted, because the
                // ASYNC backend handler calls startAnalysis on it.
                analysisBinderHost
                        = AnalysisBinderHost
                        .AnalysisBinder.asInterface(service);
                final GameRepository gameRepository = new GameRepository();
                final GameFileStore fileStore = new GameFileStore();
                // save the game for the service
                try {
                    // The service reads the game from this saved file rather than from memory. If
                    // saving fails, the progress dialog closes, an error is shown on the main
                    // thread, and nothing is started.
                    gameRepository.saveBackgroundAnalysisGame(
                            MainActivity.this,
                            currentGame,
                            fileStore
                    );
                } catch (Exception ignored) {
                    AppUtils.postEvent(
                            new ProgressDialogStoppingBackgroundAnalysisEvent()
                    );
                    getMainHandler().post(() -> showConnectError());
                    return;
                }

                // send event to ui so we stop loading screen
                AppUtils.postEvent(
                        new ProgressDialogStoppingBackgroundAnalysisEvent()
                );

                // The overlay event comes after the progress dialog closes and before the backend
                // event, which makes the ASYNC handler call startAnalysis on the binder.
                AppUtils.postEvent(
                        new StartBackgroundAnalysisEventUi()
                );

                // send backend event so the analysis starts
                AppUtils.postEvent(new StartBackgroundAnalysisEventBackend(
                        workOnTime,
                        timeMin,
                        timeMax,
                        depthMin,
                        depthMax
                ));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared on an unexpected disconnect; handlers that use the binder then fail
                // inside their own try blocks and do nothing.
                analysisBinderHost = null;
            }
        };
    }

    /*
     * method updates visibility of time and depth inputs
     */
    private static void updateOptionVisibility(View dialog, View btnGo) {
        // Click listener for both mode radio buttons: shows the title and fields of the checked
        // mode and hides the other mode's. With neither button checked, nothing changes.
        try {
            RadioGroup modeGroup = (RadioGroup) dialog.findViewById(Ids.analysisModeGroup);
            int modeId = modeGroup.getCheckedRadioButtonId();

            if (modeId == Ids.radioTimeMode) {
                // depth
                dialog.findViewById(Ids.depthModeTitle).setVisibility(View.GONE);
                dialog.findViewById(Ids.depthModeLayout).setVisibility(View.GONE);

                // time
                dialog.findViewById(Ids.timeModeTitle).setVisibility(View.VISIBLE);
                dialog.findViewById(Ids.timeModeLayout).setVisibility(View.VISIBLE);

            } else if (modeId == Ids.radioDepthMode) {
                // depth
                dialog.findViewById(Ids.depthModeTitle).setVisibility(View.VISIBLE);
                dialog.findViewById(Ids.depthModeLayout).setVisibility(View.VISIBLE);

                // time
                dialog.findViewById(Ids.timeModeTitle).setVisibility(View.GONE);
                dialog.findViewById(Ids.timeModeLayout).setVisibility(View.GONE);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Show rating prompt dialog
     */
    private void showRatingPrompt(final boolean badTake) {
        try {

            // The rating prompt is skipped when the tutorial started (badTake is its result) or
            // when the analysis service runs. The dialog cannot be dismissed by tapping outside,
            // and both buttons just close it.
            if (!badTake &&
                    !AppUtils.isServiceRunning(this,
                            BackgroundAnalysisService.class)
            ) {
                // set dialog configuration
                DialogHelper.Builder builder = new DialogHelper.Builder(10, 50);
                builder.setDismissible(false);
                builder.setTitleRes(Strings.rateDialogTitle);
                builder.setMessageRes(Strings.rateDialogMessage);

                DialogHelper.configure(builder);

                // attach listener
                DialogHelper.init(this);
                DialogHelper.setListener(new DialogHelper.Listener() {
                    @Override
                    public void onShown() {
                    }

                    @Override
                    public void onPositive() {
                        DialogHelper.dismiss(MainActivity.this);
                    }

                    @Override
                    public void onNegative() {
                        DialogHelper.dismiss(MainActivity.this);
                    }
                });

                // show dialog
                DialogHelper.showDialog(this, Styles.rateDialogTheme);
            }
        } catch (Exception ignored) {
        }
    }

    /*
     * method rebinds to a running analysis service
     */
    private void rebindService() {
        // Binds again only while the service is running. An existing connection is reused as it
        // is. A new one marks the report as not yet shown and posts ActivityResumedEvent, whose
        // handler asks the binder to refresh so the service sends its state again.
        if (AppUtils.isServiceRunning(this,
                BackgroundAnalysisService.class)) {

            Intent queueIntent = new Intent(MainActivity.this, BackgroundAnalysisService.class);
            if (serviceConnection == null) {
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                        analysisBinderHost = AnalysisBinderHost.AnalysisBinder.asInterface(iBinder);
                        // On reconnect the report flag is cleared and the resume event lets the
                        // service resend its state.
                        reportShown = false;
                        AppUtils.postEvent(new ActivityResumedEvent());
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {
                        analysisBinderHost = null;
                    }
                };
                bindService(queueIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindService(queueIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /*
     * method sets the color index from the stored board index
     */
    private void loadColorIndex() {
        try {
            // The board index picks the accent; with ten colours, board index 13 gives colour 3.
            colorIndex = AppUtils.getBoardIndex(this) % pvColors.length;
        } catch (Exception ignored) {
        }
    }

    /*
     * method informs user that the analysis service could not be used
     */
    private void showServiceUnavailableMessage() {
        AppUtils.showSnackbarById(MainActivity.this,
                                  0,
                                  getString(Strings.errorServiceUnavailable),
                                  android.R.id.content
                );
    }

    /*
     * method that shows main tutorial
     */
    private boolean showTutorial(Bundle savedInstanceState) {
        boolean isTutorialShown = false;
        // The tutorial is shown only on a fresh start, with no background analysis running, in
        // portrait, and while the pref_tutorial_show preference is true, which is its default.
        if (savedInstanceState != null) return isTutorialShown;
        if (AppUtils.isServiceRunning(this,
                BackgroundAnalysisService.class)) return isTutorialShown;

        // show tutorial only in portrait mode
        if (getResources().getConfiguration().orientation !=
                Configuration.ORIENTATION_PORTRAIT) return isTutorialShown;

        // show material tutorial
        try {
            // check shared preferences
            SharedPreferences chek = PreferenceManager
                    .getDefaultSharedPreferences(this);
            boolean isTutorialAllowed = chek
                    .getBoolean("pref_tutorial_show", true);
            if (!isTutorialAllowed) return isTutorialShown;

            // configure showcase and construct sequence
            ShowcaseConfig config = new ShowcaseConfig();
            config.setDelay(350L);
            MaterialShowcaseSequence tutorial = new MaterialShowcaseSequence(this,
                    "showcase_tutorial");
            // Clears the showcase library's record of what was already shown, so the sequence
            // plays whenever the preference allows it; the preference alone decides whether it
            // appears.
            PrefsManager.resetAll(this);
            tutorial.setConfig(config);

            ShowcaseHelper.addShowcase(tutorial,
                    ShowcaseHelper.buildFirstTarget(this,
                            findViewById(Ids.showcaseFirstTarget)));

            ShowcaseHelper.addShowcase(tutorial,
                    ShowcaseHelper.buildBoardTarget(this,
                            boardView));

            LinearLayout analysis2 = (LinearLayout)
                    findViewById(Ids.extraPanel);
            MaterialShowcaseView lastShownView = ShowcaseHelper.buildSecondTarget(this,
                    findViewById(Ids.showcaseSecondTarget));
            ShowcaseHelper.addShowcase(tutorial, lastShownView);

            // third step only when its panel is visible and a game is active
            if (analysis2 != null
                    && analysis2.getVisibility() == View.VISIBLE
                    && findSelectedEngine() != null) {

                // The third step is added only when the extra panel is visible and an engine is
                // selected, and it then becomes the last step.
                lastShownView = ShowcaseHelper.buildThirdTarget(this,
                        findViewById(Ids.showcaseThirdTarget));
                ShowcaseHelper.addShowcase(tutorial, lastShownView);
            }

            final MaterialShowcaseView lastShown_ = lastShownView;
            // The listener fires as each item is shown; once the last step appears, the preference
            // is switched off so later launches skip the tutorial.
            tutorial.setOnItemShownListener(
                    (showcaseView, itemCount) ->
                            onShowcaseDismissed(
                                    lastShown_, chek, showcaseView, itemCount));

            tutorial.start();

            isTutorialShown = true;
        } catch (Exception ignored) {
        }

        return isTutorialShown;
    }

    /*
     * try to show tutorial and ignore any exceptions
     */
    private boolean tryShowTutorial(Bundle savedInstanceState) {
        // Returns true only when the sequence was started; showRatingPrompt uses that result to
        // avoid stacking two overlays.
        boolean isTutorialShown = false;
        try {
            isTutorialShown = showTutorial(savedInstanceState);
        } catch (Exception ignored) {
        }
        return isTutorialShown;
    }

    /*
     * method initializes buttons
     */
    private void setupButtons() {
        AppCompatImageButton button = (AppCompatImageButton)
                findViewById(Ids.buttonPreviousMove);
        // A short press moves one step, and a long press jumps to the start or end of the game.
        button.setOnClickListener(this::navigatePrevMove);
        button.setOnLongClickListener(this::navigateToGameStart);

        // next move button
        button = (AppCompatImageButton)
                findViewById(Ids.buttonNextMove);
        button.setOnClickListener(this::navigateNextMove);
        button.setOnLongClickListener(this::navigateToGameEnd);

        button = (AppCompatImageButton)
                findViewById(Ids.buttonAutoplay);
        button.setOnClickListener(this::toggleAutoplay);

        button = (AppCompatImageButton)
                findViewById(Ids.buttonZoom);
        // Some layouts have no zoom button, so it is wired only when found.
        if (button != null) {
            updateZoomIcon(button);
            button.setOnClickListener(this::zoomBoardAction);
        }
        // analyze button
        button = (AppCompatImageButton)
                findViewById(Ids.buttonAnalyze);

        // set button icon
        if (getIntent() != null &&
                getIntent().getExtras() != null &&
                getIntent().getExtras().
                        getSerializable("PGN_GAME_NUMBER_OF_FILE") instanceof Integer) {

            // When the intent carries a game number from the game list, the analyse icon reflects
            // whether live analysis was on; otherwise it starts inactive.
            updateButtonIcon(!isEngineRunning());
        } else {
            updateButtonIcon(true);
        }
        button.setOnClickListener(this::onAnalyzeStartStop);
    }

    /*
     * method shows message with exception text
     */
    private void showErrorToast(String exceptionStr) {
        // Posts the analysis start error with the exception text.
        AppUtils.showSnackbarById(MainActivity.this,
                                  0,
                                  getString(Strings.errorStartingAnalysis,
                                            exceptionStr),
                                  android.R.id.content);
    }

    /*
     * method applies the stored board zoom in portrait orientation
     */
    private void updateZoom() {
        try {
            int orientation = getResources().getConfiguration().orientation;
            // Board zoom applies only in portrait; the stored option is an index into
            // ZOOM_OPTIONS.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                int zoomLevel = ZoomPrefs.getZoomOption(this);
                boardView.setCurrentZoomOption(zoomLevel);
                updateZoomButtonIcon();
                applyBoardZoom(zoomLevel);
            }
        } catch (Exception ignored) {
        }
    }

    private void clearTextLines() {
        try {
            // Empties all ten text lines; a view that cannot be found ends the loop at that point.
            AppCompatTextView[] views = new AppCompatTextView[10];
            views[0] = (AppCompatTextView) findViewById(StringIds.textLine1);
            views[1] = (AppCompatTextView) findViewById(StringIds.textLine2);
            views[2] = (AppCompatTextView) findViewById(StringIds.textLine3);
            views[3] = (AppCompatTextView) findViewById(StringIds.textLine4);
            views[4] = (AppCompatTextView) findViewById(StringIds.textLine5);
            views[5] = (AppCompatTextView) findViewById(StringIds.textLine6);
            views[6] = (AppCompatTextView) findViewById(StringIds.textLine7);
            views[7] = (AppCompatTextView) findViewById(StringIds.textLine8);
            views[8] = (AppCompatTextView) findViewById(StringIds.textLine9);
            views[9] = (AppCompatTextView) findViewById(StringIds.textLine10);
            for (int i = 0; i < 10; i++) {
                views[i].setText("");
            }
        } catch (Exception e) {
        }
    }

    private void createExecutor(Bundle bundle) {
        try {
            // Same rule as ensureExecutor but for backgroundExecutor and without a lock: a fresh
            // start always creates a new executor, while a restore keeps an existing one.
            if (bundle == null || backgroundExecutor == null) {
                backgroundExecutor = Executors.newSingleThreadExecutor();
            }
        } catch (Exception e) {
        }
    }

    // Turns the tutorial off once its showcase has been dismissed.
    private static void onShowcaseDismissed(MaterialShowcaseView showcase, SharedPreferences preferences,
                                            MaterialShowcaseView dismissed, int index) {
        // Compares references, so only the specific view captured as the last step turns the
        // tutorial off.
        if (dismissed == showcase) {
            try {
                preferences.edit().putBoolean("pref_tutorial_show", false).apply();
            } catch (Exception e) {
            }
        }
    }

    private void showOverlayButtons() {
        try {
            // Starts or resumes autoplay. A pending step is cancelled first so only one chain of
            // steps exists; then the overlay buttons are enabled, the play button shows the shown
            // state, and the first step is scheduled after the autoplay delay.
            resetButtons();
            enableButton((AppCompatImageButton) findViewById(StringIds.firstOverlayButton));
            enableButton((AppCompatImageButton) findViewById(StringIds.secondOverlayButton));
            AppCompatImageButton button = (AppCompatImageButton) findViewById(StringIds.engineButton);
            if (button != null) {
                enableButton(button);
            }
            setPlayButtonIcon(IdIds.buttonsShownIcon);
            scheduleAutoplayStep();
        } catch (Exception e) {
        }
    }

    private void initFirebase() {
        try {
            // Firebase is initialized before the analytics and remote config objects are fetched;
            // a failure leaves those fields null.
            FirebaseApp.initializeApp(getApplication());
        } catch (Exception e) {
        }
        try {
            firebaseAnalytics = FirebaseEvents.getFirebaseAnalytics(this);
            remoteConfig = RemoteConfigProvider.get(this);
        } catch (Exception e) {
        }
    }

    private void applyEngineStateOnUi(boolean enabled) {
        // true selects the inactive icon and false the active one, as in updateButtonIcon.
        updateButtonIcon(enabled);
    }

    private void hideOverlayButtons(boolean updateState) {
        try {
            // Cancels any pending step first so autoplay stops at once. updateState true also
            // stores autoplay as inactive; onPause passes false so the stored state can restart
            // autoplay in onResume.
            if (pendingRunnable != null) {
                getMainHandler().removeCallbacks(pendingRunnable);
            }
        } catch (Exception e) {
        }
        if (updateState) {
            setAutoplayActive(false);
        }
        disableButton((AppCompatImageButton) findViewById(StringIds.firstOverlayButton));
        disableButton((AppCompatImageButton) findViewById(StringIds.secondOverlayButton));
        AppCompatImageButton button = (AppCompatImageButton) findViewById(StringIds.engineButton);
        if (button != null) {
            disableButton(button);
        }
        setPlayButtonIcon(IdIds.buttonsHiddenIcon);
    }

    private void clearText(int viewId) {
        try {
            ((TextView) findViewById(viewId)).setText("");
        } catch (Exception e) {
        }
    }

    private void restoreEngine(Bundle bundle) {
        // On a fresh start, the engine is loaded on a background thread. On recreation, the
        // existing engine is pointed at this activity, and a new one is started only if that
        // throws and no engine exists.
        if (bundle == null) {
            try {
                runInBackground(false);
            } catch (Exception e) {
            }
        } else {
            try {
                AnalysisManager.getInstance().getEngine().setActivity(this);
            } catch (Exception e) {
                try {
                    if (AnalysisManager.getInstance().getEngine() == null) {
                        runInBackground(false);
                    }
                } catch (Exception e1) {
                }
            }
        }
    }

    private void scrollEngineToTop() {
        // Shows the top of the engine output after a new search starts.
        try {
            ((ScrollView) findViewById(StringIds.engineScroll)).scrollTo(0, 0);
        } catch (Exception e) {
        }
    }

    private void clearSelection(WebView view) {
        // Calls the clearSelection script function of the loaded move-list page.
        view.loadUrl("javascript:clearSelection()");
    }

    // Reuses the running engine when it matches the selected one, otherwise starts the selected engine.
    private void loadSelectedEngine() {
        synchronized (analysisLock) {
            EngineConfig config = findSelectedEngine();
            if (config != null) {
                String optionsPath = config.getPath();
                // The stored path must be non-empty and either equal that fixed identifier string
                // or name an existing file; otherwise the method returns and any running engine is
                // left alone.
                if (!StringUtils.isEmpty(optionsPath)
                        && (StringUtils.areEqual(optionsPath, "f9634540-0d6f-4d8d-b45b-c7101fc3c184") || new File(optionsPath).isFile())) {
                    // A live engine with the same name and path is kept and only pointed at this
                    // activity, which avoids restarting the process on every recreation.
                    if (AnalysisManager.getInstance() != null && AnalysisManager.getInstance().getEngine() != null
                            && !AnalysisManager.getInstance().getEngine().isStopped()
                            && StringUtils.areEqual(config.getName(), AnalysisManager.getInstance().getEngine().getEngineInfo().getName())
                            && StringUtils.areEqual(config.getPath(), AnalysisManager.getInstance().getEngine().getEngineInfo().getPath())) {
                        try {
                            AnalysisManager.getInstance().getEngine().setActivity(this);
                        } catch (Exception ignored) {
                        }
                        return;
                    }
                    // Otherwise any previous engine is shut down, and a new one is started from
                    // the files directory with the process's current directory as its working
                    // path. It receives the UCI handshake and options before it is published; an
                    // IOException shuts it down and nothing is published.
                    EngineLifecycle.shutdown();
                    try {
                        File filesDir = getFilesDir();
                        UciEngine engine = new UciEngine(this);
                        engine.startEngine(filesDir, new File("").getAbsolutePath(), optionsPath);
                        engine.sendUci();
                        engine.applyOptions();
                        AnalysisManager.getInstance().setEngine(engine);
                    } catch (IOException e) {
                        EngineLifecycle.shutdown();
                    }
                    return;
                }
                return;
            }
            // No engine is selected: any running engine is shut down.
            EngineLifecycle.shutdown();
        }
    }

    private void runAnalysisTask() {
        try {
            UciEngine engine = AnalysisManager.getInstance().getEngine();
            if (engine != null && !engine.isStopped()) {
                // toggleEngineAnalysis returns false when it stopped a running search. A searching
                // engine is therefore stopped by the first call and started again on the board's
                // current position by the second, while an idle engine is started by the first
                // call alone.
                engine.lock.lock();
                try {
                    // A failed start is retried once.
                    if (!engine.isStopped() && !toggleEngineAnalysis(true)) {
                        toggleEngineAnalysis(true);
                    }
                } finally {
                    engine.lock.unlock();
                }
                postToMainHandler(() -> scrollEngineToTop());
            }
        } catch (Exception e) {
        }
    }

    private void postEngineState(boolean enabled) {
        // Hands the engine state to the UI thread, where true shows the inactive icon.
        getMainHandler().post(() -> applyEngineStateOnUi(enabled));
    }

    private void dismissDialog() {
        // Closes and forgets the options dialog; a second call does nothing.
        try {
            if (analysisDialog != null) {
                analysisDialog.dismiss();
                analysisDialog = null;
            }
        } catch (Exception e) {
        }
    }

    private void doNothing() {
    }

    /**
     * Shown when there is no edit to undo.
     */
    private void showInfoMessage() {
        AppUtils.showSnackbarById(this, 0, getResources().getString(StyleIds.infoMessage), android.R.id.content);
    }

    private void initBoardPosition() {
        // Creates the move-list model that rendering, navigation and editing later share.
        moveListPane = new BoardPosition(boardPositionId);
    }

    private void toggleEnginePane(boolean notify) {
        // Switches the engine output between shown and hidden. In the split layout, the heights of
        // the board pane and engine pane are fractions of 0.93 minus the board zoom fraction: with
        // zoom 62.6 that leaves 0.304, all of it for the board pane when hiding, or 0.182 for the
        // board pane and 0.122 for the engine when showing. The side layout instead gives the move
        // list 100% or 55% of its container.
        try {
            View enginePane = (LinearLayout) findViewById(StringIds.enginePane);
            LinearLayout boardPane = (LinearLayout) findViewById(StringIds.boardPane);
            View engineButton = (AppCompatImageButton) findViewById(StringIds.engineButton);
            boolean visible = true;
            if (enginePane != null && boardPane != null) {
                // Layout where the board pane and the engine pane share the height.
                ConstraintLayout rootLayout = (ConstraintLayout) findViewById(StringIds.rootLayout);
                int zoomIndex = ZoomPrefs.getZoomOption(this);
                float availableHeight = 0.93F - BoardBackendModel.ZOOM_OPTIONS[zoomIndex] / 100.0F;
                if (enginePane.getVisibility() == View.VISIBLE) {
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(rootLayout);
                    constraintSet.constrainHeight(StringIds.boardPane, 0);
                    constraintSet.constrainPercentHeight(StringIds.boardPane, availableHeight);
                    constraintSet.constrainHeight(StringIds.enginePane, 0);
                    constraintSet.constrainPercentHeight(StringIds.enginePane, 0.0F);
                    constraintSet.applyTo(rootLayout);
                    enginePane.setVisibility(View.GONE);
                    engineButton.setVisibility(View.GONE);
                    visible = false;
                } else {
                    float boardHeight = 0.6F * availableHeight;
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(rootLayout);
                    constraintSet.constrainHeight(StringIds.boardPane, 0);
                    constraintSet.constrainPercentHeight(StringIds.boardPane, boardHeight);
                    constraintSet.constrainHeight(StringIds.enginePane, 0);
                    constraintSet.constrainPercentHeight(StringIds.enginePane, availableHeight - boardHeight);
                    constraintSet.applyTo(rootLayout);
                    enginePane.setVisibility(View.VISIBLE);
                    engineButton.setVisibility(View.VISIBLE);
                }
                rootLayout.requestLayout();
                findViewById(StringIds.contentFrame).requestLayout();
            } else {
                // Layout where the engine output sits below the move list.
                View engineHeader = findViewById(StringIds.engineHeader);
                View engineScroll = (ScrollView) findViewById(StringIds.engineScroll);
                int visibility;
                if (engineScroll.getVisibility() == View.VISIBLE) {
                    visibility = View.GONE;
                } else {
                    visibility = View.VISIBLE;
                }
                if (engineScroll.getVisibility() == View.VISIBLE) {
                    ConstraintLayout sideLayout = (ConstraintLayout) findViewById(StringIds.sideLayout);
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(sideLayout);
                    constraintSet.constrainHeight(StringIds.moveListWebView, 0);
                    constraintSet.constrainPercentHeight(StringIds.moveListWebView, 1.0F);
                    constraintSet.connect(StringIds.moveListWebView, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
                    constraintSet.applyTo(sideLayout);
                    engineButton.setVisibility(View.GONE);
                    visible = false;
                } else {
                    ConstraintLayout sideLayout = (ConstraintLayout) findViewById(StringIds.sideLayout);
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(sideLayout);
                    constraintSet.constrainPercentHeight(StringIds.moveListWebView, 0.55F);
                    constraintSet.clear(StringIds.moveListWebView, ConstraintSet.BOTTOM);
                    constraintSet.applyTo(sideLayout);
                    engineButton.setVisibility(View.VISIBLE);
                }
                engineHeader.setVisibility(visibility);
                engineScroll.setVisibility(visibility);
                findViewById(StringIds.sideLayout).requestLayout();
                findViewById(StringIds.sideContainer).requestLayout();
            }
            // The board view is told the new state. With notify true (the menu path) the state is
            // also posted so handleEnginePaneVisibility stores it; onCreate passes false because
            // the stored state already says hidden.
            setEnginePaneVisible(visible);
            if (notify) {
                AppUtils.postEvent(new EnginePaneVisibilityEvent(visible));
            }
            // When the pane is shown, a search restarts if the engine button's tag shows the
            // active icon, the engine is idle, live analysis is on and no background service runs.
            if (visible) {
                Integer tag = (Integer) engineButton.getTag();
                if (tag != null && tag.intValue() == IdIds.analysisActiveIcon && AnalysisManager.getInstance().getEngine() != null
                        && !AnalysisManager.getInstance().getEngine().searching && isEngineRunning()
                        && !AppUtils.isServiceRunning(this, BackgroundAnalysisService.class)) {
                    startAnalysis();
                }
            }
        } catch (Exception e) {
        }
    }

    private void postStatus(int status) {
        // Applies an engine button icon on the main thread; see applyStatus.
        getMainHandler().post(() -> applyStatus(status));
    }

    private void loadSettings() {
        // Rebuilds every settings object from storage, replacing the previous instances.
        // restoreState reaches this before the views exist and onCreate calls it again, so the
        // objects exist before the views read them.
        generalSettings = new GeneralSettings();
        generalSettings.load(this);
        engineSettings = new EngineSettings();
        engineSettings.load(this);
        autoplayState = new BackgroundSettings();
        autoplayState.restore(this);
        autoplayDelayMillis = AppUtils.getAutoplayDelayMillis(this);
        moveListModel = new MoveListSettings();
        moveListModel.load(this);
        enginePaneState = new EnginePaneState();
        enginePaneState.restore(this);
        engineLiveState = new EngineLiveState();
        engineLiveState.restore(this);
        selectedTokenState = new SelectedTokenState();
        selectedTokenState.restore(this);
        coordinatesState = new CoordinatesState();
        coordinatesState.load(this);
    }

    private void showIoError(IOException e) {
        // Shows an I/O error, with an empty detail when the exception has no message.
        AppUtils.showSnackbarById(this, 0, getString(StyleIds.errorWithDetails, StringUtils.nullToEmpty(e.getMessage())),
                android.R.id.content);
    }

    private void startAnalysisIfNeeded() {
        // Called after navigation and board changes. A search for the new position starts only
        // when the engine pane is visible, live analysis is switched on and no background analysis
        // is running.
        try {
            if (!isEnginePaneHidden() && isEngineRunning()
                    && !AppUtils.isServiceRunning(this, BackgroundAnalysisService.class)) {
                startAnalysis();
            }
        } catch (Exception e) {
        }
    }

    private void postSpannedText(SpannableStringBuilder builder) {
        // Sends finished text to the UI thread; used for the checkmate and stalemate message.
        try {
            getMainHandler().post(() -> showEngineStatus(builder));
        } catch (Exception e) {
        }
    }

    private void initViews() {
        // The board is looked up first because updateZoom and setupButtons use it. The pre-draw
        // listener loads the pieces before the first frame, and the typeface comes last because it
        // styles views the layout has already created.
        BoardView board = boardView = (BoardView) findViewById(StringIds.boardView);
        try {
            board.getViewTreeObserver().addOnPreDrawListener(this);
        } catch (Exception e) {
        }
        updateZoom();
        setupButtons();
        setupWebView();
        applyTypeface(FontLoader.load(this, "Roboto-Medium.ttf"));
    }

    private void showWarningMessage() {
        AppUtils.showSnackbarById(this, 0, getResources().getString(StyleIds.warningMessage), android.R.id.content);
    }

    private void handleIncomingIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        String action = intent.getAction();
        String type = intent.getType();
        GameFileStore gameFileStore = new GameFileStore();
        // First source: a VIEW intent naming either a readable .pgn file or a content URI. Content
        // is copied into a temporary .pgn file in the files directory because the loader reads
        // files; a copy failure shows the error and falls back to the sample games.
        if (Intent.ACTION_VIEW.equals(action)
                && intent.getData() != null
                && (isPgnFileUri(intent) || isContentUri(intent))) {
            File file;
            if (!isPgnFileUri(intent)) {
                InputStream open = null;
                try {
                    file = File.createTempFile("content_", ".pgn", getFilesDir());
                    open = getContentResolver().openInputStream(intent.getData());
                    if (open != null) {
                        IoUtils.copyToFile(open, file);
                    }
                } catch (Exception e) {
                    String throwable = StringUtils.isNotEmpty(e.getMessage()) ? e.getMessage() : "";
                    AppUtils.showSnackbarById(
                            this,
                            0,
                            getResources().getString(StyleIds.fileLoadError, throwable),
                            android.R.id.content);
                    loadSampleGames();
                    return;
                } finally {
                    AppUtils.closeQuietly(open);
                }
            } else {
                Uri data = intent.getData();
                file = new File(data.getPath());
            }
            // Files over 10,000,000 bytes are refused with the 10 MB message, and the sample games
            // are loaded instead.
            if (file.length() > 10_000_000L) {
                AppUtils.showSnackbarById(
                        this,
                        0,
                        getResources().getString(StyleIds.fileLoadError, getResources().getString(StyleIds.fileTooLarge, "10 MB")),
                        android.R.id.content);
                loadSampleGames();
                return;
            }

            PgnDatabase database = PgnListLoader.loadDatabase(file, ParseLevel.HEADERS_AND_BODY_LINE_INDEXES);
            pgnDatabase = database;
            GameCache.getInstance().setDatabase(database);
            GameRepository repository = new GameRepository();
            GameListMetadata metadata = repository.loadMetadata(this, gameFileStore);
            // The saved game number is reused only if the metadata file exists, belongs to this
            // same file and holds a number above 0; otherwise game 1 is opened.
            boolean hasMetadata = gameFileStore.fileExists(this, "latest_pgn_metadata.dat")
                    && StringUtils.areEqual(pgnDatabase.getFilePath(), metadata.getFilePath())
                    && metadata.getGameNumber() > 0;
            gameNumber = hasMetadata ? metadata.getGameNumber() : 1;
            // The first parse error stops the load, as does an empty collection.
            if (!database.getErrors().isEmpty()) {
                showErrorMessage((Exception) database.getErrors().get(0));
                return;
            }
            if (database.getGameCount() == 0) {
                AppUtils.showSnackbarById(
                        this,
                        0,
                        getResources().getString(StyleIds.noGamesFound),
                        android.R.id.content);
                return;
            }
            if (database.getGameCount() == 1) {
                PgnGame game = database.getGame(0);
                // A single game is fully parsed first, so a file with a header and no moves is
                // reported instead of being opened empty.
                Object header = game.parse(pgnDatabase.getFilePath(), ParseLevel.ALL_LEVELS);
                boolean isValidHeader = !(header instanceof Exception) && game.getTree() != null
                        && !game.getTree().getMoves().isEmpty();
                if (isValidHeader) {
                    loadGame(gameNumber, database, false);
                    return;
                }
                showErrorMessage(header instanceof Exception ? (Exception) header : new RuntimeException("First game contains no moves"));
                return;
            }
            loadGame(gameNumber, database, false);
            return;
        }
        // Second source: shared plain text or PGN. The stored collection is reloaded when its
        // metadata exists, or the sample games are loaded when nothing is loaded yet; then the
        // text goes to GameAnalysisLauncher. The extra is removed so a recreated activity does not
        // import it again.
        if ("android.intent.action.SEND".equals(action)
                && (StringUtils.areEqual(type, "text/plain")
                || StringUtils.areEqual(type, "application/x-chess-pgn"))
                && StringUtils.isNotEmpty(intent.getStringExtra("android.intent.extra.TEXT"))) {
            if (gameFileStore.fileExists(this, "latest_pgn_metadata.dat")) {
                GameRepository repository = new GameRepository();
                GameListMetadata metadata = repository.loadMetadata(this, gameFileStore);
                gameNumber = metadata.getGameNumber() < 0 ? 1 : metadata.getGameNumber();
                PgnDatabase gameList = repository.loadGameList(this, gameFileStore, metadata.getGameCount(), metadata.getFilePath());
                GameCache.getInstance().setDatabase(gameList);
                pgnDatabase = gameList;
            } else if (pgnDatabase == null) {
                try {
                    gameNumber = 1;
                    File sampleGames = new File(getFilesDir(), "sample_games.pgn");
                    IoUtils.copyToFile(getResources().openRawResource(IntegerIds.sampleGames), sampleGames);
                    PgnDatabase database = pgnDatabase = PgnListLoader.loadDatabase(sampleGames, ParseLevel.HEADERS_AND_BODYLINES);
                    GameCache.getInstance().setDatabase(database);
                } catch (Exception e) {
                }
            }
            GameAnalysisLauncher.analyzeInput(true, firebaseAnalytics, this, intent.getStringExtra("android.intent.extra.TEXT"), false);
            try {
                intent.removeExtra("android.intent.extra.TEXT");
            } catch (Exception e) {
            }
            return;
        }
        // Third source: the game list's explicit load action with a 1-based game number. The extra
        // is removed so recreation does not reload it, the undo history is cleared because it
        // belongs to another game, and the game at index number - 1 is selected.
        if (extras != null
                && extras.getSerializable("PGN_GAME_NUMBER_OF_FILE") != null
                && extras.getSerializable("PGN_GAME_NUMBER_OF_FILE") instanceof Integer
                && StringUtils.areEqual(action, "com.example.chessapp.intent.action.load.pgn")) {
            gameNumber =
                    (Integer) extras.getSerializable("PGN_GAME_NUMBER_OF_FILE");
            try {
                intent.removeExtra("PGN_GAME_NUMBER_OF_FILE");
            } catch (Exception e) {
            }
            AppUtils.clearUndoHistory(this);
            rebindService();
            ensureDatabaseLoaded();
            selectGame(gameNumber - 1);
            return;
        }
        // With no intent to act on, the saved state decides. Mode 1 with a saved report game
        // reopens that game, mode 0 reopens the latest single game and its collection, an already
        // loaded valid collection opens its first game, and the bundled samples are the last
        // resort.
        if (gameFileStore.fileExists(this, "latest_pgn_with_report.dat")
                && gameFileStore.fileExists(this, "latest_pgn_metadata.dat")
                && moveListModel != null
                && moveListModel.mode == 1) {
            GameRepository repository = new GameRepository();
            GameListMetadata metadata = repository.loadMetadata(this, gameFileStore);
            gameNumber = metadata.getGameNumber() >= 0 ? metadata.getGameNumber() : 1;
            PgnDatabase gameList = repository.loadGameList(this, gameFileStore, metadata.getGameCount(), metadata.getFilePath());
            GameCache.getInstance().setDatabase(gameList);
            pgnDatabase = gameList;
            loadGame();
            return;
        }
        if (gameFileStore.fileExists(this, "latest_pgn_metadata.dat")
                && moveListModel != null
                && moveListModel.mode == 0) {
            GameRepository repository = new GameRepository();
            PgnGame game = repository.loadLatestPgnGame(this, gameFileStore);
            GameListMetadata metadata = repository.loadMetadata(this, gameFileStore);
            // A negative saved number falls back to game 1; 0 is kept here, and openGame then
            // stores it as 1.
            gameNumber = metadata.getGameNumber() >= 0 ? metadata.getGameNumber() : 1;
            openGame(game, metadata, false);
            PgnDatabase gameList = repository.loadGameList(this, gameFileStore, metadata.getGameCount(), metadata.getFilePath());
            GameCache.getInstance().setDatabase(gameList);
            pgnDatabase = gameList;
            return;
        }
        if (pgnDatabase != null
                && !GameListLoader.isGameListInvalid(pgnDatabase)
                && pgnDatabase.getGameCount() > 0) {
            gameNumber = 1;
            selectGame(0);
            return;
        }
        loadSampleGames();
    }

    private void runShowText(String text) {
        // Posts the header text to the UI thread, since callers may run on other threads.
        postToMainHandler(() -> showHeaderText(text));
    }

    private void setupWebView() {
        WebView view = (WebView) findViewById(StringIds.moveListWebView);
        WebSettings settings = view.getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        view.setVerticalScrollBarEnabled(true);
        view.setHorizontalScrollBarEnabled(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);
        // JavaScript is enabled and MoveListBridge is exposed to the page as AndroidMoveList, so
        // the page's scripts can reach this activity; the page is never taken from cache.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        view.addJavascriptInterface(new MoveListBridge(this), "AndroidMoveList");
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        view.setLongClickable(true);
        view.setHapticFeedbackEnabled(true);
        applyMoveListZoom(settings);
        // Consuming the long click keeps the WebView from starting its own text selection, which
        // leaves long presses to the page and the bridge.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
        view.setBackgroundColor(AppUtils.getWindowBackgroundColor(this));
        view.setWebViewClient(new WebViewClient() {
            // Each finished load closes the loading dialog and then carries out whichever one-shot
            // request was set before the reload: showing the selection again or selecting the
            // human move.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                AppUtils.postEvent(new GameWebViewLoadingStoppedEvent());
                if (MainActivity.this.showSelectionAfterColorChange) {
                    MainActivity.this.showSelectionAfterColorChange = false;
                    AppUtils.postEvent(new ShowMoveSelectionAfterCommentsColorChangeEvent());
                }
                if (MainActivity.this.updateHumanMoveSelection) {
                    MainActivity.this.updateHumanMoveSelection = false;
                    try {
                        AppUtils.postEvent(new HumanMakeMoveSelectionUpdateEvent(MainActivity.this.boardView.getSelectedId()));
                    } catch (Exception e) {
                    }
                }
            }
        });
        view.setWebChromeClient(new WebChromeClient() {
            private static void postLoadingStopped() {
                AppUtils.postEvent(new GameWebViewLoadingStoppedEvent());
            }

            @Override
            public void onProgressChanged(WebView progressView, int progress) {
                super.onProgressChanged(progressView, progress);
                // At 100% progress, a second loading-stopped event follows 500 ms later; the stop
                // handler tolerates repeats because it clears the dialog reference.
                if (progress >= 100) {
                    try {
                        MainActivity.this.getMainHandler().postDelayed(() -> postLoadingStopped(), 500L);
                    } catch (Exception e) {
                    }
                }
            }
        });
        webView = view;
    }

    private void showUnknownError() {
        AppUtils.showSnackbarById(this, 0, getString(StyleIds.errorWithDetails, getString(StyleIds.unknownError)),
                android.R.id.content);
    }

    private void startAnalysis() {
        try {
            // An engine object whose process has stopped is restarted on a background thread with
            // restarted set, and processEngineStartedAndConfigured then submits the search.
            // Otherwise the search task is queued directly, and it does nothing when there is no
            // engine.
            if (AnalysisManager.getInstance().getEngine() != null && AnalysisManager.getInstance().getEngine().isStopped()) {
                runInBackground(true);
            } else {
                submitAnalysisTask();
            }
        } catch (Exception e) {
        }
    }

    private void releaseBoard() {
        // Drops the move list model and lets the board release its resources; this runs on every
        // onDestroy, including recreation.
        try {
            moveListPane = null;
            boardView.onDetachCleanup();
            boardView = null;
        } catch (Exception e) {
        }
    }

    private void initAds() {
        try {
            // getAndSet lets only the first call through, even across several consent callbacks.
            if (adLoaded.getAndSet(true)) {
                return;
            }
            MobileAds.initialize(this, status -> logAdmobStatus(status));
            loadRewardedAd();
        } catch (Exception e) {
        }
    }

    private void scheduleAutoplayStep() {
        try {
            // The runnable is kept in pendingRunnable before posting so it can be removed later;
            // with a delay of 2000 ms, the next move comes two seconds after the previous step.
            Runnable runnable = pendingRunnable = () -> continueAutoplayIfActive();
            getMainHandler().postDelayed(runnable, autoplayDelayMillis);
        } catch (Exception e) {
        }
    }

    private void submitAnalysisTask() {
        try {
            // Queues the start/stop work on backgroundExecutor2; a missing executor is recreated,
            // but this request is dropped.
            backgroundExecutor2.submit(() -> {
                runAnalysisTask();
            });
        } catch (Exception e) {
            if (backgroundExecutor2 == null) {
                ensureExecutor(null);
            }
        }
    }

    private void disableButton(AppCompatImageButton button) {
        button.setClickable(false);
        button.setEnabled(false);
        // SRC_ATOP paints overlayColor only over the button's own pixels, so the icon looks greyed
        // out.
        button.setColorFilter(new PorterDuffColorFilter(overlayColor, PorterDuff.Mode.SRC_ATOP));
    }

    private void syncEnginePane() {
        try {
            // The board is told the pane is hidden when exactly one of "move list visible" and the
            // stored pane flag is true: a visible move list with the flag off, or a hidden move
            // list with the flag on.
            if (!isMoveListHidden() ^ enginePaneState.paneVisible) {
                setEnginePaneVisible(false);
            }
        } catch (Exception e) {}
    }

    private void callSuperBackPressed() {
        try {
            // Runs the platform back press, which onBackPressed replaces with a confirmation
            // dialog.
            super.onBackPressed();
        } catch (Exception e) {}
    }

    private void unbindAnalysisService() {
        try {
            // Unbinding only while a connection is held, and then forgetting it, lets this run
            // from several places without unbinding twice.
            if (serviceConnection != null) {
                unbindService(serviceConnection);
                serviceConnection = null;
            }
        } catch (Exception e) {}
    }

    private void stopRunningEngine(AnalysisManager manager) {
        try {
            UciEngine engine = manager.getEngine();
            // Stops a running search under the engine lock before the background service takes
            // over, and shows the inactive icon.
            if (engine != null) {
                engine.lock.lock();
                if (engine.searching) {
                    try {
                        engine.stop();
                        updateButtonIcon(true);
                    } catch (Exception e) {}
                }
                engine.lock.unlock();
            }
        } catch (Exception e) {}
    }

    private boolean isEngineRunning() {
        try {
            // Reads the persisted live-analysis flag. Only when reading it fails, for example
            // before the settings exist, does it ask the engine whether it is searching, and false
            // is the last fallback.
            return engineLiveState.engineState;
        } catch (Exception e) {
            // Fall back to the engine itself when the live state is not available
            try {
                return AnalysisManager.getInstance().getEngine().searching;
            } catch (Exception e2) {
                return false;
            }
        }
    }

    private void attachToApplication() {
        try {
            // Registers this activity with the application object.
            CoolMoveListApplication.getInstance().registerActivity(this);
        } catch (Exception e) {}
    }

    private void updateHeaderAndStatus(String header, SpannableStringBuilder status) {
        // An empty or null status leaves the previous status text; showHeader likewise skips an
        // empty header.
        showHeader(header);
        if (status != null) {
            try {
                if (status.length() > 0) {
                    ((TextView) findViewById(Ids.statusLineText)).setText(status);
                }
            } catch (Exception e) {}
        }
    }

    private void showConsentFlow(int attempt) {
        // Attempts 1 and 2 ask the consent manager. A third attempt gives up, shows a message and
        // closes the activity 4 seconds later.
        if (attempt > 2) {
            AppUtils.showSnackbarById(this, 0, getResources().getString(Strings.consentUnavailable), android.R.id.content);
            try {
                getMainHandler().postDelayed(this::finishActivity, 4000L);
            } catch (Exception e) {}
            return;
        }
        consentManager.requestConsentInfo(this, error -> handleConsentResult(attempt, error));
    }

    private boolean isContentUri(Intent intent) {
        // A content URI is accepted whenever it has a path; handleIncomingIntent copies its data.
        return StringUtils.areEqual(intent.getData().getScheme(), "content") && intent.getData().getPath() != null;
    }

    private void startInitialLoad(Bundle savedState) {
        // Only a fresh start loads the default opening, on its own thread.
        if (savedState == null) {
            try {
                new Thread(this::loadDefaultOpening).start();
            } catch (Exception e) {}
        }
    }

    private void highlightCandidateMoves() {
        // Colours and bolds the first word of each non-empty candidate line, such as the score in
        // "(0.35) e4 e5"; a line without a space is left as it is. The builder is made from plain
        // text, so earlier spans on the line are replaced.
        try {
            int color = pvColors[colorIndex % pvColors.length];
            AppCompatTextView[] views = getPvTextViews(10);
            if (views != null && views.length > 0) {
                for (AppCompatTextView view : views) {
                    try {
                        CharSequence text = view.getText();
                        if (!TextUtils.isEmpty(text)) {
                            String line = text.toString();
                            int indexOf = line.indexOf(" ");
                            if (indexOf != -1) {
                                // Color and embolden the first word of the line
                                SpannableStringBuilder builder = new SpannableStringBuilder(line);
                                builder.setSpan(new ForegroundColorSpan(color), 0, indexOf, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                builder.setSpan(new StyleSpan(Typeface.BOLD), 0, indexOf, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                view.setText(builder);
                            }
                        }
                    } catch (Exception e) {}
                }
            }
        } catch (Exception e) {}
    }

    private String getBannerAdUnitId() {
        return "ca-app-pub-0000000000000000/0000000000";
    }

    private boolean isEnginePaneHidden() {
        // && binds tighter than ||, so the pane counts as hidden when the stored flag says hidden
        // or when the move list itself is hidden.
        return enginePaneState != null && !enginePaneState.paneVisible || isMoveListHidden();
    }

    private void loadSampleGames() {
        // Last-resort source: loads the bundled collection and opens game 1, passing true for the
        // from-start flag stored with the list.
        try {
            // The bundled raw resource is copied to a real file first, because PgnListLoader reads
            // from a File.
            File file = new File(getFilesDir(), "sample_games.pgn");
            IoUtils.copyToFile(getResources().openRawResource(RawIds.sampleGames), file);
            PgnDatabase database = PgnListLoader.loadDatabase(file, ParseLevel.HEADERS_AND_BODYLINES);
            pgnDatabase = database;
            GameCache.getInstance().setDatabase(database);
            gameNumber = 1;
            loadGame(gameNumber, database, true);
        } catch (Exception e) {}
    }

    private void setEngineRunning(boolean running) {
        // Keeps the persisted flag and the current AnalysisUpdate in step, so onPause and
        // onSaveInstanceState see the same state.
        try {
            engineLiveState.engineState = running;
            AnalysisManager.getInstance().getCurrentUpdate().active = running;
        } catch (Exception e) {}
    }

    private void loadGameAt(int number) {
        // Runs from the next-game and previous-game handlers on a bus background thread. The
        // loading dialog opens first and closes when the new move list page finishes loading.
        AppUtils.postEvent(new GameLoadingStartedEvent(number));
        AppUtils.hideKeyboard(this);
        try {
            gameNumber = number;
            // gameNumber is 1-based while selectGame takes a 0-based index. Game 1 is shown at
            // index 0.
            selectGame(number - 1);
        } catch (Exception e) {}
    }

    private boolean isPgnFileUri(Intent intent) {
        // Requires a file URI whose path names an existing file ending in .pgn.
        return StringUtils.areEqual(intent.getData().getScheme(), "file") && intent.getData().getPath() != null
                && new File(intent.getData().getPath()).isFile()
                && StringUtils.endsWith(new File(intent.getData().getPath()).getName(), ".pgn");
    }

    private void enableAutoplay() {
        // Marks autoplay as active and pending and stores it before the buttons show.
        try {
            autoplayState.active = true;
            autoplayState.pending = true;
            autoplayState.save(this);
        } catch (Exception e) {}
    }

    private void showHeader(String header) {
        // The header text is bold and drawn in the accent colour; null or empty text leaves the
        // current header.
        try {
            if (header != null && header.length() > 0) {
                TextView view = (TextView) findViewById(Ids.gameHeaderText);
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(header);
                builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ForegroundColorSpan(pvColors[colorIndex % pvColors.length]), 0, builder.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                view.setText(builder);
            }
        } catch (Exception e) {}
    }

    private void startListening() {
        // Registers the broadcast receiver and aligns the board view with the stored engine pane
        // state.
        registerAnalysisReceiver();
        syncEnginePane();
    }

    private void startEngine(boolean restarted) {
        // Runs on a plain background thread at lowered priority. The finished event is posted in
        // finally, so the UI hears back even when loading fails.
        AppUtils.setBackgroundThreadPriority();
        try {
            loadSelectedEngine();
        } catch (Exception e) {
        } finally {
            AppUtils.postEvent(new UciLocalEngineStartedAndConfiguredEvent(restarted));
        }
    }

    private void refreshEngineHeader() {
        // Shows the current engine's name, or leaves the header as it is when there is no engine.
        try {
            showHeader(AnalysisManager.getInstance().getEngine().getEngineInfo().getName());
        } catch (Exception e) {}
    }

    private void applyScreenSettings() {
        try {
            new ActivityNavigator().applyKeepScreenSetting(this);
        } catch (Exception e) {}
    }

    private void onUpdateUi() {
        refreshBoard();
    }

    private void showGameHeader(Game header) {
        // Player names become FIDE rating links and the date is formatted for display; any lookup
        // failure leaves the previous header.
        try {
            AppCompatTextView whiteView = (AppCompatTextView) findViewById(Ids.whitePlayerText);
            AppCompatTextView blackView = (AppCompatTextView) findViewById(Ids.blackPlayerText);
            AppCompatTextView dateView = (AppCompatTextView) findViewById(Ids.gameDateText);
            whiteView.setText(FideRatingLinks.buildFideLink(header, true));
            blackView.setText(FideRatingLinks.buildFideLink(header, false));
            dateView.setText(DateFormatter.format(header.getDate()));
        } catch (Exception e) {}
    }

    private void prepareCandidateLines(int count) {
        resetCandidateLines(count);
    }

    private boolean isMoveListHidden() {
        // The portrait layout has the button and first-moves layouts and reports hidden when the
        // buttons are gone; other layouts check the move scroll view.
        LinearLayout buttonsLayout = (LinearLayout) findViewById(Ids.moveButtonsLayout);
        LinearLayout firstMovesLayout = (LinearLayout) findViewById(Ids.firstMovesLayout);
        ScrollView scrollView = (ScrollView) findViewById(Ids.moveScrollView);
        return buttonsLayout != null && firstMovesLayout != null
                ? buttonsLayout.getVisibility() == View.GONE
                : scrollView.getVisibility() == View.GONE;
    }

    private void postGameHeader(Game header) {
        getMainHandler().post(() -> showGameHeader(header));
    }

    private void restoreSelection() {
        // Selects the board position that matches the move list: in counter mode by the board
        // counter, in selected mode by token id across the token and branch maps. The page then
        // highlights it.
        boolean selected = false;
        try {
            LinkedHashMap moves = moveListPane.getMoveMap();
            MoveSelection selection;
            if (boardView.getBoardBackendModel().mode == BoardBackendModel.MODE_COUNTER) {
                selection = boardView.selectByCounter(moves, moveListPane.getRoot());
            } else {
                SparseArray idMap = moveListPane.getTokenNodes();
                SparseArray indexMap = moveListPane.getBranches();
                selection = boardView.selectById(moves.size() + 1, idMap, indexMap, moveListPane.getRoot());
            }
            if (selection != null) {
                selected = true;
            }
            boardView.postInvalidate();
            showPosition(selection != null ? selection.move : null, getWebView());
        } catch (Exception e) {
        } finally {
            try {
                // While autoplay is active, a found position keeps it going, and a failed
                // selection stops it and clears the stored flag.
                if (autoplayState.active) {
                    if (selected) {
                        showOverlayButtons();
                    } else {
                        hideOverlayButtons(true);
                    }
                }
            } catch (Exception e) {}
        }
    }

    private void showEngineStatus(SpannableStringBuilder status) {
        // Called on the UI thread with engine status text; afterwards the first word of each
        // candidate line is recoloured.
        try {
            updateHeaderAndStatus(AnalysisManager.getInstance().getEngine().getEngineInfo().getName(), status);
        } catch (Exception e) {}
        highlightCandidateMoves();
    }

    private void resetCandidateLines(int count) {
        AppCompatTextView[] views = {(AppCompatTextView) findViewById(Ids.candidateLine1), (AppCompatTextView) findViewById(Ids.candidateLine2),
                (AppCompatTextView) findViewById(Ids.candidateLine3), (AppCompatTextView) findViewById(Ids.candidateLine4),
                (AppCompatTextView) findViewById(Ids.candidateLine5), (AppCompatTextView) findViewById(Ids.candidateLine6),
                (AppCompatTextView) findViewById(Ids.candidateLine7), (AppCompatTextView) findViewById(Ids.candidateLine8),
                (AppCompatTextView) findViewById(Ids.candidateLine9), (AppCompatTextView) findViewById(Ids.candidateLine10)};
        for (int i = 0; i < count; i++) {
            try {
                AppCompatTextView view = views[i];
                view.setVisibility(View.VISIBLE);
                view.setText("");
            } catch (Exception e) {}
        }
        for (; count < 10; count++) {
            try {
                AppCompatTextView view = views[count];
                view.setVisibility(View.GONE);
                view.setText("");
            } catch (Exception e) {}
        }
    }

    private void checkLineAvailable() {
        try {
            // Only ever sets the flag to true.
            if (moveListPane.hasLine(colorIndex)) {
                lineAvailable = true;
            }
        } catch (Exception e) {}
    }

    private void checkAdsAllowed() {
        try {
            // Requests an ad only once the consent manager allows ad requests.
            if (consentManager.canRequestAds()) {
                loadRewardedAd();
            }
        } catch (Exception e) {}
    }

    private void showHeaderText(String header) {
        showHeader(header);
    }

    private void reloadSettings() {
        // Reloads every settings object, applies the keep-screen setting and refreshes the
        // coordinates on the board. Before initViews the board is still null, and the catch skips
        // that last step.
        loadSettings();
        applyScreenSettings();
        try {
            coordinatesState.load(this);
            boardView.setShowCoordinates(coordinatesState.enabled);
        } catch (Exception e) {}
    }

    private void applyLinkColors() {
        try {
            // Gives the player name links the same accent colour as the engine lines.
            AppCompatTextView blackView = (AppCompatTextView) findViewById(Ids.blackPlayerText);
            AppCompatTextView whiteView = (AppCompatTextView) findViewById(Ids.whitePlayerText);
            int color = pvColors[colorIndex % pvColors.length];
            whiteView.setLinkTextColor(color);
            blackView.setLinkTextColor(color);
        } catch (Exception e) {}
    }

    private void syncWebSelection() {
        LinkedHashMap moves;
        Map.Entry entry;
        try {
            // In selected mode, the page is asked to highlight the board's selected token only
            // when the stored token id is the same one.
            if (boardView.getMode() != BoardBackendModel.MODE_COUNTER) {
                WebView view = getWebView();
                int tokenId = -1;
                try {
                    tokenId = Integer.parseInt(selectedTokenState.tokenId);
                } catch (NumberFormatException e) {}
                if (tokenId == boardView.getSelectedId()) {
                    jumpToToken(view, boardView.getSelectedId());
                }
                return;
            }
            int moveCounter = boardView.getMoveCounter();
            // In counter mode, a counter beyond the last move plus one is ignored. Otherwise the
            // walk stops on entry counter - 1: counter 3 lands on the second entry, and counter 1
            // leaves no entry, so nothing is highlighted.
            moves = moveListPane.getMoveMap();
            if (moveCounter > moves.size() + 1) {
                return;
            }
            // Walk to the entry of the move before the current counter
            Iterator iterator = moves.entrySet().iterator();
            moveCounter--;
            entry = null;
            for (int i = 0; i < moveCounter; i++) {
                entry = (Map.Entry) iterator.next();
            }
        } catch (Exception e) {
            return;
        }
        int tokenId = -1;
        try {
            try {
                tokenId = Integer.parseInt(selectedTokenState.tokenId);
            } catch (NumberFormatException e) {}
            // Both the reached entry and the stored token must hold GameMove nodes, and the token
            // must be a key of the main-line map.
            if (entry != null && entry.getValue() != null && ((Pair) entry.getValue()).getFirst() instanceof GameMove && tokenId != -1
                    && moves.containsKey(tokenId)) {
                Pair selectedEntry = (Pair) moves.get(tokenId);
                if (selectedEntry != null && selectedEntry.getFirst() instanceof GameMove) {
                    GameMove selectedMove = (GameMove) selectedEntry.getFirst();
                    GameMove currentMove = (GameMove) ((Pair) entry.getValue()).getFirst();
                    // The token is highlighted only when it points to the same move as the current
                    // counter's entry.
                    if (selectedMove.id == currentMove.id) {
                        jumpToToken(getWebView(), tokenId);
                    }
                }
            }
        } catch (Exception e) {}
    }

    private void finishActivity() {
        // Used by the delayed close in the consent flow.
        try {
            finish();
        } catch (Exception e) {}
    }

    private void registerAnalysisReceiver() {
        try {
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver; the filter
            // matches the action and category of the service start intent.
            if (analysisReceiver == null) {
                analysisReceiver = new AnalysisReceiver();
            }
            IntentFilter filter = new IntentFilter("com.example.chess.analyzeyourchess.backgroundanalysis");
            filter.addCategory("com.example.chess.analyzeyourchess.service");
            registerReceiver(analysisReceiver, filter, RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {}
    }

    private void restoreLineText(int index, int count, int viewId, Bundle state, String key) {
        // A missing saved text becomes empty, and lines at index count or above are hidden.
        try {
            CharSequence text = state.getCharSequence(key, null);
            AppCompatTextView view = (AppCompatTextView) findViewById(viewId);
            view.setText(text == null ? "" : text);
            view.setVisibility(index < count ? View.VISIBLE : View.GONE);
        } catch (Exception e) {}
    }

    private void applyTypeface(Typeface typeface) {
        float textSize = 15.0F;
        try {
            // The text size follows the analysis zoom percentage: the stored string "120" gives
            // 120 × 15 / 100 = 18 sp, and an unparsable value keeps 15.
            textSize = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("pref_analysis_zoom_level", "100")) * 15.0F / 100.0F;
        } catch (Exception e) {}
        styleTextView(typeface, (AppCompatTextView) findViewById(Ids.gameHeaderText), textSize);
        styleTextView(typeface, (AppCompatTextView) findViewById(Ids.statusLineText), textSize);
        styleTextView(typeface, (AppCompatTextView) findViewById(Ids.candidateLine1), textSize);
        styleTextView(typeface, (AppCompatTextView) findViewById(Ids.candidateLine2), textSize);
        styleTextView(typeface, (AppCompatTextView) findViewById(Ids.candidateLine3), textSize);
        styleTextView(typeface, (AppCompatTextView) findViewById(Ids.candidateLine4), textSize);
        styleTextView(typeface, (AppCompatTextView) findViewById(Ids.candidateLine5), textSize);
        styleTextView(typeface, (AppCompatTextView) findViewById(Ids.candidateLine6), textSize);
        styleTextView(typeface, (AppCompatTextView) findViewById(Ids.candidateLine7), textSize);
        styleTextView(typeface, (AppCompatTextView) findViewById(Ids.candidateLine8), textSize);
        styleTextView(typeface, (AppCompatTextView) findViewById(Ids.candidateLine9), textSize);
        styleTextView(typeface, (AppCompatTextView) findViewById(Ids.candidateLine10), textSize);
    }

    private void onUpgradeClicked(DialogInterface dialog, int which) {
        // Closes the dialog and this activity, then opens the upgrade page.
        try {
            dialog.dismiss();
            finish();
            AppUtils.openProUpgradePage(firebaseAnalytics, this);
        } catch (Exception e) {}
    }

    private void ensureDatabaseLoaded() {
        // Reloads the last saved collection only when the current one is missing or unusable.
        if (GameListLoader.isGameListInvalid(pgnDatabase)) {
            pgnDatabase = GameListLoader.loadLatestGameList(this);
        }
    }

    private void saveGameTo(PickedDocument target) {
        // Runs on the thread started by onActivityResult. A writable target gets the formatted PGN
        // as UTF-8 bytes. The progress dialog is closed in finally whether or not the write
        // succeeds, and the result message is posted to the main thread.
        AppUtils.hideKeyboard(this);
        AppUtils.postEvent(new SaveGameStartProgressEvent());
        if (target != null && target.isWritable()) {
            byte[] bytes = AnnotatedGameUtils.toPgnTextFormatted(currentGame).getBytes(StandardCharsets.UTF_8);
            try {
                // try-with-resources closes the buffered stream, flushing it, before the success
                // message is posted.
                try (OutputStream stream = new BufferedOutputStream(getContentResolver().openOutputStream(target.getUri()))) {
                    stream.write(bytes);
                }
            } catch (IOException e) {
                getMainHandler().post(() -> showIoError(e));
                return;
            } finally {
                AppUtils.postEvent(new SaveGameStopProgressEvent());
            }
            getMainHandler().post(this::onSaveSucceeded);
            return;
        }
        // A null or non-writable target is reported as a cancellation, which also closes the progress.
        getMainHandler().post(this::onSaveCancelled);
    }

    private void onSaveSucceeded() {
        AppUtils.showSnackbarById(this, 0, getString(StyleIds.game_saved), android.R.id.content);
    }

    private void onSaveCancelled() {
        // Closes the progress dialog directly, because the cancellation path posts no stop event,
        // then reports that nothing was saved.
        stopSaveGameDialog(null);
        AppUtils.showSnackbarById(this, 0, getString(StyleIds.game_not_saved), android.R.id.content);
    }

    private void onConsentResult(int attempt, ConsentFormError consentError, ConsentFormError formError) {
        // Result of a consent form. With no form error, an unresolved status (OTHER_CASE) in GDPR
        // regions repeats the flow with the next attempt number, up to the limit in
        // showConsentFlow; otherwise ads start when allowed. A form error is only logged.
        if (formError == null) {
            if (ConsentUtils.isGdprApplies(this)) {
                if (ConsentUtils.getAdsConsentStatus(this) == ConsentUtils.AdsConsentStatus.OTHER_CASE) {
                    showConsentFlow(attempt + 1);
                } else if (consentManager.canRequestAds()) {
                    initAds();
                }
            }
        } else {
            try {
                AnalyticsUtils.logAnalyticsEvent(firebaseAnalytics, "retry_consent_error");
                String details = "code=" + formError.getCode() + " msg=" + formError.getMessage();
                Log.e("Ayc Free", "Error obtaining consent: " + details);
            } catch (Exception e) {}
        }
    }

    private void loadGame(int number, PgnDatabase database, boolean fromStart) {
        // Stores the collection with the 1-based number and the from-start flag, then opens index
        // number - 1, so game 1 is index 0.
        AppUtils.saveGameList(this, database, number, fromStart);
        selectGame(number - 1);
    }

    private void onConsentRetryClicked(int attempt, ConsentFormError consentError, DialogInterface dialog, int which) {
        dialog.dismiss();
        // Retry button: reopens the consent form when one is available, and its result continues
        // with the same attempt number.
        if (consentManager.isConsentFormAvailable()) {
            consentManager.showConsentForm(this, formError -> onConsentResult(attempt, consentError, formError));
        }
    }

    /**
     * Shows the ad-consent form when the consent manager has one; its result goes where the retry
     * button's form result goes.
     */
    private void showAdConsentForm() {
        // Called from onCreate and from every onResume; nothing is shown when the consent manager
        // has no form.
        if (consentManager.isConsentFormAvailable()) {
            consentManager.showConsentForm(this, formError -> onConsentResult(1, null, formError));
        }
    }

    private void saveBoardOrientation() {
        // Persists the flip state so applyBoardOrientation can restore it.
        try {
            OrientationUtils.saveFlipped(this, boardView.getBoardFlippedState());
        } catch (Exception e) {}
    }

    private void openGame(PgnGame game, GameListMetadata info, boolean fromLatestBody) {
        // A null game is ignored. The game becomes current and the board counter is reset before
        // parsing; on a parse error only the message is shown and the method returns. On success
        // the header and board events are posted, the move list is rendered, and the game plus its
        // metadata are saved with a game number of at least 1.
        if (game == null) {
            return;
        }
        currentGame = game;
        resetMoveCursor(0);
        String path = info != null ? info.getFilePath() : pgnDatabase.getFilePath();
        Object result = game.parse(fromLatestBody ? new File(getFilesDir(), "latest_pgn_body.dat").getAbsolutePath() : path,
                ParseLevel.ALL_LEVELS);
        if (result instanceof Exception) {
            Throwable error = (Exception) result;
            AppUtils.showSnackbarById(this, 0, getResources().getString(Strings.gameLoadError, error.getMessage()),
                    android.R.id.content);
            return;
        }
        AppUtils.postEvent(new UpdateGameHeaderForRefreshGameEvent(game.getGame()));
        AppUtils.postEvent(new GameChangeTriggeringBoardRefreshEvent(AppUtils.getFen(game)));
        updateMoveList(game);
        GameRepository saver = new GameRepository();
        GameFileStore snapshot = new GameFileStore();
        saver.saveLatestPgnGame(this, game, snapshot);
        if (info == null) {
            info = saver.loadMetadata(this, snapshot);
        }
        // A stored number of 0 or below is written as 1, so the next launch opens an actual game.
        info.setGameNumber(gameNumber <= 0 ? 1 : gameNumber);
        saver.saveMetadata(this, info, snapshot);
    }

    private void handleConsentResult(int attempt, ConsentFormError error) {
        // Result of the consent information request. An error is logged, and ads start if they are
        // already allowed. Otherwise an unresolved GDPR status, or a refusal to allow ads, shows a
        // dialog on the main thread with an upgrade choice and a retry choice; a resolved status
        // starts ads.
        if (error != null) {
            try {
                AnalyticsUtils.logAnalyticsEvent(firebaseAnalytics, "initialization_consent_error");
                String details = "code=" + error.getCode() + " msg=" + error.getMessage();
                Log.e("Ayc Free", "Error obtaining consent: " + details);
            } catch (Exception e) {}
            if (consentManager.canRequestAds()) {
                initAds();
            }
            return;
        }
        if (ConsentUtils.isGdprApplies(this) && ConsentUtils.getAdsConsentStatus(this) == ConsentUtils.AdsConsentStatus.OTHER_CASE
                || !consentManager.canRequestAds()) {
            postToMainHandler(AppUtils.createChoiceDialog(this, getString(Strings.consentDialogTitle),
                    getString(Strings.consentDialogMessage), getString(Strings.upgradeButton),
                    (dialog, which) -> onUpgradeClicked(dialog, which),
                    getString(Strings.consentRetryButton),
                    (dialog, which) -> onConsentRetryClicked(attempt, error, dialog, which))::show);
        } else if (consentManager.canRequestAds()) {
            initAds();
        }
    }

    private void setCoordinatesEnabled(boolean enabled) {
        // Stores the coordinates preference right away.
        coordinatesState.enabled = enabled;
        coordinatesState.save(this);
    }

    private void loadGame() {
        // Reopens the game saved with its report. The header and board events are posted after it
        // becomes current, and then the move list is rendered.
        GameRepository fgr = new GameRepository();
        GameFileStore gfs = new GameFileStore();
        PgnGame game = fgr.loadLatestGameWithReport(this, gfs);
        if (game == null) {
            return;
        }
        // A game that fails validation does not become current, so the shown game stays in step.
        Object combinedErr = game.parse(null, ParseLevel.ALL_LEVELS);
        if (combinedErr instanceof Exception) {
            AppUtils.showSnackbarById(this, 0, getResources().getString(Strings.gameLoadError, ((Exception) combinedErr).getMessage()), android.R.id.content);
            return;
        }
        currentGame = game;
        AppUtils.postEvent(new UpdateGameHeaderForRefreshGameEvent(game.getGame()));
        String fen = AppUtils.getFen(game);
        AppUtils.postEvent(new GameChangeTriggeringBoardRefreshEvent(fen));
        updateMoveList(game);
    }

    private void showRewardedAd(Activity activity) {

        // Runs on its own thread after a reward. A GameContext is built and bound with the remote
        // config, the title is refreshed with its game number, and the context is applied; the
        // reward is logged last, even when applying fails.
        GameContextFactory factory = new GameContextFactory();
        final GameContext gameContext_ = factory.create(activity, remoteConfig);
        GameContextBinder binder = new GameContextBinder();
        binder.bind(remoteConfig, gameContext_);
        RefreshActivityTitleInMainActivityEvent e = new RefreshActivityTitleInMainActivityEvent(gameContext_.getGameNumber());
        AppUtils.postEvent(e);
        try {
            GameContextFactory factory1 = new GameContextFactory();
            factory1.apply(activity, gameContext_);
        } catch (java.lang.Exception ignored) {
        }
        AnalyticsUtils.logAnalyticsEvent(firebaseAnalytics, "ad_rewarded");
    }

    private void setBoardSettingsFlag(boolean toValue) {
        // Stores the engine pane visibility; handleEnginePaneVisibility calls this from a
        // background thread.
        enginePaneState.paneVisible = toValue;
        enginePaneState.save(this);
    }

    private void reloadGame(PgnGame iGameForDeletion) {
        // Shows a game that is already parsed: header and board events first, then the move list,
        // then it becomes current and is saved.
        AppUtils.postEvent(new UpdateGameHeaderForRefreshGameEvent(iGameForDeletion.getGame()));

        String fen = AppUtils.getFen(iGameForDeletion);
        AppUtils.postEvent(new GameChangeTriggeringBoardRefreshEvent(fen));

        updateMoveList(iGameForDeletion);

        currentGame = iGameForDeletion;
        AppUtils.saveGame(this, iGameForDeletion);
    }

    private void onRewardEarned(Activity theActivity, RewardItem reward) {
        // Reward callback; the granting work runs on a new thread so the ad callback returns at
        // once.
        try {
            Thread t = new Thread(() -> showRewardedAd(theActivity));
            t.start();
        } catch (java.lang.Exception ignored) {

        }
    }

    private void setMoveListMode(int mode) {
        // Persists the move-list mode; failures are ignored.
        try {
            moveListModel.mode = mode;
            moveListModel.save(this);
        } catch (java.lang.Exception ignored) {

        }
    }

    private void applyBoardZoom(int option) {
        // Only layouts with an engine panel use this split; others return at once.
        View vv = findViewById(Ids.enginePanel);
        if (vv == null) {
            return;
        }

        // The board height is the zoom value as a fraction, and 7% is kept as filler, so a zoom
        // value of 60 leaves 1 - 0.60 - 0.07 = 0.33 for the move list and the engine panel.
        float actualBoardFraction = BoardBackendModel.ZOOM_OPTIONS[option] / 100f;
        float fillerWidth = 0.07f;

        ConstraintLayout constraintLayout = findViewById(Ids.mainLayout);

        // Create a ConstraintSet
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);

        constraintSet.constrainHeight(Ids.boardContainer, 0);
        constraintSet.constrainPercentHeight(Ids.boardContainer, actualBoardFraction);
        float goingFor = 1.0f - actualBoardFraction - fillerWidth;

        // When the engine panel is visible, the move list gets 60% of the remaining height and the
        // panel gets 40%. For 0.33, that is 0.198 and 0.132. Otherwise the move list takes the
        // whole remainder and the panel gets zero height.
        if (vv.getVisibility() == View.VISIBLE) {
            float boardWidth = goingFor * 0.6f;

            constraintSet.constrainHeight(Ids.moveListContainer, 0);
            constraintSet.constrainPercentHeight(Ids.moveListContainer, boardWidth);

            constraintSet.constrainHeight(Ids.enginePanel, 0);
            constraintSet.constrainPercentHeight(Ids.enginePanel, goingFor - boardWidth);
        } else {
            constraintSet.constrainHeight(Ids.moveListContainer, 0);
            constraintSet.constrainPercentHeight(Ids.moveListContainer, goingFor);

            constraintSet.constrainHeight(Ids.enginePanel, 0);
            constraintSet.constrainPercentHeight(Ids.enginePanel, 0f);
        }
        constraintSet.applyTo(constraintLayout);
        constraintLayout.requestLayout();
    }

    private void navigatePrevMove(View view) {

        FirebaseEvents.logItemSelected(firebaseAnalytics, "navigate_prev_move");
        AnalyticsTracker.trackEvent("navigate_prev_move");

        try {
            // Counter mode steps back through the main-line map, while selected mode steps within
            // variations using the token and branch maps. The board is then redrawn and the page
            // highlight follows.
            MoveNode move = null;
            if (boardView.getBoardBackendModel().mode == com.brarato.musca.chess.boardcomponent.model.BoardBackendModel.MODE_COUNTER) {
                LinkedHashMap linkedHashMap = moveListPane.getMoveMap();
                move = boardView.stepBackward(linkedHashMap);
            } else {
                SparseArray moveTree = moveListPane.getTokenNodes();
                SparseArray oldVar = moveListPane.getBranches();
                move = boardView.moveToPreviousVariation(moveTree, oldVar);
            }
            boardView.postInvalidate();
            showPosition(move, getWebView());
        } catch (Exception e) {

        }
    }

    private void loadHtml(CharSequence chars) {
        // The asset base URL lets the generated HTML refer to bundled files by relative paths.
        try {
            getWebView().loadDataWithBaseURL("file:///android_asset/", chars.toString(),
                    "text/html", "UTF-8", null);
        } catch (java.lang.Exception ignored) {

        }
    }

    private boolean navigateToGameStart(View v) {
        // Returning true consumes the long press. The board is reset to the game's starting FEN
        // with the current zoom, arrow and legal-move settings, the page selection is cleared and
        // scrolled to the top, and analysis restarts if it is switched on.
        try {
            FirebaseEvents.logItemSelected(firebaseAnalytics, "navigate_beggining_of_game");
            AnalyticsTracker.trackEvent("navigate_beggining_of_game");

            try {
                boardView.setModelSafely(AppUtils.getFen(currentGame), ZoomPrefs.getZoomOption(this), AppUtils.isArrowEnabled(this), AppUtils.isLegalMovesShown(this));
            } catch (Exception exBv) {
            }
            clearSelection(getWebView());

            getWebView().scrollTo(0, 0);
            startAnalysisIfNeeded();
        } catch (java.lang.Exception ignored) {
        }
        return true;
    }

    private void saveTextToBundle(int resId, Bundle state, String key) {
        // Copies one view's text into the bundle; a missing view just leaves the key out.
        try {
            AppCompatTextView textView = (AppCompatTextView) findViewById(resId);
            state.putCharSequence(key, textView.getText());
        } catch (java.lang.Exception ignored) {

        }
    }

    private void updateMoveList(PgnGame game) {
        try {
            // The reset and render run under dialogLock so that two threads cannot interleave a
            // reset with another thread's render of the move list pane.
            synchronized (dialogLock) {
                // Resets the pane for the game's starting FEN and accent, then renders the game's
                // header and move tree into it.
                String fen = AppUtils.getFen(game);
                moveListPane.reset(colorIndex, fen);
                moveListPane.render(game.getGame(), game.getTree(), this);
            }
        } catch (java.lang.Exception ignored) {

        }
    }

    private void navigateNextMove(View v) {

        FirebaseEvents.logItemSelected(firebaseAnalytics, "navigate_next_move");
        AnalyticsTracker.trackEvent("navigate_next_move");

        updateBoardState();
    }

    private void updateZoomOption() {
        // Stores the board's current zoom option index.
        try {
            ZoomPrefs.writeZoomOption(this, boardView.getCurrentZoomOption());
        } catch (java.lang.Exception ignored) {

        }
    }

    private void cycleZoom() {
        try {
            // Advances the board to its next zoom option, then updates the icon, stores the choice
            // and resizes the panes.
            int zoom = boardView.getNextZoomOption();
            updateZoomButtonIcon();
            updateZoomOption();
            applyBoardZoom(zoom);
        } catch (java.lang.Exception ignored) {

        }
    }

    private boolean navigateToGameEnd(View v) {
        try {
            FirebaseEvents.logItemSelected(firebaseAnalytics, "navigate_end_of_game");
            AnalyticsTracker.trackEvent("navigate_end_of_game");
            // Finds the last main-line move. Each map value pairs a move node with the FEN before
            // it, so the last GameMove's FEN plus its move gives the final position, which the
            // board takes along with the map and the token id.
            LinkedHashMap moveTrees = moveListPane.getMoveMap();
            GameMove lastMove = null;

            int tokenId = -1;
            String fen = null;

            Iterator iterator = moveTrees.entrySet().iterator();
            while (iterator.hasNext()) {
                Pair ecoOpening = (Pair) ((Map.Entry) iterator.next()).getValue();
                MoveNode seek = (MoveNode) ecoOpening.getFirst();
                if (seek instanceof GameMove) {
                    lastMove = (GameMove) seek;
                    tokenId = lastMove.id;
                    fen = (String) ecoOpening.getSecond();
                }
            }

            if (lastMove != null) {
                Position posi = new Position(fen);
                int tk = lastMove.getMove();
                posi.makeMove(tk);

                try {
                    boardView.setPositionFromMap(posi, tk, moveTrees, tokenId);
                } catch (Exception exBv) {
                }
                jumpToToken(getWebView(), lastMove.id);
                startAnalysisIfNeeded();
            }
        } catch (java.lang.Exception ignored) {

        }
        return true;
    }

    private void showPosition(MoveNode move, WebView webView) {
        // A position with a move is announced and highlighted by token id; no move, as at the
        // start, clears the selection. Analysis then restarts for the new position if it is
        // switched on.
        if (move != null) {
            CoolMoveListApplication.getSharedHolder().notifyMoveChange(this, 1);
            jumpToToken(webView, move.id);
        } else {
            clearSelection(webView);
        }
        startAnalysisIfNeeded();
    }

    private void updateZoomIcon(AppCompatImageButton button) {
        try {
            button.setImageResource(this.boardView.getCurrentZoomIcon());
        } catch (java.lang.Exception ignored) {

        }
    }

    private void toggleAutoplay(View view) {
        // Analytics are logged before the state check.
        FirebaseEvents.logItemSelected(firebaseAnalytics, "autoplay");
        AnalyticsTracker.trackEvent("autoplay");
        try {
            // While autoplay is active, this call goes to hideOverlayButtons(true). Otherwise it
            // asks listeners to prepare autoplay through the event bus.
            if (autoplayState.active) {
                hideOverlayButtons(true);
            } else {
                AppUtils.postEvent(new BeforeStartAutoplayEvent());
            }
        } catch (java.lang.Exception ignored) {

        }
    }

    private void jumpToToken(WebView webView, int value) {
        // Calls the page's selectElementWithTokenIdAndJump function with the token id as a quoted
        // string; the call runs asynchronously in the page.
        webView.loadUrl("javascript:selectElementWithTokenIdAndJump(\"" + String.valueOf(value) + "\")");
    }

    private void updateZoomButtonIcon() {
        // Matches the zoom button icon to the board's current zoom option.
        try {
            AppCompatImageButton button = (AppCompatImageButton) findViewById(Ids.zoomButton);
            button.setImageResource(this.boardView.getCurrentZoomIcon());
        } catch (java.lang.Exception ignored) {

        }
    }

    private void zoomBoardAction(View v) {
        // A click on the zoom button cycles to the next zoom option.
        FirebaseEvents.logItemSelected(firebaseAnalytics, "zoom_board");
        AnalyticsTracker.trackEvent("zoom_board");
        cycleZoom();
    }

    private void updateButtonIcon(boolean initial) {
        // initial true shows the inactive icon and false the active one. The icon id is also
        // stored as the tag so other code can read back which icon is shown.
        AppCompatImageButton ib = (AppCompatImageButton) this.findViewById(Ids.toggleButton);
        int showId;
        if (initial) {
            showId = Drawables.analysisInactiveIcon;
        } else {
            showId = Drawables.analysisActiveIcon;
        }
        ib.setImageResource(showId);
        ib.setTag(showId);
    }

    public Handler getMainHandler() {
        // Double-checked lazy creation. The local copy avoids a second volatile read, and the
        // recheck under the lock stops two threads from creating two handlers.
        Handler h = handler;
        if (h == null) {
            synchronized (this) {
                h = handler;
                if (h == null) {
                    h = new Handler(getMainLooper());
                    handler = h;
                }
            }
        }
        return h;
    }

    public boolean checkAutoplayBusy() {
        // Returns true and shows a message when autoplay is active and busy, so the caller can
        // refuse its action. It returns false otherwise, including when the autoplay state is not
        // loaded yet.
        if (autoplayState != null && autoplayState.active && autoplayState.busy) {
            AppUtils.showSnackbarById(this, 0, getResources().getString(Strings.autoplayBusy), android.R.id.content);
            return true;
        }
        return false;
    }

    public void updateViewVisibilities() {
        // Empties the engine header and all ten principal variation lines without changing their
        // visibility.
        clearText(Ids.engineHeaderText);
        clearText(Ids.pvLine1);
        clearText(Ids.pvLine2);
        clearText(Ids.pvLine3);
        clearText(Ids.pvLine4);
        clearText(Ids.pvLine5);
        clearText(Ids.pvLine6);
        clearText(Ids.pvLine7);
        clearText(Ids.pvLine8);
        clearText(Ids.pvLine9);
        clearText(Ids.pvLine10);
    }

    public void refreshBoard() {
        // Asks the board to redraw from any thread; postInvalidate queues the redraw on the UI
        // thread.
        try {
            boardView.postInvalidate();
        } catch (Exception ignored) {
        }
    }

    public void postAnalysisUpdate(String analysisText, VariationAccumulator containers) {
        // Formats one piece of engine output off the UI thread. The text is parsed and added to
        // the accumulator, all variations are read out, and the header, the depth-and-time summary
        // and one line per variation are built and posted to the UI. Thread.interrupted() is
        // checked between stages, so a shutdownNow from restartBackgroundExecutor abandons stale
        // work; each check also clears the flag.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    AppUtils.setThreadPriorityHigh();
                    if (Thread.interrupted()) {
                        return;
                    }
                    // Parse the engine text into an evaluation result
                    EvaluationResult result = MoveNotation.parseInfo(analysisText);
                    // Text that is not usable info output parses to null and is skipped.
                    if (result == null) {
                        // If output wasn't valid info, ignore
                        return;
                    }
                    // Add this result's data to the variation accumulator
                    containers.addVariation(result);
                    if (Thread.interrupted()) {
                        return;
                    }
                    // Prepare data from the (possibly updated) VariationAccumulator
                    String fenForOutput = containers.getId();
                    List variations = containers.copyVariations();
                    int variationCount = variations.size();
                    // Nothing is posted until the accumulator holds at least one variation.
                    if (variationCount == 0) {
                        // If no variations were recorded, ignore
                        return;
                    }
                    if (Thread.interrupted()) {
                        return;
                    }
                    String finalScore = containers.getBestScore();
                    if (Thread.interrupted()) {
                        return;
                    }
                    int currentDepth = containers.getMaxDepth();
                    long elapsedMillis = containers.getMaxElapsedMillis();
                    if (Thread.interrupted()) {
                        return;
                    }
                    // Create Position objects (for building board state)
                    Position pOriginal = new Position(fenForOutput);
                    // A second Position with the same FEN generates the legal moves. Their count
                    // caps how many lines are built, and the list later hides lines whose first
                    // move is not among them.
                    Position pFlipped = new Position(fenForOutput);
                    pFlipped.generateMoves(pFlipped.getSideToMove());
                    final int mateLabelDepth = pFlipped.getMoveCount();
                    // Legal moves, used for filtering the shown lines
                    List masterMoveList = pFlipped.getMoves();
                    // Build the header (score text alone)
                    final SpannableStringBuilder headerSpannable = new SpannableStringBuilder();

                    approximateTrack(pOriginal, headerSpannable, finalScore);
                    // Build the summary string (score + engine progress)
                    final SpannableStringBuilder summarySpannable = new SpannableStringBuilder();
                    // The summary repeats the score text and then adds the depth and the time, for
                    // example the score, then "d=23 ", then the time.
                    summarySpannable.append(headerSpannable).append(" ");

                    appendDepth(summarySpannable, currentDepth);
                    summarySpannable.append(" ");

                    appendTime(summarySpannable, elapsedMillis);
                    if (Thread.interrupted()) {
                        return;
                    }
                    // One builder per engine line
                    SpannableStringBuilder[] spanBuilders = new SpannableStringBuilder[variationCount];
                    // retrieve preferences for move notation style and number of lines
                    SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    boolean shortNotation = sh.getBoolean("pref_short_algebraic_notation", true);
                    // The preference stores the line count minus one, so a stored 2 means three
                    // lines.
                    int multiPvLines = sh.getInt("pref_multi_pv", 2) + 1;
                    // Determine color for the score labels of the lines
                    int indexInArray = MainActivity.this.colorIndex % pvColors.length;
                    int appliedColor = pvColors[indexInArray];
                    if (Thread.interrupted()) {
                        return;
                    }
                    boolean first = true;
                    int i = 0;
                    // i counts filled slots; once it passes the number of legal moves, the
                    // remaining slots get empty builders. With one legal move and three
                    // variations, slot 0 is formatted and slots 1 and 2 stay empty, so only one
                    // line appears.
                    for (Object variation : variations) {
                        EvaluationResult pm = (EvaluationResult) variation;
                        if (Thread.interrupted()) {
                            return;
                        }
                        SpannableStringBuilder envelope = new SpannableStringBuilder();
                        spanBuilders[i] = envelope;
                        i++;
                        // no more lines than legal moves
                        if (i > mateLabelDepth) {
                            for (; i < variationCount; i++) {
                                spanBuilders[i] = new SpannableStringBuilder();
                            }
                            break;
                        }
                        processVariation(pOriginal, envelope, appliedColor, pm, first, shortNotation, fenForOutput, masterMoveList);
                        first = false;
                    }
                    if (Thread.interrupted()) {
                        return;
                    }
                    MainActivity.this.getMainHandler().post(new AnalysisPostTask(multiPvLines, masterMoveList, headerSpannable, spanBuilders, summarySpannable) {
                        @Override
                        public void run() {
                            try {
                                // Skipped while a rewarded ad covers the screen; the next update
                                // repaints.
                                if (MainActivity.this.isAdsShown()) {
                                    return;
                                }
                                // Update header text view with the full header string
                                try {
                                    AppCompatTextView header = (AppCompatTextView) MainActivity.this.findViewById(Ids.engineHeaderText);
                                    header.setText(getHeader());
                                } catch (Exception ignored) {
                                }
                                // Update individual variation views
                                SpannableStringBuilder[] spanBuilders = getBuilders();
                                if (spanBuilders != null && spanBuilders.length > 0) {
                                    AppCompatTextView[] moveViews = MainActivity.this.getPvTextViews(getViewCount());
                                    if (moveViews != null && moveViews.length > 0) {
                                        for (int idx = 0; idx < moveViews.length; idx++) {
                                            try {
                                                AppCompatTextView moveView = moveViews[idx];
                                                SpannableStringBuilder spannable = (idx < spanBuilders.length) ? spanBuilders[idx] : null;
                                                if (!TextUtils.isEmpty(spannable)) {
                                                    String spannedText = spannable.toString();
                                                    // The first move is the word after the score:
                                                    // "(0.35) e4 e5" gives "e4", and with no second
                                                    // space the rest of the text is used. The line is
                                                    // shown only when MoveFilter finds that move among
                                                    // the legal moves; otherwise it is hidden and
                                                    // emptied.
                                                    int startIdx = spannedText.indexOf(" ") + 1;
                                                    int endIdx = spannedText.indexOf(" ", startIdx);
                                                    if (endIdx == -1) {
                                                        endIdx = spannedText.length();
                                                    }
                                                    String catTrail = spannedText.substring(startIdx, endIdx);
                                                    // show the line only if its first move is legal here
                                                    if (MoveFilter.matches(getLegalMoves(), catTrail)) {
                                                        moveView.setVisibility(View.VISIBLE);
                                                        moveView.setText(spannable);
                                                    } else {
                                                        moveView.setVisibility(View.GONE);
                                                        moveView.setText("");
                                                    }
                                                } else {
                                                    moveView.setVisibility(View.GONE);
                                                    moveView.setText("");
                                                }
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                            // Update status text view
                            try {
                                // The status line is updated in its own try, so it still changes
                                // when a line update failed.
                                MainActivity.this.updateHeaderAndStatus(AnalysisManager.getInstance().getEngine().getEngineInfo().getName(), getSummary());
                            } catch (Exception ignored) {
                            }
                        }
                    });
                } catch (Exception ignored) {
                }
            }

            private void processVariation(Position pOriginal, SpannableStringBuilder envelope,
                                          int appliedColor, EvaluationResult pm, boolean first, boolean shortNotation,
                                          String fenForOutput, List masterMoveList) {
                // Each line starts with the score in parentheses, in the accent colour and bold,
                // followed by at most 100 moves in black.
                String adjustedScore = adjustMateText(pOriginal, pm.score, "M", "-M");
                String scoreClock = AppUtils.formatTwoDecimals(adjustedScore);
                int startPos = envelope.length();
                envelope.append("(").append(scoreClock).append(")").append(" ");
                int endPos = envelope.length();
                envelope.setSpan(new ForegroundColorSpan(appliedColor), startPos, endPos,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                envelope.setSpan(new StyleSpan(Typeface.BOLD), startPos, endPos,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                {
                    String[] variationsMoves = pm.pv;
                    String[] moves = Arrays.copyOfRange(variationsMoves, 0, Math.min(100, variationsMoves.length));
                    // Only the first, best line posts its first move as an AnalysisTopMoveEvent,
                    // which handleAnalysisMoveChange shows on the board.
                    if (first) {
                        try {
                            AppUtils.postEvent(new AnalysisTopMoveEvent(fenForOutput, moves[0]));
                        } catch (java.lang.Exception ignored) {
                        }
                    }
                    appendMoves(envelope, fenForOutput, moves, shortNotation);
                }
            }

            private String adjustMateText(Position position, String scoreText, String mPrefix, String mMinusPrefix) {
                // Plain scores are negated when side 1 is to move, so "0.50" becomes "-0.5". Mate
                // texts take the third whitespace-separated token as the count and pick a prefix
                // by the side to move and by whether the text reads Mated or Mate, giving for
                // example "M3" or "-M3". Other texts starting with M are returned unchanged.
                if (!scoreText.startsWith("M")) {
                    if (position.getSideToMove() == 1) {
                        float numeric = Float.parseFloat(scoreText);
                        // flip the score for black
                        return Float.toString(-numeric);
                    }
                } else {
                    if (scoreText.startsWith("Mated")) {
                        String[] parts = scoreText.split("\\s+");
                        if (position.getSideToMove() == 1) {
                            return mPrefix + parts[2];
                        } else {
                            return mMinusPrefix + parts[2];
                        }
                    } else if (scoreText.startsWith("Mate ")) {
                        String[] parts = scoreText.split("\\s+");
                        if (position.getSideToMove() == 1) {
                            return mMinusPrefix + parts[2];
                        } else {
                            return mPrefix + parts[2];
                        }
                    }
                }
                return scoreText;
            }

            private void appendMoves(SpannableStringBuilder envelope, String fenForOutput, String[] moves, boolean shortAlgebraicNotation) {
                // The moves are converted from the FEN, the short form using formatMovesWithCheck,
                // and the span colours the whole move text black.
                int startMoves = envelope.length();
                if (shortAlgebraicNotation) {
                    envelope.append(MoveNotation.formatMovesWithCheck(fenForOutput, moves));
                } else {
                    envelope.append(MoveNotation.formatMoves(fenForOutput, moves));
                }
                int endMoves = envelope.length();
                envelope.setSpan(new ForegroundColorSpan(Color.BLACK), startMoves, endMoves,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            private void appendTime(SpannableStringBuilder progressSpannable, long elapsedMillis) {
                int start = progressSpannable.length();
                // Milliseconds are rounded to whole seconds before formatting, so 12,600 ms
                // becomes 13.
                String formatTime = AppUtils.formatSeconds(Math.round(elapsedMillis / 1000f));
                progressSpannable.append(formatTime);
                int end = progressSpannable.length();
                progressSpannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                progressSpannable.setSpan(new ForegroundColorSpan(Color.BLACK), start, end,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            private void appendDepth(SpannableStringBuilder builder, int currentDepth) {
                int start = builder.length();
                // Appends the depth, for example "d=23 ", in bold black.
                builder.append("d=").append(String.valueOf(currentDepth)).append(" ");
                int end = builder.length();
                builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ForegroundColorSpan(Color.BLACK), start, end,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            private void approximateTrack(Position pOriginal, SpannableStringBuilder header, String score) {
                // The header prefers a verbal assessment. Mate texts get White/Black wording and,
                // having no assessment, are shown as formatted.
                String adjustedScore = adjustMateText(pOriginal, score, "White mates in ", "Black mates in ");
                String hint = describeEvaluation(adjustedScore);
                String formattedScore = AppUtils.formatTwoDecimals(adjustedScore);
                int start = header.length();
                if (!hint.isEmpty()) {
                    appendHighlighted(header, hint);
                } else {
                    header.append(formattedScore);
                    header.setSpan(new ForegroundColorSpan(Color.BLACK), start, header.length(),
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    header.setSpan(new StyleSpan(Typeface.BOLD), start, header.length(),
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }

            // Verbal assessment of a numeric score; empty for mate texts
            private String describeEvaluation(String score) {
                String hint = "";
                // Bands are symmetric and half-open. From 0.25 up to but not including 1.25 White
                // is slightly better, from 1.25 up to 4.0 better, and from 4.0 winning, with the
                // same bands negated for Black; anything strictly between -0.25 and 0.25 is equal.
                // Texts starting with W or B are the mate texts and get no hint.
                if (!score.startsWith("W") && !score.startsWith("B")) {
                    float s = Float.parseFloat(score);
                    if (s > -0.25F && s < 0.25F) {
                        hint = "Equal";
                    } else if (s >= 0.25F && s < 1.25F) {
                        hint = "White is slightly better";
                    } else if (s >= 1.25F && s < 4.0F) {
                        hint = "White is better";
                    } else if (s >= 4.0F) {
                        hint = "White is winning";
                    } else if (s <= -0.25F && s > -1.25F) {
                        hint = "Black is slightly better";
                    } else if (s <= -1.25F && s > -4.0F) {
                        hint = "Black is better";
                    } else if (s <= -4.0F) {
                        hint = "Black is winning";
                    }
                }
                return hint;
            }

            private void appendHighlighted(SpannableStringBuilder header, String hint) {
                // Appends the assessment in bold black.
                int start = header.length();
                header.append(hint);
                int end = header.length();
                header.setSpan(new ForegroundColorSpan(Color.BLACK), start, end,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                header.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        };
        try {
            // A rejected submit recreates the executor only when it is missing. This update is
            // lost either way, and the next engine output is formatted normally.
            backgroundExecutor.submit(r);
        } catch (Exception e) {
            if (backgroundExecutor == null) {
                createExecutor(null);
            }
        }
    }

    public void scheduleLayoutRefresh() {
        // Redraws the board from the UI thread.
        postToMainHandler(() -> refreshBoard());
    }

    /**
     * Edit results arrive on a bus background thread: the edited game is applied with its new
     * selection and main-line flag, and then the edit progress dialog is closed.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void afterDeleteMovesAction(AfterDeleteMovesEvent event) {
        applyGameSelection(event.move, event.game, event.isMainLine);
        AppUtils.postEvent(new StopProgressEditWithUndoHandlingEvent());
    }

    /**
     * Same steps as after deleting moves, for an edited move assessment.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void afterEditAssessmentAction(AfterEditAssessmentEvent event) {
        applyGameSelection(event.move, event.game, event.isMainLine);
        AppUtils.postEvent(new StopProgressEditWithUndoHandlingEvent());
    }

    /**
     * Same steps, for an edited comment.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void afterEditCommentAction(AfterEditCommentEvent event) {
        applyGameSelection(event.move, event.game, event.isMainLine);
        AppUtils.postEvent(new StopProgressEditWithUndoHandlingEvent());
    }


    /**
     * Runs behind a feature check; the originating dialog is closed in finally, also when the
     * feature is not allowed.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void beforeDeleteAllCommentary(final BeforeDeleteAllCommentaryEvent beforeDeleteAllCommentaryEvent) {
        final DialogInterface dialog = beforeDeleteAllCommentaryEvent.dialog;
        try {
            if (!PermissionChecker.isFeatureEnabled(this, remoteConfig, Feature.DELETE_ALL_COMMENTARY_FEATURE)) {
                return;
            }
            MoveListDialogs.onDeleteAllCommentary(this, dialog, boardView, moveListPane, currentGame, beforeDeleteAllCommentaryEvent.position);
        } catch (final Exception ignored) {
        } finally {
            AppUtils.dismissQuietly(dialog);
        }
    }

    /**
     * Unlike the other edit requests, deleting the remaining moves has no feature check; the
     * dialog still closes in finally.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void beforeDeleteRemainingMoves(final BeforeDeleteRemainingMovesEvent beforeDeleteRemainingMovesEvent) {
        final DialogInterface dialog = beforeDeleteRemainingMovesEvent.getDialog();
        try {
            MoveListDialogs.onDeleteRemainingMoves(this, dialog, boardView, moveListPane, currentGame);
        } catch (final Exception ignored) {
        } finally {
            AppUtils.dismissQuietly(dialog);
        }
    }

    /**
     * Feature-checked like the other edit requests; the dialog closes in finally.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void beforeDeleteVariation(final BeforeDeleteVariationEvent beforeDeleteVariationEvent) {
        final DialogInterface dialog = beforeDeleteVariationEvent.dialog;
        try {
            if (!PermissionChecker.isFeatureEnabled(this, remoteConfig, Feature.DELETE_VARIATION_FEATURE)) {
                return;
            }
            MoveListDialogs.onDeleteVariation(this, dialog, boardView, moveListPane, currentGame, beforeDeleteVariationEvent.position);
        } catch (final Exception ignored) {
        } finally {
            AppUtils.dismissQuietly(dialog);
        }
    }

    /**
     * Opens the comment editor through MoveListDialogs once the feature is allowed; the dialog
     * that asked for it closes in finally.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void beforeEditComment(final BeforeEditCommentEvent beforeEditCommentEvent) {
        final DialogInterface dialog = beforeEditCommentEvent.dialog;
        try {
            if (!PermissionChecker.isFeatureEnabled(this, remoteConfig, Feature.EDIT_COMMENT_FEATURE)) {
                return;
            }
            MoveListDialogs.onEditCommentClick(this, dialog, boardView, moveListPane, currentGame);
        } catch (final Exception ignored) {
        } finally {
            AppUtils.dismissQuietly(dialog);
        }
    }

    /**
     * Opens the assessment editor once the feature is allowed; the dialog that asked for it closes
     * in finally.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void beforeEditMoveAssessment(final BeforeEditMoveAssessmentEvent beforeCreateCommentEvent) {
        final DialogInterface dialog = beforeCreateCommentEvent.dialog;
        try {
            if (!PermissionChecker.isFeatureEnabled(this, remoteConfig, Feature.EDIT_MOVE_ASSESSMENT_FEATURE)) {
                return;
            }
            MoveListDialogs.onEditAssessmentClick(this, dialog, boardView, moveListPane, currentGame);
        } catch (final Exception ignored) {
        } finally {
            AppUtils.dismissQuietly(dialog);
        }
    }

    /**
     * Analytics are recorded before the feature check, so refused flips are counted too; an
     * allowed flip is stored at once.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void beforeFlipBoardEvent(final BeforeFlipBoardEvent flipBoardEvent) {
        // For analytics
        FirebaseEvents.logItemSelected(firebaseAnalytics, "flip_board");
        AnalyticsTracker.trackEvent("flip_board");
        try {
            if (!PermissionChecker.isFeatureEnabled(this, remoteConfig, Feature.FLIP_BOARD_FEATURE)) {
                return;
            }
            boardView.flipBoard();
            saveBoardOrientation();
        } catch (final Exception ignored) {
        }
    }

    /**
     * Feature-checked off the main thread; ProceedStartAutoplayUiThreadEvent then hands the start
     * to the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void beforeStartAutoplay(final BeforeStartAutoplayEvent beforeStartAutoplayEvent) {
        try {
            if (!PermissionChecker.isFeatureEnabled(this, remoteConfig, Feature.AUTOPLAY_FEATURE)) {
                return;
            }
            // On UI thread
            AppUtils.postEvent(new ProceedStartAutoplayUiThreadEvent());
        } catch (final Exception ignored) {
        }
    }

    /**
     * Flips the coordinates on the board and stores the new value.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void beforeToggleCoordinates(final BeforeToggleCoordinatesEvent coordinatesEvent) {
        try {
            if (!PermissionChecker.isFeatureEnabled(this, remoteConfig, Feature.TOGGLE_COORDINATES_FEATURE)) {
                return;
            }
            boolean enabled = coordinatesState.enabled;
            boardView.setShowCoordinates(!enabled);
            setCoordinatesEnabled(!enabled);
        } catch (final Exception ignored) {
        }
    }

    /**
     * Runs on an async thread after the report dialog closes. A stripped copy of the current game
     * gets an engine variation for each move rated inaccuracy or blunder, and the copy becomes the
     * current game through applyGameSelection, with no selection and the board mode unchanged.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void doProcessReport(final CreateReportPgnEvent createReportPgnEvent) {
        try {
            final BackgroundAnalysisFullReport backgroundAnalysisFullReport = createReportPgnEvent.getReport();
            final ArrayList<BackgroundAnalysisReportedMove> reportedMoves = backgroundAnalysisFullReport.getReportedMoves();
            final PgnGame newPgnGame = AnnotatedGameUtils.copyStripped(currentGame);

            final String engineName = backgroundAnalysisFullReport.getEngineName();
            for (BackgroundAnalysisReportedMove backgroundAnalysisReportedMove : reportedMoves) {
                final MoveBackgroundAnalysisQuality movePlayedBestQuality = backgroundAnalysisReportedMove.getChosenMoveInfo().getMoveQuality();
                if (movePlayedBestQuality != MoveBackgroundAnalysisQuality.INACCURACY
                        && movePlayedBestQuality != MoveBackgroundAnalysisQuality.BLUNDER) {
                    continue;
                }

                AnnotatedGameUtils.addTopVariation(engineName, newPgnGame, backgroundAnalysisReportedMove);
            }

            applyGameSelection(null, newPgnGame, null);
        } catch (final Exception ignored) {
        }
    }

    /**
     * With no ad loaded, a new load is requested if consent allows it and an error is shown; the
     * user has to ask again. With an ad loaded, both dismissal and failure drop it and start
     * loading the next one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void doShowAdFromEventBus(final ShowAdEvent showAdEvent) {
        // For Firebase Analytics
        AnalyticsUtils.logAnalyticsEvent(firebaseAnalytics, "watch_video");
        // Ensure ad ready
        if (rewardedAd == null) {
            checkAdsAllowed();
            showErrorToast();
            return;
        }
        // Drop the shown ad once its full screen content is gone
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                try {
                    // Called when fullscreen content is dismissed.
                    // Make sure to set your reference to null so you don't
                    // show it a second time.
                    rewardedAd = null;
                    checkAdsAllowed();
                } finally {
                    // For Firebase Analytics
                    AnalyticsUtils.logAnalyticsEvent(firebaseAnalytics, "ad_dismissed");
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(final AdError adError) {
                try {
                    // Called when fullscreen content failed to show.
                    // Make sure to set your reference to null so you don't
                    // show it a second time.
                    rewardedAd = null;
                    checkAdsAllowed();
                } finally {
                    // For Firebase Analytics
                    AnalyticsUtils.logAnalyticsEvent(firebaseAnalytics, "ad_failed_to_show");
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // For Firebase Analytics
                AnalyticsUtils.logAnalyticsEvent(firebaseAnalytics, "ad_showed");
            }
        });
        // Present ad now (with reward callback)
        try {
            final MainActivity activity = this;
            // The reward callback passes the reward work to onRewardEarned.
            rewardedAd.show(this, item -> activity.onRewardEarned(activity, item));
        } catch (final Exception ignored) {
            showErrorToast();
        }
    }

    /**
     * Main-thread handler that opens the game carrying the finished report.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void doShowReportGame(final ShowReportPgnEvent showReportPgnEvent) {
        try {
            // Mode 1 is stored before the report game loads, so the game with its report is the
            // one reopened.
            setMoveListMode(1);
            reloadGame(showReportPgnEvent.pgnData);
        } catch (final Exception ignored) {
        }
    }

    /**
     * Loads the generated move-list HTML into the WebView on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void doUpdateMoveListFromStylizer(final PgnGameBodyRefreshInUiEvent pgnGameBodyRefreshInGui) {
        loadHtml(pgnGameBodyRefreshInGui.getBody());
    }

    /**
     * Asks the reattached service to refresh; with no binder, the call fails quietly.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleActivityResumed(final ActivityResumedEvent activityResumedEvent) {
        try {
            analysisBinderHost.refresh();
        } catch (final Exception ignored) {
        }
    }

    /**
     * Start of the report chain. This posts NaturalCloseEvent; naturalClose releases the binder
     * and posts ReportShowEvent; showReport shows the statistics; and closing that dialog posts
     * CreateReportPgnEvent for doProcessReport.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleAnalysisFinishedNormally(final BackgroundAnalysisFinishedNormally backgroundAnalysisFinishedEventNormally) {
        try {
            setLoadingVisible(false);
        } catch (final Exception ignored) {
        }
        AppUtils.postEvent(new NaturalCloseEvent(backgroundAnalysisFinishedEventNormally.getReport()));
    }

    /**
     * Shows the engine's best first move for the analysed FEN on the board.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleAnalysisMoveChange(final AnalysisTopMoveEvent analysisTopMoveEvent) {
        try {
            boardView.setAnalysisPosition(analysisTopMoveEvent.getFen(), analysisTopMoveEvent.getMoveUci());
        } catch (final Exception ignored) {
        }
    }

    /**
     * Posted by handleTouchMoveEvent for main-line moves. The board takes the position, move, map
     * and token, and analysis then follows the new position.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBoardChangeEvent(final BoardChangeEvent boardChangeEvent) {
        try {
            boardView.setPositionFromMap(boardChangeEvent.getBoard(), boardChangeEvent.getMoveIndex(), boardChangeEvent.getChanges(), boardChangeEvent.getSquareIndex());
        } catch (final Exception ignored) {
        }
        startAnalysisIfNeeded();
    }

    /**
     * Same for a move inside a variation, using the variation index and the move.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBoardChangeEventSubVariation(final BoardChangeSubVariationMoveEvent boardChangeSubVariationMoveEvent) {
        try {
            boardView.setPositionSelected(boardChangeSubVariationMoveEvent.getBoard(), boardChangeSubVariationMoveEvent.getVariationIndex(), boardChangeSubVariationMoveEvent.getMoveIndex());
        } catch (final Exception ignored) {
        }
        startAnalysisIfNeeded();
    }

    /**
     * Persists the pane visibility announced by toggleEnginePane.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleEnginePaneVisibility(final EnginePaneVisibilityEvent enginePaneVisibilityEvent) {
        try {
            setBoardSettingsFlag(enginePaneVisibilityEvent.getVisible());
        } catch (final Exception ignored) {
        }
    }

    /**
     * After the move list shows the new move, it is highlighted and the board accepts input again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleFreeHumanMoveSelectionUpdate(final HumanMakeMoveSelectionUpdateEvent humanMakeMoveSelectionUpdateEvent) {
        try {
            jumpToToken(getWebView(), humanMakeMoveSelectionUpdateEvent.square);
            boardView.setPauseForMoveListUpdate(false);
        } catch (final Exception ignored) {
        }
    }

    /**
     * Runs on an async thread after the user plays a move on the board. The MAKE_HUMAN_MOVE action
     * runs first; then the move is inserted into the current game's tree, in a way that depends on
     * the board mode, and applyGameSelection renders and saves the result.
     * updateHumanMoveSelection makes the next page load highlight the new move.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleHumanFreeMove(final HumanMakeMoveEvent humanMakeMoveEvent) {
        try {
            final MoveListActionRunner moveListActionRunner = new MoveListActionRunner();
            moveListActionRunner.execute(this, currentGame, MoveListAction.MAKE_HUMAN_MOVE);
        } catch (final Exception ignored) {
        }
        try {
            // the move list's reload then lets the board take the next move (onPageFinished)
            updateHumanMoveSelection = true;
            final LinkedHashMap<Integer, Pair> moveMap = moveListPane.getMoveMap();

            if (BoardBackendModel.MODE_COUNTER == boardView.getBoardBackendModel().mode) {

                // In counter mode, the cursor pair gives the move before the new one, or null at
                // the start of a line; when both parts are null there is nothing to attach to.
                final Pair currentMoveNode = boardView.currentMoveCursor(moveMap);
                final MoveNode lastMove = (MoveNode) currentMoveNode.getFirst();
                if (lastMove == null && currentMoveNode.getSecond() == null) {
                    return;
                }

                final PgnGame localCurrentGame = currentGame;
                if (localCurrentGame == null || localCurrentGame.getCursor() == null || localCurrentGame.getCursor().getBranch() == null || localCurrentGame.getCursor().getBranch().getNodes() == null) {
                    return;
                }

                // The move number comes from the tree before the insertion point, and the move is
                // converted to SAN from the position before it was made.
                int userDefinedMoveNumber = computeMoveNumber(localCurrentGame, lastMove, humanMakeMoveEvent.move);

                final String uciMove = MoveCodec.toUci(humanMakeMoveEvent.move);
                final String _sanMove = MoveNotation.formatMovesWithCheck(boardView.getBeforeMakeMoveFen(), new String[]{uciMove});
                final Pair pair = AnnotatedGameUtils.createHumanVariation(localCurrentGame, _sanMove, userDefinedMoveNumber, humanMakeMoveEvent.move);

                // Validity check
                if (pair == null) {
                    return;
                }

                // When there is a previous move, the new move becomes a variation. The previous
                // move's position in the cursor's branch is found, the first move slot after it is
                // the insertion point, and the created branch is inserted there and selected in
                // selected mode.
                if (lastMove != null) {
                    // Find the position of the last move in the current branch
                    int index = -1;
                    for (final MoveNode m : (ArrayList<MoveNode>) localCurrentGame.getCursor().getBranch().getNodes()) {
                        index++;
                        if (m.id == lastMove.id) {
                            break;
                        }
                    }

                    final BranchNode parentRef = localCurrentGame.getCursor().getBranch();
                    int insertIndex = AnnotatedGameUtils.indexOfFirstMove(parentRef, (index + 1));

                    final ArrayList<MoveNode> moveBody = parentRef.getNodes();
                    moveBody.add(insertIndex, (MoveNode) pair.getFirst());
                    final MoveNode targetAsMoveNode = (MoveNode) pair.getSecond();
                    applyGameSelection(targetAsMoveNode, localCurrentGame, true);

                } else {
                    final ArrayList<MoveNode> moveBody = localCurrentGame.getCursor().getBranch().getNodes();
                    boolean isMainLine = localCurrentGame.getCursor().isMainLine();

                    if (isMainLine) {
                        // Index of the last node that is not a marker, -1 when there is none
                        int lastIndex = -1;
                        // On the main line with no previous move, the nodes go after the last node
                        // that is not a marker.
                        for (int i = moveBody.size() - 1; i >= 0; i--) {
                            final MoveNode n = moveBody.get(i);
                            if (n instanceof MarkerNode) {
                                continue;
                            }
                            lastIndex = i;
                            break;
                        }

                        // In all cases we add the new nodes at lastIndex + 1
                        final BranchNode branch = (BranchNode) pair.getFirst();
                        // A white move inserts the nodes at indexes 1 to 3 of the created branch,
                        // taken here as the number, separator and move. Otherwise only the move
                        // may be added, depending on the scan below.
                        if (MoveCodec.getSide(humanMakeMoveEvent.move) == 0) {
                            final MoveNode move1 = (MoveNode) branch.getNodes().get(1);
                            final MoveNode move2 = (MoveNode) branch.getNodes().get(2);
                            final GameMove _move3 = (GameMove) branch.getNodes().get(3);

                            // Attach the move to the current branch
                            _move3.setBranchId(localCurrentGame.getCursor().getBranch().id);
                            moveBody.add((lastIndex + 1), move1);
                            moveBody.add((lastIndex + 2), move2);
                            moveBody.add((lastIndex + 3), _move3);
                        } else {

                            // Walking back: a move found before a branch (or none at all) means
                            // only the move itself is added; a branch found first means all nodes
                            boolean addAll = false;
                            // A black move needs its own number and separator when a variation
                            // branch comes before any earlier move, as in "5... Nf6" after a
                            // variation. If a move is met first, or nothing at all, only the move
                            // is added.
                            for (int i = lastIndex; i >= 0; i--) {
                                final MoveNode n = moveBody.get(i);
                                if (n instanceof BranchNode) {
                                    addAll = true;
                                    break;
                                }
                                if (n instanceof GameMove) {
                                    break;
                                }
                            }

                            final GameMove _move3 = (GameMove) branch.getNodes().get(3);
                            // Attach the move to the current branch
                            _move3.setBranchId(localCurrentGame.getCursor().getBranch().id);
                            if (!addAll) {
                                moveBody.add((lastIndex + 1), _move3);
                            } else {
                                final MoveNode move1 = (MoveNode) branch.getNodes().get(1);
                                final MoveNode move2 = (MoveNode) branch.getNodes().get(2);
                                moveBody.add((lastIndex + 1), move1);
                                moveBody.add((lastIndex + 2), move2);
                                moveBody.add((lastIndex + 3), _move3);
                            }

                        }

                    } else {

                        final BranchNode branch = (BranchNode) pair.getFirst();
                        final MoveNode moveColon = (MoveNode) branch.getNodes().get(1);
                        final MoveNode move1 = (MoveNode) branch.getNodes().get(2);
                        final GameMove _move3 = (GameMove) branch.getNodes().get(3);
                        // Attach the move to the current branch
                        _move3.setBranchId(localCurrentGame.getCursor().getBranch().id);

                        // Outside the main line, the nodes go at the cursor's insert index, at the
                        // end when that index is -1, or at 0 in an empty branch.
                        int indexGrab = localCurrentGame.getCursor().getInsertIndex();
                        int firstIndex = (moveBody.size() != 0) ? (indexGrab != -1 ? indexGrab : moveBody.size()) : 0;
                        moveBody.add(firstIndex, moveColon);
                        moveBody.add((firstIndex + 1), move1);
                        moveBody.add((firstIndex + 2), _move3);
                    }

                    final MoveNode targetAsMoveNode = (MoveNode) pair.getSecond();
                    applyGameSelection(targetAsMoveNode, localCurrentGame, false);
                    // The new move is selected in counter mode, and the counter advances by one.
                    boardView.setMoveCounter(boardView.getMoveCounter() + 1);
                }

            } else {

                // In selected mode, the board's selection is worked out from the token, branch and
                // main-line maps.
                final SparseArray<GameMove> tokenNodes = moveListPane.getTokenNodes();
                final SparseArray<Pair> moveNodes = moveListPane.getBranches();

                // Get move selection info
                final MoveSelection selection = boardView.buildMoveSelection(tokenNodes, moveNodes, moveListPane.getMainLineBranches());

                final PgnGame localCurrentGame = currentGame;
                if (localCurrentGame == null || localCurrentGame.getCursor() == null || localCurrentGame.getCursor().getBranch() == null || localCurrentGame.getCursor().getBranch().getNodes() == null) {
                    return;
                }

                final BranchNode branch = selection.branch;

                final String uciMove = MoveCodec.toUci(humanMakeMoveEvent.move);
                final String _sanMove = MoveNotation.formatMovesWithCheck(boardView.getBeforeMakeMoveFen(), new String[]{uciMove});
                GameMove gameMove2;
                // There are three cases. When nothing follows the selected move (unselected,
                // nextIndex below 0), the move is appended after it. When a following move exists,
                // a variation is created and inserted after that next move. Otherwise the move is
                // appended in the branch. A move with side 0 gets a number node and a "." first,
                // so selection.moveNumber 12 inserts 13, ".", then the move.
                if (selection.unselected && (selection.nextIndex < 0)) {

                    final ArrayList<MoveNode> moveBody = branch.getNodes();
                    gameMove2 = AnnotatedGameUtils.createMoveNode(_sanMove, humanMakeMoveEvent.move, branch.id);
                    final int insertionPoint = AnnotatedGameUtils.indexOfFirstMove(branch, (selection.selectedIndex + 1));

                    if (MoveCodec.getSide(humanMakeMoveEvent.move) == 0) {
                        // Insert move number node and dots node
                        moveBody.add(insertionPoint, new MoveNumberNode(selection.moveNumber + 1));
                        moveBody.add(insertionPoint + 1, new TextNode("."));
                        moveBody.add(insertionPoint + 2, gameMove2);
                    } else {
                        moveBody.add(insertionPoint, gameMove2);
                    }

                } else if (selection.unselected || (selection.nextIndex > selection.selectedIndex)) {

                    final Pair pair = AnnotatedGameUtils.createHumanVariationForMove(localCurrentGame, selection, _sanMove, selection.moveNumber, humanMakeMoveEvent.move);

                    gameMove2 = (GameMove) pair.getSecond();

                    final ArrayList<MoveNode> moveBody = branch.getNodes();
                    final int targetIndex = AnnotatedGameUtils.indexOfFirstMove(branch, (selection.nextIndex + 1));
                    moveBody.add(targetIndex, (MoveNode) pair.getFirst());

                } else {

                    gameMove2 = AnnotatedGameUtils.createMoveNode(_sanMove, humanMakeMoveEvent.move, branch.id);
                    final ArrayList<MoveNode> moveBody = branch.getNodes();
                    final int insertionPoint = AnnotatedGameUtils.indexOfFirstMove(branch, (selection.selectedIndex + 1));

                    if (MoveCodec.getSide(humanMakeMoveEvent.move) == 0) {
                        // Insert move number node and dots node
                        moveBody.add(insertionPoint, new MoveNumberNode(selection.moveNumber + 1));
                        moveBody.add(insertionPoint + 1, new TextNode("."));
                        moveBody.add(insertionPoint + 2, gameMove2);
                    } else {
                        moveBody.add(insertionPoint, gameMove2);
                    }

                }

                // The new move is selected in selected mode, and analysis then follows the new
                // position if switched on.
                applyGameSelection(gameMove2, localCurrentGame, true);
            }
            startAnalysisIfNeeded();
        } catch (final Exception ignored) {
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMoveSwitchEvent(final MoveSwitchEvent moveSwitchEvent) {
        try {
            // Highlights the token and puts the board on that position with counter moveIndex + 1.
            jumpToToken(getWebView(), moveSwitchEvent.token);
        } catch (final Exception ignored) {
        }
        try {
            boardView.setPositionAtCounter(new Position(moveSwitchEvent.fen), moveSwitchEvent.moveCode, (moveSwitchEvent.moveIndex + 1), moveSwitchEvent.token);
        } catch (final Exception ignored) {
        }
    }

    /**
     * The event carries the 1-based number of the next game.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleNextGame(final NextGameSelectedEvent nextGameSelectedEvent) {
        loadGameAt(nextGameSelectedEvent.getNextGameIndex());
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handlePrevGame(final PrevGameSelectedEvent prevGameSelectedEvent) {
        loadGameAt(prevGameSelectedEvent.getPrevGameIndex());
    }

    /**
     * Runs on a bus background thread after a move token is touched in the page. An empty or
     * non-numeric token is ignored. A main-line token becomes a BoardChangeEvent; a token inside a
     * variation becomes a BoardChangeSubVariationMoveEvent after the branch is replayed; a long
     * press also posts LongPressOnMoveEvent.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleTouchMoveEvent(final WebViewMoveTouchEvent moveSpanClickEvent) {
        final String tokenTextString = moveSpanClickEvent.getTokenText();
        // tokenTextString would just be the token data string
        if (StringUtils.isEmpty(tokenTextString)) {
            return;
        }

        int token;
        try {
            token = Integer.parseInt(tokenTextString);
        } catch (final NumberFormatException ignored) {
            return;
        }

        // Clears the legal-move hints of the previous selection.
        boardView.clearLegalMoves();

        // Move pane move map is essentially the main line (what's showing)
        final LinkedHashMap<Integer, Pair> moveMap = moveListPane.getMoveMap();
        if (!moveMap.containsKey(token)) {
            // By this point, this is some sub-variation move
            final SparseArray<GameMove> tokenNodes = moveListPane.getTokenNodes();

            // Retrieve the token's move node, then its parent branch and the branch's starting FEN
            // Safety to avoid corruption
            if (tokenNodes.get(token) == null) {
                return;
            }

            final int moveNodeId = tokenNodes.get(token).getBranchId();
            final SparseArray<Pair> moveNodes = moveListPane.getBranches();
            final Pair pair = moveNodes.get(moveNodeId);
            final Position localPosition = new Position((String) pair.getSecond());
            int moveIndex = -1;
            // Replays the branch from its starting FEN up to and including the touched node: for
            // moves a, b and c with a touch on b, a and b are played.
            for (final MoveNode n : (ArrayList<MoveNode>) ((BranchNode) pair.getFirst()).getNodes()) {
                if (n instanceof GameMove) {
                    moveIndex = ((GameMove) n).getMove();
                    localPosition.makeMove(moveIndex);
                }
                // Stop at the specific node
                if (n.id == token) {
                    break;
                }
            }

            // Apply the branch's moves on a clean Position object up to the touched move

            // Position with moveIndex and parent move body, with token mapping
            AppUtils.postEvent(new BoardChangeSubVariationMoveEvent(localPosition, moveIndex, token));
        } else {
            // Page cursor node stores:
            //  Move node (for move index)
            //  Parent position FEN (for applying move onto)
            final Pair pageCursorNode = moveMap.get(token);
            // The map keeps the FEN before each move, so the move is made on it to reach the
            // touched position.
            final int moveIndex = ((GameMove) pageCursorNode.getFirst()).getMove();
            final Position localPosition = new Position((String) pageCursorNode.getSecond());
            localPosition.makeMove(moveIndex);

            // Position with moveIndex and main move map for pane, with token mapping
            AppUtils.postEvent(new BoardChangeEvent(localPosition, moveIndex, moveMap, token));
        }

        // A long press also opens the move menu, after the board has moved.
        if (StringUtils.isLongPress(moveSpanClickEvent.getPressInfo())) {
            AppUtils.postEvent(new LongPressOnMoveEvent(tokenTextString, moveSpanClickEvent.getPressInfo()));
        }
    }

    /**
     * shutdownNow interrupts the formatting task, whose interrupted checks end it, and drops
     * queued updates. A fresh executor takes later output, and the pane state is synced on the UI
     * thread.
     */
    public void restartBackgroundExecutor() {
        try {
            backgroundExecutor.shutdownNow();
        } catch (final Exception ignored) {
        }
        try {
            backgroundExecutor = Executors.newSingleThreadExecutor();
        } catch (final Exception ignored) {
        }

        getMainHandler().post(() -> {
            syncEnginePane();
        });
    }

    /**
     * Posts to the main thread; failures are ignored.
     */
    public void postToMainHandler(final Runnable runnable) {
        try {
            getMainHandler().post(runnable);
        } catch (final Exception ignored) {
        }
    }

    /**
     * Switches the engine between searching and idle under its lock. It returns true when it
     * started, or tried to start, a search, and false when it stopped one, had no engine, or could
     * not lock. A start uses the board's FEN and the preference plus one lines; a position with no
     * legal moves shows the checkmate or stalemate text instead, and an IOException leaves the
     * engine idle.
     */
    public boolean toggleEngineAnalysis(final boolean expand) {
        boolean isSearching;
        UciEngine engine = AnalysisManager.getInstance().getEngine();
        if (engine == null) {
            return false;
        }

        try {
            engine.lock.lock();
            isSearching = engine.searching;
            try {
                if (isSearching) {
                    engine.stop();
                    postEngineState(true);
                    setEngineRunning(false);
                } else {
                    if (expand) {
                        scheduleLayoutRefresh();
                    }

                    if (boardView != null && boardView.getBoardBackendModel() != null && boardView.getBoardBackendModel().chessBoard != null) {
                        final String fen = boardView.getBoardBackendModel().chessBoard.toFen();
                        final Position position = new Position(fen);
                        final boolean iscore = position.generateMoves(position.getSideToMove());
                        if (position.getMoveCount() == 0) {
                            final SpannableStringBuilder resultText = buildGameEndText(position, iscore);
                            postSpannedText(resultText);
                            postEngineState(true);
                            setEngineRunning(true);
                        } else {
                            final int pv = PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_multi_pv", 2) + 1;
                            prepareCandidateLines(pv);

                            try {
                                engine.startAnalysis(fen, pv);
                                postEngineState(false);
                                setEngineRunning(true);
                            } catch (final IOException ignored) {
                                postEngineState(true);
                                setEngineRunning(false);
                            }

                        }
                    }
                }
            } catch (final Exception ignored) {
            }
            // The inner catch takes every exception, so the unlock is reached after any failure in
            // the search handling.
            engine.lock.unlock();
        } catch (final Exception ignored) {
            return false;
        }

        return !isSearching;
    }

    /**
     * Opens the long-press menu for the touched move.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void longPressMove(final LongPressOnMoveEvent longPressOnMoveEvent) {
        MoveListDialogs.showLongPressMenu(this, longPressOnMoveEvent, boardView, currentGame, moveListPane);
    }

    /**
     * Releases the service binder, then forwards the report for display.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void naturalClose(NaturalCloseEvent event) {
        try {
            analysisBinderHost.release();
        } catch (Exception exception) {
            // ignored
        }
        AppUtils.postEvent(new ReportShowEvent(event.getReport()));
    }

    /**
     * Result of the save picker that saveGame starts with request code 111; the file is written on
     * a new thread.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            if (resultData != null && resultData.getData() != null) {
                Uri uri = resultData.getData();
                final PickedDocument document = PickedDocument.fromUri(this, uri);
                try {
                    new Thread(() -> saveGameTo(document)).start();
                } catch (Exception exception) {
                    // ignored
                }
            }
        }
    }

    /**
     * Back asks for confirmation first; onDialogConfirmed then performs the real back press.
     */
    @Override
    public void onBackPressed() {
        AppUtils.createConfirmDialog(this,
                getResources().getString(Strings.exit_confirmation),
                (dialog, id) -> onDialogConfirmed(dialog, id)).show();
    }

    /**
     * Selects the move at the event's position after the commentary is removed, using selected
     * mode unless that move is the root. The stop event is outside the try, so the progress dialog
     * closes even when this fails.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onClickDeleteAllCommentary(OnClickDeleteAllCommentaryEvent event) {
        try {
            PgnGame game = event.getGame();
            GameMove deleted = AnnotatedGameUtils.findMoveNode(game, event.getPosition());
            Boolean changed = deleted.id != game.getTree().getRoot().id;
            applyGameSelection(deleted, game, changed);
        } catch (Exception ignored) {
        }
        AppUtils.postEvent(new StopProgressEditWithUndoHandlingEvent());
    }

    /**
     * Removes the variation and selects the move that removeBranchAt returns, and a touch event
     * then moves the board there. Without such a move, the board returns to the game's start.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onClickDeleteVariation(OnClickDeleteVariationEvent event) {
        try {
            PgnGame moveEntry = event.game;
            GameMove mainNode = AnnotatedGameUtils.removeBranchAt(moveEntry, event.variation.id);
            Boolean changed = mainNode != null && mainNode.id != moveEntry.getTree().getRoot().id;
            applyGameSelection(mainNode, moveEntry, changed);
            if (mainNode != null) {
                AppUtils.postEvent(new WebViewMoveTouchEvent(String.valueOf(mainNode.id)));
            } else {
                boardView.setModelSafely(AppUtils.getFen(moveEntry),
                        ZoomPrefs.getZoomOption(this),
                        AppUtils.isArrowEnabled(this),
                        AppUtils.isLegalMovesShown(this));
            }
        } catch (Exception exception) {
            // ignored
        }
        AppUtils.postEvent(new StopProgressEditWithUndoHandlingEvent());
    }

    /**
     * Order matters. A duplicate launcher copy finishes before any setup; analytics and consent
     * come before the layout; the layout must exist before views are found; settings and the move
     * list model are built before initViews, and the intent is handled after the views exist; the
     * saved bundle is applied after the intent so it wins; both executors exist before the engine
     * loads, because its completion event submits work to backgroundExecutor2.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (finishIfLaunchedAgain()) {
            return;
        }

        initAppCenter();
        initFirebase();
        initState();

        buildContentLayout();

        GameContext gameContext = createGameContext();

        // The title shows the game number from a freshly built GameContext.
        AppUtils.setupActivityToolbar(this, getString(Strings.title_game_number, (gameContext.getGameNumber())), null);

        AppUtils.registerBusIfNeeded(this);

        restoreState(savedInstanceState);

        adjustBoardLayout();

        loadSettings();

        checkAdsAllowed();

        loadColorIndex();

        initBoardPosition();

        initViews();

        // enginePaneState is created during loadSettings, so this call has to stay after it.
        setEnginePaneVisible(enginePaneState.paneVisible);
        // A stored hidden pane is applied to the layout without announcing it, since the stored
        // value already says hidden.
        if (!enginePaneState.paneVisible) {
            toggleEnginePane(false);
        }

        startInitialLoad(savedInstanceState);

        applyLinkStyling();

        handleIncomingIntent();

        // The consent form is offered after the game is loaded; onResume repeats the same call.
        showAdConsentForm();

        restoreState2(savedInstanceState);

        updateAutoplayButton();

        createExecutor(savedInstanceState);

        ensureExecutor(savedInstanceState);

        restoreEngine(savedInstanceState);

        startListening();

        attachToApplication();

        // The rating prompt is told whether the tutorial started, so the two are not shown at
        // once.
        boolean hasSeenTutorial = tryShowTutorial(savedInstanceState);
        showRatingPrompt(hasSeenTutorial);

        reattachIfRunning();
    }

    /**
     * Inflates the main menu; onPrepareOptionsMenu then sets its toggle titles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(Menus.main_menu, menu);
        return true;
    }

    /**
     * The board is released on every destroy, including configuration changes; the rest happens
     * only when the activity is finishing. Each executor gets 100 ms to finish its queue before
     * being forced down, the WebView loses its bridge and is destroyed, the engine is shut down on
     * a new thread, and the service and the receiver are released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseBoard();

        if (isFinishing()) {
            handler = null;
            try {
                if (backgroundExecutor != null) {
                    backgroundExecutor.shutdown();
                    backgroundExecutor.awaitTermination(100, TimeUnit.MILLISECONDS);
                    backgroundExecutor.shutdownNow();
                }
            } catch (Exception ignored) {
            }
            try {
                if (backgroundExecutor2 != null) {
                    backgroundExecutor2.shutdown();
                    backgroundExecutor2.awaitTermination(100, TimeUnit.MILLISECONDS);
                    backgroundExecutor2.shutdownNow();
                }
            } catch (Exception exception) {
                // ignored
            }
            try {
                webView.removeJavascriptInterface("AndroidMoveList");
            } catch (Exception exception) {
                // ignored
            }
            try {
                webView.destroy();
            } catch (Exception exception) {
                // ignored
            }
            // The engine is shut down on a new thread so that onDestroy does not block.
            new Thread(MainActivity::shutdownEngine).start();
            unbindAnalysisService();
            try {
                unregisterReceiver(analysisReceiver);
            } catch (Exception exception) {
                // ignored
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ActivityNavigator navigator = new ActivityNavigator();
        // Every branch reports the item as handled, including Home, which does nothing here.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            return true;
        }
        if (id == Ids.menu_game_explorer) {
            FirebaseEvents.logItemSelected(firebaseAnalytics, "visit_game_explorer");
            AnalyticsTracker.trackEvent("visit_game_explorer");
            navigator.openGameList(this, gameNumber);
            return true;
        }
        if (id == Ids.menu_settings) {
            FirebaseEvents.logItemSelected(firebaseAnalytics, "visit_settings");
            AnalyticsTracker.trackEvent("visit_settings");
            navigator.openSettings(this);
            return true;
        }
        if (id == Ids.menu_export) {
            try {
                GameExporter.ExportParams params = new GameExporter.ExportParams();
                params.fen = boardView.getFen();
                params.game = currentGame;
                params.board = boardView;
                GameExporter.export(this, params, firebaseAnalytics);
            } catch (Exception exception) {
                // ignored
            }
            return true;
        }
        if (id == Ids.menu_engine_management) {
            FirebaseEvents.logItemSelected(firebaseAnalytics, "visit_engine_management");
            AnalyticsTracker.trackEvent("visit_engine_management");
            navigator.openEngineManagement(this);
            return true;
        }
        if (id == Ids.menu_toggle_engine_view) {
            FirebaseEvents.logItemSelected(firebaseAnalytics, "toggle_engine_view");
            AnalyticsTracker.trackEvent("toggle_engine_view");
            toggleEnginePane(true);
            return true;
        }
        if (id == Ids.menu_flip_board) {
            AppUtils.postEvent(new BeforeFlipBoardEvent());
            return true;
        }
        if (id == Ids.menu_toggle_coordinates) {
            FirebaseEvents.logItemSelected(firebaseAnalytics, "toggle_board_coordinates");
            AnalyticsTracker.trackEvent("toggle_board_coordinates");
            AppUtils.postEvent(new BeforeToggleCoordinatesEvent());
            return true;
        }
        if (id == Ids.menu_paste_game) {
            FirebaseEvents.logItemSelected(firebaseAnalytics, "paste_game");
            AnalyticsTracker.trackEvent("paste_game");
            GameAnalysisLauncher.analyzePgn(firebaseAnalytics, PgnClipboard.readClipboardPgn(this), this);
            return true;
        }
        if (id == Ids.menu_new_game) {
            FirebaseEvents.logItemSelected(firebaseAnalytics, "new_game");
            AnalyticsTracker.trackEvent("new_game");
            GameAnalysisLauncher.analyzeInput(true, firebaseAnalytics, this, "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", true);
            return true;
        }
        if (id == Ids.menu_tag_pairs) {
            FirebaseEvents.logItemSelected(firebaseAnalytics, "view_tag_pairs");
            AnalyticsTracker.trackEvent("view_tag_pairs");
            AppUtils.postEvent(new EditTagPairsEvent());
            return true;
        }
        if (id == Ids.menu_next_game) {
            FirebaseEvents.logItemSelected(firebaseAnalytics, "next_game");
            AnalyticsTracker.trackEvent("next_game");
            try {
                if (checkGameLoaded()) {
                    return true;
                }
                // When the game number is 0 or negative, "next" jumps to game 2 rather than the
                // number + 1; for example, 0 gives 2 and 3 gives 4. An index above getGameCount()
                // falls through to the "no next game" snackbar.
                int nextGameIndex = (gameNumber <= 0) ? 2 : gameNumber + 1;
                if (nextGameIndex <= pgnDatabase.getGameCount()) {
                    AppUtils.postEvent(new NextGameSelectedEvent(nextGameIndex));
                    return true;
                }
                AppUtils.showSnackbarById(this, 0, getResources().getString(Strings.no_next_game), android.R.id.content);
            } catch (Exception exception) {
                // ignored
            }
            return true;
        }
        if (id == Ids.menu_previous_game) {
            FirebaseEvents.logItemSelected(firebaseAnalytics, "previous_game");
            AnalyticsTracker.trackEvent("previous_game");
            try {
                if (checkGameLoaded()) {
                    return true;
                }
                // When the game number is 0 or negative the index becomes -1, and the check below
                // rejects it. Otherwise game 1 gives 0, which is also rejected, so only game 2 or
                // more posts a PrevGameSelectedEvent.
                int prevGameIndex = (gameNumber <= 0) ? -1 : gameNumber - 1;
                if (prevGameIndex > 0) {
                    AppUtils.postEvent(new PrevGameSelectedEvent(prevGameIndex));
                    return true;
                }
                AppUtils.showSnackbarById(this, 0, getResources().getString(Strings.no_previous_game), android.R.id.content);
            } catch (Exception exception) {
                // ignored
            }
            return true;
        }
        if (id == Ids.menu_game_analysis) {
            FirebaseEvents.logItemSelected(firebaseAnalytics, "game_analysis");
            AnalyticsTracker.trackEvent("game_analysis");
            // Background game analysis checks, in order: the game has moves, autoplay is not
            // running with its dialog shown, an engine update exists, an engine is selected, and
            // no analysis service is already running. When notifications are disabled, the user is
            // warned before the options dialog.
            if (currentGame != null && currentGame.getTree() != null) {
                if (currentGame.getTree().getMoves().size() == 0) {
                    AppUtils.showSnackbarById(this, 0, getResources().getString(Strings.game_has_no_moves), android.R.id.content);
                    return true;
                }
                if (autoplayState == null || !(autoplayState.running && autoplayState.dialogShown)) {
                    AnalysisManager analysisManager = AnalysisManager.getInstance();
                    if (analysisManager.getCurrentUpdate() == null) {
                        AppUtils.showSnackbarById(this, 0, getResources().getString(Strings.engine_not_ready), android.R.id.content);
                        return true;
                    }
                    EngineConfig engineConfig = findSelectedEngine();
                    if (engineConfig == null) {
                        AppUtils.showSnackbarById(this, 0, getResources().getString(Strings.engine_not_ready), android.R.id.content);
                        return true;
                    }
                    if (AppUtils.isServiceRunning(this, BackgroundAnalysisService.class)) {
                        return true;
                    }
                    // A foreground service must show a notification, so the user is warned first
                    // when notifications are off.
                    NotificationManager notificationManager = getSystemService(NotificationManager.class);
                    if (!notificationManager.areNotificationsEnabled()) {
                        AppUtils.createOkDialog(this,
                                        getString(Strings.notifications_disabled_title), getString(Strings.notifications_disabled_message),
                                        (dialog, which) -> onBackgroundAnalysisChosen(analysisManager, dialog, which))
                                .show();
                    } else {
                        if (!PermissionChecker.isFeatureEnabled(this, remoteConfig, FeatureType.GAME_ANALYSIS_BACKGROUND)) {
                            return true;
                        }
                        showBackgroundAnalysisDialog(analysisManager);
                    }
                } else {
                    AppUtils.showSnackbarById(this, 0, getResources().getString(Strings.autoplay_in_progress), android.R.id.content);
                }
            } else {
                AppUtils.showSnackbarById(this, 0, getResources().getString(Strings.no_game_loaded), android.R.id.content);
            }

            return true;
        }
        if (id == Ids.menu_undo_last_edit) {
            FirebaseEvents.logItemSelected(firebaseAnalytics, "undo_last_edit");
            AnalyticsTracker.trackEvent("undo_last_edit");
            AppUtils.postEvent(new UndoLastEditEvent());
            return true;
        }
        if (id == Ids.menu_save_game) {
            FirebaseEvents.logItemSelected(firebaseAnalytics, "save_game");
            AnalyticsTracker.trackEvent("save_game");
            AppUtils.postEvent(new SaveGameStartEvent());
            return true;
        }
        if (id == Ids.menu_show_ad) {
            // doShowAdFromEventBus shows the ad itself on the main thread.
            AppUtils.postEvent(new ShowAdEvent());
            return true;
        }
        if (id == Ids.menu_about) {
            FirebaseEvents.logItemSelected(firebaseAnalytics, "visit_about");
            AnalyticsTracker.trackEvent("visit_about");
            try {
                new ActivityNavigator().openAbout(this);
            } catch (Exception exception) {
                // ignored
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The bus is dropped so no handler runs while paused. The WebView pauses, board input is
     * locked, and the live-analysis flag is saved from the current update.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.unregisterBus(this);
        try {
            getWebView().onPause();
        } catch (Exception exception) {
            // ignored
        }
        try {
            boardView.lockInput();
        } catch (Exception exception) {
            // ignored
        }
        try {
            if (engineLiveState != null) {
                engineLiveState.engineState = AnalysisManager.getInstance().getCurrentUpdate() != null
                        && AnalysisManager.getInstance().getCurrentUpdate().active;
                engineLiveState.save(this);
            }
        } catch (Exception exception) {
            // ignored
        }
        try {
            // A running autoplay is saved with dialogShown = false. onResume then
            // restores it and shows the toolbar buttons for it. The in-memory flag is cleared only
            // after save, so the stored copy still says running.
            if (autoplayState.running) {
                autoplayState.dialogShown = false;
                autoplayState.save(this);
                autoplayState.running = false;
                hideOverlayButtons(false);
            }
        } catch (Exception exception) {
            // ignored
        }
        try {
            unregisterReceiver(analysisReceiver);
        } catch (Exception exception) {
            // ignored
        }
    }

    /**
     * Runs once, before the first draw: the listener is removed, and the chess set is loaded if it
     * is neither ready nor loading. Returning false cancels this one drawing pass.
     */
    @Override
    public boolean onPreDraw() {
        try {
            boardView.getViewTreeObserver().removeOnPreDrawListener(this);
        } catch (Exception exception) {
            // ignored
        }
        try {
            if (!boardView.piecesReady && !boardView.piecesLoading) {
                boardView.reloadChessSet();
            }
        } catch (Exception exception) {
            // ignored
        }
        return false;
    }

    /**
     * The titles follow the current state: show or hide engine view, and show or hide coordinates.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        MenuItem engineItem = menu.findItem(Ids.menu_toggle_engine_view);
        engineItem.setTitle(isEnginePaneHidden() ? Strings.show_engine_view : Strings.hide_engine_view);
        try {
            menu.findItem(Ids.menu_toggle_coordinates).setTitle(coordinatesState.enabled ? Strings.hide_coordinates : Strings.show_coordinates);
        } catch (Exception exception) {
            // ignored
        }
        return result;
    }

    /**
     * onResume reapplies what may have changed while the activity was away: consent, bus, settings
     * and receiver, a collection picked elsewhere, board theme and piece set, WebView zoom, board
     * input, title, arrows and legal-move hints, autoplay, typeface, and the analysis state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showAdConsentForm();
        AppUtils.registerBusIfNeeded(this);
        restoreReceiverAndRefresh();
        applyLinkStyling();
        boolean flag = false;
        try {
            PgnDatabase currentCollection = GameCache.getInstance().getDatabase();
            // The collection is swapped only when both lists are valid and their paths differ. The
            // first game is then selected: gameNumber is 1-based, while selectGame takes a 0-based
            // index.
            if (!GameListLoader.isGameListInvalid(currentCollection) && !GameListLoader.isGameListInvalid(pgnDatabase)
                    && !StringUtils.areEqual(currentCollection.getFilePath(), pgnDatabase.getFilePath())) {

                pgnDatabase = currentCollection;
                if (pgnDatabase.getGameCount() > 0) {
                    gameNumber = 1;
                    selectGame(gameNumber - 1);
                }
            }
        } catch (Exception exception) {
            // ignored
        }
        try {
            // A changed theme sets flag, which later recolours the engine header, candidate lines
            // and links with the new accent.
            int resolvedTheme = AppUtils.getBoardIndex(this);
            if (boardView.themeIndex != resolvedTheme) {
                flag = true;
                boardView.setActiveChessTheme(resolvedTheme);
            }
            colorIndex = resolvedTheme % pvColors.length;
        } catch (Exception exception) {
            // ignored
        }
        try {
            int chessSetIndex = AppUtils.getChessSetIndex(this);
            // A new piece set is applied only when no set is loading.
            if (boardView.chessSetIndex != chessSetIndex && !boardView.piecesLoading) {
                boardView.setActiveChessSet(chessSetIndex);
            }
        } catch (Exception exception) {
            // ignored
        }
        try {
            WebView webView = getWebView();
            try {
                webView.onResume();
            } catch (Exception exception) {
                // ignored
            }
            WebSettings settings = webView.getSettings();
            applyMoveListZoom(settings);
        } catch (Exception exception) {
            // ignored
        }
        try {
            boardView.unlockInput();
        } catch (Exception exception) {
            // ignored
        }

        try {
            new Thread(MainActivity.this::refreshActivityTitle).start();
        } catch (Exception exception) {
            // ignored
        }

        try {
            boardView.setDrawArrowEnabled(AppUtils.isArrowEnabled(this));
        } catch (Exception exception) {
            // ignored
        }

        try {
            boardView.setDrawLegalMovesEnabled(AppUtils.isLegalMovesShown(this));
        } catch (Exception exception) {
            // ignored
        }

        try {
            if (autoplayState == null) {
                autoplayState = new BackgroundSettings();
            }
            autoplayState.restore(this);
            // onPause stored a running autoplay with dialogShown false, so this restarts it.
            if (autoplayState.running && !autoplayState.dialogShown) {
                startAutoplay();
            }
        } catch (Exception exception) {
            // ignored
        }

        autoplayDelayMillis = AppUtils.getAutoplayDelayMillis(this);

        if (flag) {
            refreshEngineHeader();
            highlightCandidateMoves();
            checkLineAvailable();
            applyLinkColors();
        }
        // Allows a new ad request even if a previous one never answered.
        adLoading.set(false);

        try {
            applyTypeface(FontLoader.load(this, "Roboto-Medium.ttf"));
        } catch (Exception e) {
            // ignored
        }

        final AppCompatImageButton playButton = findViewById(Ids.play_button);
        // The play button's tag is read on the UI thread and handed to the background check.
        final Integer keyToPass = (Integer) playButton.getTag();
        try {
            new Thread(() -> refreshAnalysisState(keyToPass)).start();
        } catch (Exception exception) {
            // ignored
        }
    }

    /**
     * Saves the board, the highlight, the analysis flag and the engine texts under the keys
     * restoreState2 reads.
     */
    @Override
    protected void onSaveInstanceState(Bundle activityBundle) {
        super.onSaveInstanceState(activityBundle);

        try {
            WebView webView = getWebView();
            // Asks the page to save the selected token id; the script runs asynchronously, so its
            // result may land after this method returns.
            webView.loadUrl("javascript:saveSelectedTokenId()");
        } catch (Exception exception) {
            // ignored
        }

        try {
            int counter = boardView.getMoveCounter();
            activityBundle.putInt("move_counter", counter);
        } catch (Exception exception) {
            // ignored
        }

        try {
            int mode = boardView.getMode();
            activityBundle.putInt("move_mode", mode);
        } catch (Exception exception) {
            // ignored
        }

        try {
            String fen = boardView.getFen();
            activityBundle.putString("fen", fen);
        } catch (Exception exception) {
            // ignored
        }

        try {
            int[] values = boardView.getHighlightedSquares();
            activityBundle.putInt("square_source", values[0]);
            activityBundle.putInt("square_dest", values[1]);
        } catch (Exception exception) {
            // ignored
        }

        try {
            activityBundle.putString("analysis_fen", boardView.getAnalysisFen());
        } catch (Exception exception) {
            // ignored
        }

        try {
            activityBundle.putString("analysis_move", boardView.getAnalysisMove());
        } catch (Exception exception) {
            // ignored
        }

        try {
            activityBundle.putBoolean("position_analysis_boolean_key", AnalysisManager.getInstance().getCurrentUpdate().active);
        } catch (Exception exception) {
            // ignored
        }

        try {
            // Counts the visible lines so restoreState2 can show the same number again.
            int count = 0;
            for (final AppCompatTextView view : getPvTextViews(10)) {
                if (view.getVisibility() == View.VISIBLE) {
                    count++;
                }
            }
            activityBundle.putInt("position_analysis_string_key_counter", count);
        } catch (Exception exception) {
            // ignored
        }

        try {
            CharSequence sum = ((AppCompatTextView) findViewById(Ids.engine_summary)).getText();
            activityBundle.putCharSequence("position_analysis_string_key_sum", sum);
        } catch (Exception exception) {
            // ignored
        }

        saveTextToBundle(Ids.pv_line_1, activityBundle, "position_analysis_string_key_1");
        saveTextToBundle(Ids.pv_line_2, activityBundle, "position_analysis_string_key_2");
        saveTextToBundle(Ids.pv_line_3, activityBundle, "position_analysis_string_key_3");
        saveTextToBundle(Ids.pv_line_4, activityBundle, "position_analysis_string_key_4");
        saveTextToBundle(Ids.pv_line_5, activityBundle, "position_analysis_string_key_5");
        saveTextToBundle(Ids.pv_line_6, activityBundle, "position_analysis_string_key_6");
        saveTextToBundle(Ids.pv_line_7, activityBundle, "position_analysis_string_key_7");
        saveTextToBundle(Ids.pv_line_8, activityBundle, "position_analysis_string_key_8");
        saveTextToBundle(Ids.pv_line_9, activityBundle, "position_analysis_string_key_9");
        saveTextToBundle(Ids.pv_line_10, activityBundle, "position_analysis_string_key_10");

        saveTextToBundle(Ids.engine_name, activityBundle, "position_engine_name_key");
        saveTextToBundle(Ids.engine_summary, activityBundle, "position_engine_summary_key");
    }

    /**
     * Registers the bus while visible and reapplies the link colours.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AppUtils.registerBusIfNeeded(this);
        applyLinkStyling();
    }

    /**
     * Drops the bus while stopped; onStart and onResume register it again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        AppUtils.unregisterBus(this);
    }

    /**
     * Generic error snackbar, used when a rewarded ad is missing or cannot be shown.
     */
    public void showErrorToast() {
        try {
            AppUtils.showSnackbarById(this, 0, getResources().getString(Strings.generic_error), android.R.id.content);
        } catch (Exception exception) {
            // ignored
        }
    }

    /**
     * Public helper that gives board input back; errors are ignored.
     */
    public void unlockBoardInput() {
        try {
            boardView.unlockInput();
        } catch (Exception exception) {
            // ignored
        }
    }

    /**
     * Main-thread start of autoplay after the feature check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void proceedWithAutoplayOnUiThread(ProceedStartAutoplayUiThreadEvent event) {
        try {
            startAutoplay();
        } catch (Exception exception) {
            // ignored
        }
    }

    /**
     * Posted when startEngine finishes, carrying its restarted argument as the success value. The
     * header shows the engine name. Unless live analysis is on or the event reports success,
     * nothing more happens; otherwise a search is queued if no background analysis runs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processEngineStartedAndConfigured(UciLocalEngineStartedAndConfiguredEvent event) {
        refreshEngineHeader();
        try {
            boolean autoAnalysis = isEngineRunning();
            if (!autoAnalysis && !event.getSuccess()) {
                return;
            }
            if (!AppUtils.isServiceRunning(this, BackgroundAnalysisService.class)) {
                submitAnalysisTask();
            }
        } catch (Exception exception) {
            // ignored
        }
    }

    /**
     * Handles a new game. The board model is rebuilt from the FEN in the event with the current
     * zoom, arrow and legal-move settings, the engine pane state and the stored orientation are
     * reapplied, and analysis restarts if switched on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshBoardForNextPrevGameChange(GameChangeTriggeringBoardRefreshEvent event) {
        try {
            boardView.setModelSafely(event.getGameId(),
                    ZoomPrefs.getZoomOption(this),
                    AppUtils.isArrowEnabled(this),
                    AppUtils.isLegalMovesShown(this));
        } catch (Exception exception) {
            // ignored
        }
        try {
            setEnginePaneVisible(enginePaneState.paneVisible);
        } catch (Exception exception) {
            // ignored
        }
        applyBoardOrientation();
        startAnalysisIfNeeded();
    }

    /**
     * Shows the player links and the date for the new game.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshGameHeader(UpdateGameHeaderForRefreshGameEvent event) {
        showGameHeader(event.getGame());
    }

    /**
     * The event's value is the game number, formatted into the title.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshTitleForMainActivity(RefreshActivityTitleInMainActivityEvent event) {
        try {
            getSupportActionBar().setTitle(getString(Strings.title_game_number, event.getTitleResId()));
        } catch (Exception exception) {
            // ignored
        }
    }

    /**
     * Opens the system document creator for "game.pgn", starting in the saved-games directory;
     * onActivityResult writes the file once the user picks a target.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void saveGame(SaveGameStartEvent event) {
        if (!PermissionChecker.isFeatureEnabled(this, remoteConfig, FeatureType.SAVE_GAME_FEATURE)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, "game.pgn");
        StorageDirectories directories = new StorageDirectories();
        String path = directories.getSavedGamesDirectory().getAbsolutePath();
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(new File(path)));
        startActivityForResult(intent, 111);
    }


	/**
	 * Runs after a page reload that needed the selection shown again.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void showMoveSelectionAfterCommentColorChange(ShowMoveSelectionAfterCommentsColorChangeEvent event) {
		syncWebSelection();
	}

	/**
	 * Shows a report only once per run; reportShown is reset when a new run starts or the service
	 * reconnects. Closing the statistics dialog posts CreateReportPgnEvent to build the annotated
	 * game.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void showReport(ReportShowEvent event) {
		if (!reportShown) {
			reportShown = true;
			BackgroundAnalysisFullReport report = event.getReport();
			Dialog dialog = AnalysisReportBuilder.createStatisticsDialog(report.getStatistics(), this, ArrayIds.dialog_theme);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					AppUtils.postEvent(new CreateReportPgnEvent(report));
				}
			});
			dialog.show();
		}
	}

	/**
	 * Shows the watch-video offer for a refused feature.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void showWatchVideoDialog(ConsumeFeatureResultEvent event) {
		try {
			confirmDialog = PermissionChecker.createWatchVideoDialog(this, event);
			confirmDialog.show();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Opened from validateAndStartAnalysis and closed once the service connects or the start
	 * fails.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void startBackgroundAnalysisProgressDialog(ProgressDialogStartingBackgroundAnalysisEvent event) {
		try {
			backgroundAnalysisDialog = AppUtils.createMessageDialog(this, ArrayIds.dialog_theme, getString(StyleIds.background_analysis_starting), true);
			backgroundAnalysisDialog.show();
		} catch (Exception ignored) {
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void startDialogForEditWithUndo(StartProgressEditWithUndoHandlingEvent event) {
		try {
			// isWithUndo true shows the edit message and false the undo message; undoLastEdit
			// posts false.
			int messageId = event.isWithUndo() ? StyleIds.edit_in_progress : StyleIds.undo_in_progress;
			editWithUndoDialog = AppUtils.createMessageDialog(this, 
					ArrayIds.dialog_theme, getString(messageId), true);
			editWithUndoDialog.show();
		} catch (Exception ignored) {
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void startDialogForLoadingGame(GameLoadingStartedEvent event) {
		int loadingIndex = event.getLoadingGameIndex();
		try {
			// Integer.MIN_VALUE marks a load without a number and gets the generic message.
			String message = loadingIndex != Integer.MIN_VALUE ? getString(StyleIds.loading_game_number, loadingIndex) : getString(StyleIds.loading_game);
			loadingGameDialog = AppUtils.createMessageDialog(this, ArrayIds.dialog_theme, message, true);
			loadingGameDialog.show();
		} catch (Exception ignored) {
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void startSaveGameDialog(SaveGameStartProgressEvent event) {
		try {
			dialog = AppUtils.createMessageDialog(this, 
					ArrayIds.dialog_theme, getString(StyleIds.saving_game), true);
			dialog.show();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Dismisses the start-up dialog; later stop events find null and do nothing.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void stopBackgroundAnalysisProgressDialog(ProgressDialogStoppingBackgroundAnalysisEvent event) {
		try {
			if (backgroundAnalysisDialog != null) {
				backgroundAnalysisDialog.dismiss();
				backgroundAnalysisDialog = null;
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * The field is cleared in finally, so a failed dismiss does not leave a stale dialog for the
	 * next event.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void stopDialogForEditWithUndo(StopProgressEditWithUndoHandlingEvent event) {
		try {
			if (editWithUndoDialog != null) {
				editWithUndoDialog.dismiss();
			}
		} catch (Exception ignored) {
		} finally {
			editWithUndoDialog = null;
		}
	}

	/**
	 * Closed when the move list page finishes; onProgressChanged may post this twice, and the
	 * second call finds null.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void stopDialogForLoadingGame(GameWebViewLoadingStoppedEvent event) {
		try {
			if (loadingGameDialog != null) {
				loadingGameDialog.dismiss();
			}
		} catch (Exception ignored) {
		} finally {
			loadingGameDialog = null;
		}
	}

	/**
	 * Closes the saving dialog; onSaveCancelled calls it directly.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void stopSaveGameDialog(SaveGameStopProgressEvent event) {
		try {
			if (dialog != null) {
				dialog.dismiss();
			}
		} catch (Exception ignored) {
		} finally {
			dialog = null;
		}
	}

	/**
	 * Stores the given string as the selected token id and persists it; restoreState2 and
	 * syncWebSelection read it back.
	 */
	public void loadGameFromUrl(String url) {
		try {
			selectedTokenState.tokenId = url;
			selectedTokenState.save(this);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Feature-checked undo on a bus background thread. The current place is noted (the selected id
	 * or the move counter), the stored pre-edit game is parsed, and the place is found again: the
	 * same id in selected mode, the same move number in counter mode, or else the first move in
	 * counter mode. The header and move list are refreshed, a touch event moves the board, and the
	 * game becomes current and is saved; the progress dialog closes in finally.
	 */
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void undoLastEdit(UndoLastEditEvent event) {
		if (!PermissionChecker.isFeatureEnabled(this, remoteConfig, FeatureType.UNDO_EDIT_FEATURE)) {
			return;
		}
		try {
			AppUtils.postEvent(new StartProgressEditWithUndoHandlingEvent(false));
			int currentIndex;
			if (boardView.getMode() == BoardBackendModel.MODE_SELECTED) {
				currentIndex = boardView.getSelectedId();
			} else {
				currentIndex = boardView.getMoveCounter();
			}
			EditActionState editState = new MoveListActionRunner().prepareUndoState(this);
			// With no stored edit, an info message is shown on the main thread, and the finally
			// still closes the dialog.
			if (editState == null) {
				getMainHandler().post(this::showInfoMessage);
				return;
			}
			String gameString = editState.getBeforeOperationGame();
			try {
				setMoveListMode(1);
			} catch (Exception ignored) {
			}
			PgnGame pgnGame = AnnotatedGameUtils.parseGame(gameString);
			if (pgnGame != null) {
				int mode = 0;
				int currentMoveCounter = -1;
				try {
					if (boardView.getMode() == BoardBackendModel.MODE_SELECTED) {
						MoveNode move = PgnParser.findMoveById(pgnGame, currentIndex);
						if (move != null) {
							currentMoveCounter = move.id;
							mode = BoardBackendModel.MODE_SELECTED;
						}
					} else {
						MoveNode moveNode = PgnParser.findNthMove(pgnGame, currentIndex);
						if (moveNode != null) {
							currentMoveCounter = moveNode.id;
							mode = BoardBackendModel.MODE_COUNTER;
						}
					}
					// Fallback when the old place no longer exists: the game's first move, in
					// counter mode.
					if (currentMoveCounter == -1) {
						currentMoveCounter = pgnGame.getTree().getMoves().get(0).id;
						mode = BoardBackendModel.MODE_COUNTER;
					}
					boardView.setSelectedId(currentMoveCounter);
					boardView.setMode(mode);
					boardChanged = true;
				} catch (Exception ignored) {
				}
				postGameHeader(pgnGame.getGame());
				updateMoveList(pgnGame);
				if (currentMoveCounter != -1) {
					AppUtils.postEvent(new WebViewMoveTouchEvent(String.valueOf(currentMoveCounter)));
				}
				currentGame = pgnGame;
				AppUtils.saveGame(this, pgnGame);
			}
		} catch (Exception ignored) {
		} finally {
			AppUtils.postEvent(new StopProgressEditWithUndoHandlingEvent());
		}
	}

    // reloads the settings, then listens again for the background analysis broadcasts
    private void restoreReceiverAndRefresh() {
        reloadSettings();
        registerAnalysisReceiver();
    }

    // one autoplay step: the next move, then the next step after the autoplay delay; past the
    // last move the run stops
    private void advanceAutoplay() {
        navigateNextMove(null);
        // Stops once the counter has passed the last main-line move: with 40 moves in the map, a
        // counter of 41 ends the run.
        if (boardView.getMoveCounter() > moveListPane.getMoveMap().size()) {
            hideOverlayButtons(true);
        } else {
            scheduleAutoplayStep();
        }
    }

    // starts autoplay: the run is marked active (and saved), the buttons show and the first step
    // follows after the autoplay delay
    private void startAutoplay() {
        enableAutoplay();
        showOverlayButtons();
    }
    // cancels a pending autoplay step, so the step scheduled next gets a fresh delay
    private void resetButtons() {
        if (pendingRunnable != null) {
            getMainHandler().removeCallbacks(pendingRunnable);
        }
    }
    // one move forward, the counterpart of navigatePrevMove: counter mode steps through the token
    // map, the other modes through the move trees; past the end the board shows the message
    private void updateBoardState() {
        try {
            MoveNode move;
            if (boardView.getBoardBackendModel().mode == BoardBackendModel.MODE_COUNTER) {
                move = boardView.stepForward(moveListPane.getMoveMap(), Strings.last_move_reached);
            } else {
                // past the main line's last move the board goes on in counter mode, past the end
                move = boardView.moveToNextVariation(moveListPane.getMoveMap().size() + 1,
                        moveListPane.getTokenNodes(), moveListPane.getBranches(), Strings.last_move_reached);
            }
            boardView.postInvalidate();
            showPosition(move, getWebView());
        } catch (Exception e) {
        }
    }
    // a newly opened game starts with the board's move counter at the given move
    private void resetMoveCursor(int moveCounter) {
        boardView.setMoveCounter(moveCounter);
    }

    // a full-screen ad covers this window from its show until it is dismissed or fails, both of
    // which drop the ad
    private boolean isAdsShown() {
        // Lost focus alone is not enough; an ad must also be held.
        return rewardedAd != null && !hasWindowFocus();
    }
    // shows a status icon on the engine button; the tag keeps it, as toggleEnginePane reads it back
    private void applyStatus(int status) {
        try {
            AppCompatImageButton button = (AppCompatImageButton) findViewById(StringIds.engineButton);
            button.setImageResource(status);
            button.setTag(status);
        } catch (Exception e) {
        }
    }
}

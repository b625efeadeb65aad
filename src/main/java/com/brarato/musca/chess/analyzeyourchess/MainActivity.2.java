package com.brarato.musca.chess.analyzeyourchess;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brarato.musca.chess.backgroundanalysis.events.ActivityResumedEvent;
import com.brarato.musca.chess.backgroundanalysis.events.ProgressDialogStartingBackgroundAnalysisEvent;
import com.brarato.musca.chess.backgroundanalysis.events.ProgressDialogStoppingBackgroundAnalysisEvent;
import com.brarato.musca.chess.backgroundanalysis.events.StartBackgroundAnalysisEventBackend;
import com.brarato.musca.chess.backgroundanalysis.events.StartBackgroundAnalysisEventUi;
import com.brarato.musca.chess.backgroundanalysis.events.UserStoppedCurrentBackgroundAnalysisEvent;
import com.brarato.musca.chess.backgroundanalysis.services.BackgroundAnalysisService;
import com.brarato.musca.chess.boardcomponent.model.BoardBackendModel;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.PrefsManager;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import binder.AnalysisBinderHost;
import app.chess.view.BoardView;
import data.DataRepository;
import dialog.DialogHelper;
import engine.AnalysisManager;
import pgn.AnalysisSettings;
import pgn.PgnGame;
import app.pgn.PgnParser;
import prefs.AppPreferences;
import resources.Ids;
import resources.Strings;
import resources.Styles;
import settings.BackgroundSettings;
import showcase.ShowcaseHelper;
import startup.AppCenterStarter;
import state.EngineLiveState;
import app.storage.GameFileStore;
import app.storage.GameRepository;
import text.StringUtils;
import movetree.MoveNode;
import util.AnalyticsLogger;
import app.util.AppUtils;
import validation.Validator;
import webview.SelectedTokenState;
import zoom.BoardZoom;

public class MainActivity extends AppCompatActivity implements
        ViewTreeObserver.OnPreDrawListener {

    /**
     * translucent light overlay color
     */
    public static final int overlayColor = Color.argb(175, 240, 240, 240);

    private BoardView boardView;

    // set once the saved state has been restored
    private volatile boolean engineLoaded;

    private FirebaseAnalytics firebaseAnalytics;
    private DataRepository adManager;
    private AtomicBoolean adLoaded;

    // set when a game selection changed the board
    private volatile boolean boardChanged;
    
    private volatile  AnalysisSettings analysisSettings;
    
    // binder of the background analysis service, null while not connected
    private volatile  AnalysisBinderHost analysisBinderHost;
    
    private volatile  BackgroundSettings analysisStatus;

    private volatile  ExecutorService backgroundExecutor2;

    // Thread synchronization locks
    private final Object executorLock = new Object();

    private final Object analysisLock2 = new Object();
    private volatile PgnGame currentGame;
    private volatile boolean pendingReconnect = false;
    private volatile long lastSyncTime;

    public volatile EngineLiveState analysisEngine;
    private volatile ServiceConnection serviceConnection;

    private volatile SelectedTokenState engineController;
    private volatile Runnable pendingRunnable;

    private volatile AppPreferences analysisReceiver;

    private volatile RewardedAd rewardedAd;
    private AtomicBoolean adLoading = new AtomicBoolean(false);

    private volatile int colorIndex;

    /*
     * method shows an error and returns true if no games are loaded
     */
    private boolean checkGameLoaded() {
        // The service connection is checked first, even when no game is loaded.
        ensureServiceConnection();

        // The return value is reversed: true means no game is loaded and an error was shown.
        if (analysisSettings == null) {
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
        // On a fresh start there is no saved state, so nothing is restored and engineLoaded keeps
        // its current value.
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
            // The token id is stored as a string, so a non-numeric or null id fails in parseInt
            // and the selection is skipped.
            boardView.setSelectedId(Integer.parseInt(engineController.tokenId));
        } catch (Exception ignored) {
        }

        // set current game position
        try {
            // A missing "fen" entry falls back to the standard chess starting position.
            boardView.setFen(savedInstanceState.getString("fen",
                    "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"));
        } catch (Exception ignored) {
        }

        // restore square indicators
        try {
            // -1 for either square is the default when nothing was saved.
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
            // A saved true flag means analysis was running, so the icon is switched with false; a
            // missing key defaults to false and leaves the icon alone.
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
            // When no counter was saved, 10 is used, so all ten lines are eligible to be restored.
            int counter = savedInstanceState.getInt("position_analysis_string_key_counter",
                    10);

            // Index 0 to 9 is paired with keys "_1" to "_10"; the index and the key suffix must
            // stay one apart.
            setLabelFromBundle(0, counter, Ids.analysisLine1,
                    savedInstanceState, "position_analysis_string_key_1");
            setLabelFromBundle(1, counter, Ids.analysisLine2,
                    savedInstanceState, "position_analysis_string_key_2");
            setLabelFromBundle(2, counter, Ids.analysisLine3,
                    savedInstanceState, "position_analysis_string_key_3");
            setLabelFromBundle(3, counter, Ids.analysisLine4,
                    savedInstanceState, "position_analysis_string_key_4");
            setLabelFromBundle(4, counter, Ids.analysisLine5,
                    savedInstanceState, "position_analysis_string_key_5");
            setLabelFromBundle(5, counter, Ids.analysisLine6,
                    savedInstanceState, "position_analysis_string_key_6");
            setLabelFromBundle(6, counter, Ids.analysisLine7,
                    savedInstanceState, "position_analysis_string_key_7");
            setLabelFromBundle(7, counter, Ids.analysisLine8,
                    savedInstanceState, "position_analysis_string_key_8");
            setLabelFromBundle(8, counter, Ids.analysisLine9,
                    savedInstanceState, "position_analysis_string_key_9");
            setLabelFromBundle(9, counter, Ids.analysisLine10,
                    savedInstanceState, "position_analysis_string_key_10");
        } catch (Exception ignored) {
        }

        // set Activity for engine callback
        try {
            // The engine must point at the new activity instance, or its callbacks would reach the
            // destroyed one.
            AnalysisManager.getInstance().getEngine().setActivity(this);
        } catch (Exception ignored) {
        }

        // restore engine name and status
        try {
            CharSequence engineName = savedInstanceState.getCharSequence(
                    "position_engine_name_key", null);
            if (engineName == null) {
                try {
                    engineName = AnalysisManager.getInstance()
                            .getEngine().getEngineInfo().getName();
                } catch (Exception e) {
                    // If the engine or its info cannot be reached, a single space is used so the
                    // name label is never left null.
                    engineName = new SpannableStringBuilder(" ");
                }
            }

            CharSequence engineStatus = savedInstanceState.getCharSequence(
                    "position_engine_summary_key", null);
            if (engineStatus == null) {
                engineStatus = new SpannableStringBuilder(" ");
            }
            // The cast needs the saved status to be a SpannableStringBuilder; any other
            // CharSequence type throws here, the catch swallows it, and the status text stays
            // unchanged.
            setStatusText(engineName.toString(), (SpannableStringBuilder) engineStatus);
        } catch (Exception ignored) {
        }

        // This flag is set even when some restore steps failed, because each step swallows its own
        // exception, so a partial restore still counts as loaded.
        engineLoaded = true;
    }

    /*
     * consume touch event
     */
    private static boolean consumeTouch(View v, MotionEvent event) {
        // Returning true consumes every touch, so the view underneath never receives it.
        return true;
    }

    /*
     * initialize ad state and consent
     */
    private void initState() {
        adLoaded = new AtomicBoolean(false);
        adManager = DataRepository.getInstance(getApplicationContext());

        showConsentFlow(1);

        // Mobile ads are initialised only when the repository reports that consent is needed.
        if (adManager.needsConsent()) {
            initMobileAds();
        }
    }

    /*
     * method handles the menu item that stops background analysis
     */
    private boolean handleStopMenu(MenuItem item) {
        // Stop ongoing pgn analysis
        int stopBgMatchId = Ids.menuStopBackgroundAnalysis;
        // The menu item is always reported as handled, even for other ids or when the stop fails.
        if (item.getItemId() == stopBgMatchId) {
            try {
                setLoadingVisible(false);
                // The stop is only announced on the bus; the service ends the run itself.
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
        // The exception message may be null, and it is passed to the format string as is.
        Object[] formatArgs = new Object[1];
        formatArgs[0] = e.getMessage();
        AppUtils.showSnackbarById(this,
                                  0,
                                  getResources().getString(Strings.errorWithMessage,
                                                           formatArgs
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

        // Node ids have to be assigned before the selected token's nodeId is used below.
        PgnParser.assignNodeIds(game.getTree());

        try {
            setZoomLevel(1);
        } catch (Exception ignored) {
        }

        // re-select the last token
        if (newSelectedToken != null) {
            boardView.setSelectedId(newSelectedToken.nodeId);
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

        // The move list is refreshed before currentGame is replaced, and the game is saved last.
        updateMoveList(game);

        // update current game
        currentGame = game;

        AppUtils.saveGame(this, game);
    }

    /*
     * method ensures executor is available
     */
    private void ensureExecutor(Bundle savedInstanceState) {
        synchronized (executorLock) {
            try {
                // A new single-thread executor is made on every fresh start, or when none exists.
                // After a recreate, an existing executor is kept so queued work is not lost.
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
    private void runBackgroundAnalysis(AnalysisManager engine,
                                       int bgMatchId,
                                       String depthStr,
                                       String timeStr,
                                       String linesStr,
                                       String threadsStr) {
        try {
            stopEngineAnalysis(engine);

            // The first argument selects time mode. Inputs that cannot be parsed fall back to
            // 1000, 1500, 10 and 12, given in the same order as the four dialog fields.
            createServiceConnection(
                    bgMatchId == Ids.radioTimeMode,
                    AppUtils.parseIntOr(depthStr, 1000),
                    AppUtils.parseIntOr(timeStr, 1500),
                    AppUtils.parseIntOr(linesStr, 10),
                    AppUtils.parseIntOr(threadsStr, 12)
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
            intent.setAction("com.example.chess.analyzeyourchess.backgroundanalysis");
            intent.setPackage("com.example.chess.analyzeyourchess");
            intent.addCategory("com.example.chess.analyzeyourchess.service");
            // The service is started as a foreground service before binding, so it keeps running
            // after this activity unbinds or is destroyed.
            startForegroundService(intent);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            // show error message
            String errorTitleStr = StringUtils.isEmpty(e.getMessage()) ?
                    getString(Strings.errorUnknown)
                    : e.getMessage();
            // An exception with an empty or null message falls back to the generic unknown-error
            // text.
            getMainHandler().post(() -> showErrorToast(errorTitleStr));
        }
    }

    /*
     * method loads the game with the given number
     */
    private void selectGame(int number) {
        // Numbers outside 0 to count-1 are ignored. This needs analysisSettings to be non-null, so
        // callers check it first.
        if (number < 0 || number >= analysisSettings.getGameCount()) return;

        PgnGame tree = analysisSettings.getGame(number);

        loadGame(tree, null, analysisSettings.isReversed());
    }

    /**
     * Load rewarded advertisement if none is loaded yet
     */
    private void loadRewardedAd() {
        if (rewardedAd == null) {
            // a load is already in progress, skip
            if (!adLoading.compareAndSet(false, true)) {
                return;
            }
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(this,
                    getBannerAdUnitId(),
                    adRequest,
                    new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(RewardedAd ad) {
                            // The ad callbacks may arrive on another thread, which is why
                            // rewardedAd is volatile.
                            rewardedAd = ad;
                            adLoading.set(false);
                            AnalyticsLogger.logEvent(firebaseAnalytics,
                                    "ad_loaded");
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            rewardedAd = null;
                            adLoading.set(false);
                            AnalyticsLogger.logEvent(firebaseAnalytics,
                                    "ad_failed_to_load");
                        }
                    });
        }
    }

    private void initAppCenter() {
        // start app center
        try {
            AppCenterStarter.start(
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
                                          AnalysisManager engine,
                                          View btnGo) {
        try {
            // get selected mode
            RadioGroup modeGroup = (RadioGroup) v.findViewById(Ids.analysisModeGroup);
            int bgMatchId = modeGroup.getCheckedRadioButtonId();

            // get input fields
            AppCompatEditText depthField = (AppCompatEditText) v.findViewById(Ids.timeMinInput);
            AppCompatEditText timeField = (AppCompatEditText) v.findViewById(Ids.timeMaxInput);
            AppCompatEditText blunderDepthField = (AppCompatEditText) v.findViewById(Ids.depthMinInput);
            AppCompatEditText blundTimeField = (AppCompatEditText) v.findViewById(Ids.depthMaxInput);

            // fetch values
            String depth = AppUtils.getTrimmedText(depthField);
            String time = AppUtils.getTrimmedText(timeField);
            String blunderDepth = AppUtils.getTrimmedText(blunderDepthField);
            String blunderTime = AppUtils.getTrimmedText(blundTimeField);

            // Time mode checks the minimum against 1000 to 6000 and the maximum against 1250 to
            // 7500, then checks that the maximum follows the minimum, using 125.
            if (bgMatchId == Ids.radioTimeMode) {
                String depthError = Validator.validateLength(this,
                        getString(Strings.labelTimeMin),
                        depth,
                        1000,
                        6000);
                if (StringUtils.isNotEmpty(depthError)) {
                    // All four fields are cleared first, so only the field that failed shows an
                    // error.
                    AppUtils.clearErrors(depthField, timeField, blunderDepthField, blundTimeField);
                    AppUtils.requestFocusQuietly(depthField);
                    depthField.setError(depthError);
                    return;
                }

                String timeError = Validator.validateLength(this,
                        getString(Strings.labelTimeMax),
                        time,
                        1250,
                        7500);
                String crossError = "";
                // The order check runs only when the maximum passes its own range check, so the
                // two errors are never both set from one bad value.
                if (StringUtils.isEmpty(timeError)) {
                    crossError = Validator.validateOrder(this,
                            getString(Strings.labelTimeMax),
                            getString(Strings.labelTimeMin),
                            time,
                            depth, 125);
                }
                if (StringUtils.isNotEmpty(timeError)
                        || StringUtils.isNotEmpty(crossError)) {
                    AppUtils.clearErrors(depthField, timeField, blunderDepthField, blundTimeField);
                    AppUtils.requestFocusQuietly(timeField);
                    timeField.setError(Validator.combineErrors(timeError, crossError));
                    return;
                }
            } else if (bgMatchId == Ids.radioDepthMode) {
                String blunderError = Validator.validateLength(this,
                        getString(Strings.labelDepthMin),
                        blunderDepth,
                        10,
                        16);
                if (StringUtils.isNotEmpty(blunderError)) {
                    AppUtils.clearErrors(depthField, timeField, blunderDepthField, blundTimeField);
                    AppUtils.requestFocusQuietly(blunderDepthField);
                    blunderDepthField.setError(blunderError);
                    return;
                }

                String blunderTimeError = Validator.validateLength(this,
                        getString(Strings.labelDepthMax),
                        blunderTime,
                        10,
                        20);
                String blunderCrossError = "";
                if (StringUtils.isEmpty(blunderTimeError)) {
                    blunderCrossError = Validator.validateOrder(this,
                            getString(Strings.labelDepthMax),
                            getString(Strings.labelDepthMin),
                            blunderTime,
                            blunderDepth, 100);
                }
                if (StringUtils.isNotEmpty(blunderTimeError)
                        || StringUtils.isNotEmpty(blunderCrossError)) {
                    AppUtils.clearErrors(depthField, timeField, blunderDepthField, blundTimeField);
                    AppUtils.requestFocusQuietly(blundTimeField);
                    blundTimeField.setError(Validator.combineErrors(blunderTimeError, blunderCrossError));
                    return;
                }
            }

            // start thread
            synchronized (analysisLock2) {
                try {
                    dismissProgressDialog();
                    pendingReconnect = false;

                    // show a progress dialog
                    AppUtils.postEvent(
                            new ProgressDialogStartingBackgroundAnalysisEvent());

                    final String loopDepth = depth;
                    final String loopTime = time;
                    final String loopBlunderDepth = blunderDepth;
                    final String loopBlunderTime = blunderTime;

                    // Stopping the engine and binding the service happen off the UI thread. The
                    // strings are copied into finals so the lambda can capture them.
                    new Thread(() -> runBackgroundAnalysis(engine,
                            bgMatchId, loopDepth,
                            loopTime, loopBlunderDepth,
                            loopBlunderTime)).start();
                } catch (Exception ignored) {
                    // If the thread cannot be started, the progress dialog opened above is closed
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
            new Thread(() -> postEngineStarted(isGameLoaded)).start();
        } catch (Exception ignored) {
        }
    }

    /*
     * method creates service connection that starts background analysis once connected
     */
    private void createServiceConnection(final boolean restrictedAccessSummary,
                                         final int longTakeThreadsMax,
                                         final int varyProficiencyDepthShortProficiencyMin,
                                         final int threadNumber,
                                         final int searchMax) {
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
                // The binder is kept so later calls can reach the service. It is reset to null on
                // disconnect.
                analysisBinderHost
                        = AnalysisBinderHost
                        .AnalysisBinder.asInterface(service);
                final GameRepository gameRepository = new GameRepository();
                final GameFileStore fileStore = new GameFileStore();
                // save the game for the service
                try {
                    // The game has to be saved before the start events, because the service
                    // analyses the saved copy. If saving fails, the dialog is closed and the
                    // backend event is never sent.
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

                AppUtils.postEvent(
                        new StartBackgroundAnalysisEventUi()
                );

                // send backend event so the analysis starts
                AppUtils.postEvent(new StartBackgroundAnalysisEventBackend(
                        restrictedAccessSummary,
                        longTakeThreadsMax,
                        varyProficiencyDepthShortProficiencyMin,
                        threadNumber,
                        searchMax
                ));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                analysisBinderHost = null;
            }
        };
    }

    /*
     * method updates visibility of time and depth inputs
     */
    private static void updateOptionVisibility(View dialog, View btnGo) {
        try {
            RadioGroup modeGroup = (RadioGroup) dialog.findViewById(Ids.analysisModeGroup);
            int bgMatchId = modeGroup.getCheckedRadioButtonId();

            if (bgMatchId == Ids.radioTimeMode) {
                // depth
                dialog.findViewById(Ids.depthModeTitle).setVisibility(View.GONE);
                dialog.findViewById(Ids.depthModeLayout).setVisibility(View.GONE);

                // time
                dialog.findViewById(Ids.timeModeTitle).setVisibility(View.VISIBLE);
                dialog.findViewById(Ids.timeModeLayout).setVisibility(View.VISIBLE);

            } else if (bgMatchId == Ids.radioDepthMode) {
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

            // The rating prompt is skipped after a bad result and while background analysis is
            // running.
            if (!badTake &&
                    !AppUtils.isServiceRunning(this,
                            BackgroundAnalysisService.class)
            ) {
                // set dialog configuration
                DialogHelper.Builder builder = new DialogHelper.Builder(10, 50);
                builder.setDismissible(false);
                builder.setTitleRes(Strings.rateDialogTitle);
                builder.setMessageRes(Strings.rateDialogMessage);

                DialogHelper.show(builder);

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
        if (AppUtils.isServiceRunning(this,
                BackgroundAnalysisService.class)) {

            Intent queueIntent = new Intent(MainActivity.this, BackgroundAnalysisService.class);
            // An existing connection is reused, so repeated calls bind the same callbacks instead
            // of creating new ones.
            if (serviceConnection == null) {
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                        analysisBinderHost = AnalysisBinderHost.AnalysisBinder.asInterface(iBinder);
                        // On reconnect the pending flag is cleared and the resume event lets the
                        // service resend its state.
                        pendingReconnect = false;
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
    private void randomizeColorIndex() {
        try {
            // The modulo keeps the index within pvColors. A negative stored index would still give
            // a negative result here.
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
        // portrait, and while the preference allows it.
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
            // Stored showcase progress is reset, so the sequence runs from the first step every
            // time it is allowed.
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
                    && findActiveGame() != null) {

                lastShownView = ShowcaseHelper.buildThirdTarget(this,
                        findViewById(Ids.showcaseThirdTarget));
                ShowcaseHelper.addShowcase(tutorial, lastShownView);
            }

            final MaterialShowcaseView lastShown_ = lastShownView;
            final SharedPreferences chek_ = chek;
            // The listener gets the last view and the preferences, so it can react once the final
            // step has been shown.
            tutorial.setOnItemShownListener(
                    (showcaseView, itemCount) ->
                            onTutorialDismissed(
                                    lastShown_, chek_, showcaseView, itemCount));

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
        // The zoom button is not present in every layout, so it is configured only when it exists.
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

            updateButtonIcon(!isPreferenceEnabled());
        } else {
            updateButtonIcon(true);
        }
        button.setOnClickListener(this::onAnalyzeStartStopClicked);
    }

    /*
     * method shows message with exception text
     */
    private void showErrorToast(String exceptionStr) {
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
            // Zoom is applied only in portrait; in landscape the board keeps its current size.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                int zoomLevel = BoardZoom.getZoomOption(this);
                boardView.setCurrentZoomOption(zoomLevel);
                updateZoomButtonIcon();
                applyBoardZoom(zoomLevel);
            }
        } catch (Exception ignored) {
        }
    }
}

package com.brarato.musca.chess.analyzeyourchess;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.brarato.musca.chess.analysis.events.UciLocalEngineStartedAndConfiguredEvent;
import com.brarato.musca.chess.autoplay.events.ProceedStartAutoplayUiThreadEvent;
import com.brarato.musca.chess.backgroundanalysis.events.NaturalCloseEvent;
import com.brarato.musca.chess.backgroundanalysis.events.ReportShowEvent;
import com.brarato.musca.chess.backgroundanalysis.services.BackgroundAnalysisService;
import com.brarato.musca.chess.boardcomponent.events.BeforeFlipBoardEvent;
import com.brarato.musca.chess.boardcomponent.events.BeforeToggleCoordinatesEvent;
import com.brarato.musca.chess.gamenavigation.events.GameChangeTriggeringBoardRefreshEvent;
import com.brarato.musca.chess.gamenavigation.events.NextGameSelectedEvent;
import com.brarato.musca.chess.gamenavigation.events.PrevGameSelectedEvent;
import com.brarato.musca.chess.gamenavigation.events.UpdateGameHeaderForRefreshGameEvent;
import com.brarato.musca.chess.life.events.RefreshActivityTitleInMainActivityEvent;
import com.brarato.musca.chess.life.events.ShowAdEvent;
import com.brarato.musca.chess.movelistactions.events.OnClickDeleteAllCommentaryEvent;
import com.brarato.musca.chess.movelistactions.events.OnClickDeleteVariationEvent;
import com.brarato.musca.chess.savegame.events.SaveGameStartEvent;
import com.brarato.musca.chess.tags.events.EditTagPairsEvent;
import com.brarato.musca.chess.undoedit.events.StopProgressEditWithUndoHandlingEvent;
import com.brarato.musca.chess.undoedit.events.UndoLastEditEvent;
import com.brarato.musca.chess.webviewmovelist.events.WebViewMoveTouchEvent;

import app.chess.view.BoardView;
import resources.Menus;
import resources.Ids;
import resources.Strings;
import app.storage.ActivityNavigator;
import helpers.GameExporter;
import app.storage.GameListLoader;
import app.storage.StorageDirectories;
import app.util.AppUtils;
import analytics.AnalyticsTracker;
import analytics.FirebaseEvents;
import state.EngineLiveState;
import state.EnginePaneState;

import documents.PickedDocument;
import gameactions.ClipboardUtils;
import gameactions.GameActions;
import coordinates.CoordinatesState;
import pgn.AnalysisSettings;
import pgn.PgnGame;
import themes.ThemeResolver;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import binding.AnalysisBinderHost;
import movetree.GameMove;
import engines.EngineConfig;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import fonts.TypefaceLoader;
import analysis.AnalysisManager;
import app.moves.GameCache;
import features.FeatureType;
import features.GameContext;
import background.BackgroundSettings;
import permissions.PermissionChecker;
import receivers.AnalysisReceiver;
import analysis.annotation.AnnotatedGameUtils;
import text.StringUtils;

/**
 * Main screen for viewing and analysing a game; it also listens on the event bus and hosts the
 * board, the move list WebView and the engine pane.
 */
public class MainActivity extends AppCompatActivity
        implements ViewTreeObserver.OnPreDrawListener {

    private final Object lock = new Object();
    private BoardView boardView;
    private volatile PgnGame currentGame;
    private volatile int counter, colorIndex;
    private volatile Dialog backgroundAnalysisDialog;
    private volatile BackgroundSettings analysisStatus;
    private volatile AnalysisBinderHost binderHost;
    private volatile Handler handler;
    private volatile AnalysisSettings gameCollection;
    private volatile WebView webView;
    private volatile ExecutorService backgroundExecutor, backgroundExecutor2;
    private AtomicBoolean adLoading = new AtomicBoolean(false);
    private volatile long lastSyncTime;
    public volatile EngineLiveState analysisEngine;
    public volatile EnginePaneState boardSettings;
    private volatile AnalysisReceiver analysisReceiver;
    private volatile boolean engineLoaded, boardChanged;
    public volatile CoordinatesState coordinatesState;
    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseRemoteConfig remoteConfig;

    /**
     * Runs on a bus background thread. If releasing the binder fails, the report event is still
     * posted, so the report always gets shown.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void naturalClose(NaturalCloseEvent event) {
        try {
            binderHost.release();
        } catch (Exception exception) {
            // ignored
        }
        AppUtils.postEvent(new ReportShowEvent(event.getReport()));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Request code 111 matches the one passed to startActivityForResult in saveGame, so only
        // results from the create-document picker reach this branch.
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            if (resultData != null && resultData.getData() != null) {
                Uri uri = resultData.getData();
                final PickedDocument document = PickedDocument.fromUri(this, uri);
                try {
                    // The write runs on a new thread so the file I/O stays off the UI thread. The
                    // catch only covers creating or starting the thread; failures inside
                    // saveGameToDocument are not caught here.
                    new Thread(() -> saveGameToDocument(document)).start();
                } catch (Exception exception) {
                    // ignored
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        AppUtils.createConfirmDialog(this,
                getResources().getString(Strings.exit_confirmation),
                (dialog, id) -> dismissAndRefresh(dialog, id)).show();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onClickDeleteAllCommentary(OnClickDeleteAllCommentaryEvent event) {
        try {
            PgnGame game = event.getMove();
            GameMove deleted = AnnotatedGameUtils.findMoveNode(game, event.getPosition());
            // Compares token ids to see whether the node handed back is still the root of the move
            // tree. Any other node counts as a change.
            Boolean changed = deleted.getTokenId() != game.getTree().getRoot().tokenId;
            applyGameSelection(deleted, game, changed);
        } catch (Exception ignored) {
        }
        // Posted after the try block, so the edit progress is stopped even when the delete throws.
        AppUtils.postEvent(new StopProgressEditWithUndoHandlingEvent());
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onClickDeleteVariation(OnClickDeleteVariationEvent event) {
        try {
            PgnGame moveEntry = event.move;
            GameMove mainNode = AnnotatedGameUtils.removeBranchAt(moveEntry, event.variation.tokenId);
            // A null node counts as unchanged. The else branch below then redraws the board from
            // the game's FEN, because there is no node to select in the move list.
            Boolean changed = mainNode != null && mainNode.getTokenId() != moveEntry.getTree().getRoot().tokenId;
            applyGameSelection(mainNode, moveEntry, changed);
            if (mainNode != null) {
                AppUtils.postEvent(new WebViewMoveTouchEvent(String.valueOf(mainNode.tokenId)));
            } else {
                boardView.setModelSafely(AppUtils.getFen(moveEntry),
                        ThemeResolver.resolveTheme(this),
                        AppUtils.isArrowEnabled(this),
                        AppUtils.isLegalMovesShown(this));
            }
        } catch (Exception exception) {
            // ignored
        }
        // Posted outside the try, so the progress state is cleared whether or not the removal
        // succeeded.
        AppUtils.postEvent(new StopProgressEditWithUndoHandlingEvent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns straight away, before any other setup runs. In that case fields such as
        // boardView and handler stay null for the rest of this instance.
        if (finishIfDuplicateLauncher()) {
            return;
        }

        initAppCenter();
        initAnalytics();
        initState();

        buildContentLayout();

        GameContext gameContext = createGameContext();

        AppUtils.setupActivityToolbar(this, getString(Strings.title_game_number, (gameContext.getGameNumber())), null);

        AppUtils.registerBusIfNeeded(this);

        // The saved state must be restored before the controllers and the board are built. The
        // later restore* steps also read the same bundle, which is null on a fresh start.
        restoreState(savedInstanceState);

        adjustBoardZoom();

        initControllers();

        updateAdVisibility();

        randomizeColorIndex();

        createMoveTableAdapter();

        setupBoardView();

        // boardSettings is created during initState, so this call has to stay after it.
        setEnginePaneVisible(boardSettings.paneVisible);

        startBackgroundLoad(savedInstanceState);

        setupAnalysisUi();

        handleIncomingIntent();

        showAdConsentForm();

        restorePositionState(savedInstanceState);

        updateAnalysisButton();

        ensureLoadExecutor(savedInstanceState);

        ensureExecutor(savedInstanceState);

        restoreGameState(savedInstanceState);

        finishSetup();

        registerWithApplication();

        // The rating prompt is shown only after the tutorial check, and is told whether the
        // tutorial was already seen.
        boolean hasSeenTutorial = tryShowTutorial(savedInstanceState);
        showRatingPrompt(hasSeenTutorial);

        reattachIfRunning();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(Menus.main_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseBoardView();

        // Everything below runs only when the activity is really finishing. On a configuration
        // change the executors, the WebView and the receiver are kept alive.
        if (isFinishing()) {
            handler = null;
            try {
                if (backgroundExecutor != null) {
                    backgroundExecutor.shutdown();
                    // First the executor is allowed up to 100 ms to drain its queued tasks, and
                    // only then are the rest interrupted.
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
                // The JavaScript interface is removed before destroy(), while the WebView is still
                // usable.
                webView.removeJavascriptInterface("AndroidMoveList");
            } catch (Exception exception) {
                // ignored
            }
            try {
                webView.destroy();
            } catch (Exception exception) {
                // ignored
            }
            // The current game is cleared on a new thread so that onDestroy does not block.
            new Thread(MainActivity::clearCurrentGame).start();
            unbindEngineService();
            try {
                // This throws if the receiver was already unregistered in onPause; the catch
                // swallows that case.
                unregisterReceiver(analysisReceiver);
            } catch (Exception exception) {
                // ignored
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ActivityNavigator navigator = new ActivityNavigator();
        int id = item.getItemId();
        if (id == android.R.id.home) {
            return true;
        }
        if (id == Ids.menu_game_explorer) {
            FirebaseEvents.logItemSelected(firebaseAnalytics, "visit_game_explorer");
            AnalyticsTracker.trackEvent("visit_game_explorer");
            navigator.openGameList(this, counter);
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
            GameActions.pasteGame(firebaseAnalytics, ClipboardUtils.readClipboard(this), this);
            return true;
        }
        if (id == Ids.menu_new_game) {
            FirebaseEvents.logItemSelected(firebaseAnalytics, "new_game");
            AnalyticsTracker.trackEvent("new_game");
            // The string passed here is the standard starting position in FEN.
            GameActions.newGame(true, firebaseAnalytics, this, "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", true);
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
                // When counter is 0 or negative, "next" jumps to game 2 rather than counter + 1;
                // for example, counter 0 gives 2 and counter 3 gives 4. An index above
                // getGameCount() falls through to the "no next game" snackbar.
                int nextGameIndex = (counter <= 0) ? 2 : counter + 1;
                if (nextGameIndex <= gameCollection.getGameCount()) {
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
                // When counter is 0 or negative the index becomes -1, and the check below rejects
                // it. Otherwise counter 1 gives 0, which is also rejected, so only counter 2 or
                // more posts a PrevGameSelectedEvent.
                int prevGameIndex = (counter <= 0) ? -1 : counter - 1;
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
            if (currentGame != null && currentGame.getTree() != null) {
                if (currentGame.getTree().getMoves().size() == 0) {
                    AppUtils.showSnackbarById(this, 0, getResources().getString(Strings.game_has_no_moves), android.R.id.content);
                    return true;
                }
                // Analysis is refused with the autoplay snackbar only while a run is active and
                // its dialog is shown.
                if (analysisStatus == null || !(analysisStatus.running && analysisStatus.dialogShown)) {
                    AnalysisManager analysisManager = AnalysisManager.getInstance();
                    if (analysisManager.getCurrentUpdate() == null) {
                        AppUtils.showSnackbarById(this, 0, getResources().getString(Strings.engine_not_ready), android.R.id.content);
                        return true;
                    }
                    EngineConfig engineConfig = getEngineConfig();
                    if (engineConfig == null) {
                        AppUtils.showSnackbarById(this, 0, getResources().getString(Strings.engine_not_ready), android.R.id.content);
                        return true;
                    }
                    // This returns without any message if the background service is already
                    // running, so only one analysis runs at a time.
                    if (AppUtils.isServiceRunning(this, BackgroundAnalysisService.class)) {
                        return true;
                    }
                    NotificationManager notificationManager = getSystemService(NotificationManager.class);
                    // With notifications disabled, the user is first warned. The OK handler then
                    // continues the start, and the feature permission check in the else branch
                    // does not run on this path.
                    if (!notificationManager.areNotificationsEnabled()) {
                        AppUtils.createOkDialog(this,
                                        getString(Strings.notifications_disabled_title), getString(Strings.notifications_disabled_message),
                                        (dialog, which) -> onConfirmBackgroundAnalysis(analysisManager, dialog, which))
                                .show();
                    } else {
                        if (!PermissionChecker.checkFeature(this, remoteConfig, FeatureType.GAME_ANALYSIS_BACKGROUND)) {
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

    @Override
    protected void onPause() {
        super.onPause();
        // Once unregistered, the MAIN and BACKGROUND subscribers stop getting events until onStart
        // or onResume registers again.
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
            if (analysisEngine != null) {
                // Stores whether position analysis is currently active, so that the state can be
                // restored later.
                analysisEngine.engineState = AnalysisManager.getInstance().getCurrentUpdate() != null
                        && AnalysisManager.getInstance().getCurrentUpdate().active;
                analysisEngine.save(this);
            }
        } catch (Exception exception) {
            // ignored
        }
        try {
            // A running background analysis is saved with dialogShown = false. onResume then
            // restores it and shows the toolbar buttons for it. The in-memory flag is cleared only
            // after save, so the stored copy still says running.
            if (analysisStatus.running) {
                analysisStatus.dialogShown = false;
                analysisStatus.save(this);
                analysisStatus.running = false;
                hideToolbarButtons(false);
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

    @Override
    public boolean onPreDraw() {
        try {
            // This is a one-shot listener: it removes itself on the first pre-draw.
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
        // Returning false cancels this one draw pass, giving the chess set reload a chance to
        // start first.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        MenuItem engineItem = menu.findItem(Ids.menu_toggle_engine_view);
        // The menu title follows the current pane and coordinate state each time the menu is
        // prepared.
        engineItem.setTitle(isEnginePaneHidden() ? Strings.show_engine_view : Strings.hide_engine_view);
        try {
            menu.findItem(Ids.menu_toggle_coordinates).setTitle(coordinatesState.enabled ? Strings.hide_coordinates : Strings.show_coordinates);
        } catch (Exception exception) {
            // ignored
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        showAdConsentForm();
        AppUtils.registerBusIfNeeded(this);
        restoreReceiverAndRefresh();
        setupAnalysisUi();
        boolean flag = false;
        try {
            AnalysisSettings currentCollection = GameCache.getInstance().getConfig();
            // The collection is swapped only when both lists are valid and their paths differ. The
            // first game is then selected: counter is 1-based, while selectGame takes a 0-based
            // index.
            if (!GameListLoader.isGameListInvalid(currentCollection) && !GameListLoader.isGameListInvalid(gameCollection)
                    && !StringUtils.areEqual(currentCollection.getFilePath(), gameCollection.getFilePath())) {

                gameCollection = currentCollection;
                if (gameCollection.getGameCount() > 0) {
                    counter = 1;
                    selectGame(counter - 1);
                }
            }
        } catch (Exception exception) {
            // ignored
        }
        try {
            int resolvedTheme = AppUtils.getBoardIndex(this);
            if (boardView.themeIndex != resolvedTheme) {
                flag = true;
                boardView.setActiveChessTheme(resolvedTheme);
            }
            // colorIndex wraps the theme index into the pvColors range; for example, theme 7 with
            // 5 colours gives 2.
            colorIndex = resolvedTheme % pvColors.length;
        } catch (Exception exception) {
            // ignored
        }
        try {
            int chessSetIndex = AppUtils.getChessSetIndex(this);
            // The chess set is not changed while pieces are still loading, so two loads never run
            // at once.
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
            new Thread(MainActivity.this::postActivityTitleRefresh).start();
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
            if (analysisStatus == null) {
                analysisStatus = new BackgroundSettings();
            }
            analysisStatus.restore(this);
            if (analysisStatus.running && !analysisStatus.dialogShown) {
                setupToolbarButtons();
            }
        } catch (Exception exception) {
            // ignored
        }

        lastSyncTime = AppUtils.getAutoplayDelayMillis(this);

        // Engine and move views are recoloured only when the board theme actually changed above.
        if (flag) {
            showEngineStatus();
            colorizeMoveViews();
            flagRedrawIfNeeded();
            applyLinkColors();
        }
        // Resetting this flag allows a new ad load after resuming.
        adLoading.set(false);

        try {
            applyZoomToViews(TypefaceLoader.load(this, "Roboto-Medium.ttf"));
        } catch (Exception e) {
            // ignored
        }

        final AppCompatImageButton playButton = findViewById(Ids.play_button);
        // The tag is read on the UI thread before the work is handed to a background thread.
        final Integer keyToPass = (Integer) playButton.getTag();
        try {
            new Thread(() -> refreshAnalysisState(keyToPass)).start();
        } catch (Exception exception) {
            // ignored
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle activityBundle) {
        super.onSaveInstanceState(activityBundle);

        try {
            WebView webView = getWebView();
            // This asks the move list page to keep its selected token; the JavaScript call returns
            // without waiting, so its result is not in this bundle.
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
            // The first value is the highlighted source square and the second the destination
            // square.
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
            int count = 0;
            // Counts how many of the 10 move views are visible, so the same number of PV lines can
            // be shown again on restore.
            for (final AppCompatTextView view : findMoveViews(10)) {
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

        // Ten PV lines are saved under keys numbered 1 to 10, which match pv_line_1 to pv_line_10.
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

    @Override
    protected void onStart() {
        super.onStart();
        AppUtils.registerBusIfNeeded(this);
        setupAnalysisUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtils.unregisterBus(this);
    }

    public void showErrorToast() {
        try {
            AppUtils.showSnackbarById(this, 0, getResources().getString(Strings.generic_error), android.R.id.content);
        } catch (Exception exception) {
            // ignored
        }
    }

    public void unlockBoardInput() {
        try {
            boardView.unlockInput();
        } catch (Exception exception) {
            // ignored
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void proceedWithAutoplayOnUiThread(ProceedStartAutoplayUiThreadEvent event) {
        try {
            setupToolbarButtons();
        } catch (Exception exception) {
            // ignored
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processEngineStartedAndConfigured(UciLocalEngineStartedAndConfiguredEvent event) {
        showEngineStatus();
        try {
            boolean autoAnalysis = isPreferenceEnabled();
            // Returns only when auto analysis is off and the engine failed to start. If either is
            // true, background loading may start.
            if (!autoAnalysis && !event.getSuccess()) {
                return;
            }
            // Loading is skipped while the background analysis service runs, so the two do not
            // compete for the engine.
            if (!AppUtils.isServiceRunning(this, BackgroundAnalysisService.class)) {
                submitBackgroundLoad();
            }
        } catch (Exception exception) {
            // ignored
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshBoardForNextPrevGameChange(GameChangeTriggeringBoardRefreshEvent event) {
        try {
            boardView.setModelSafely(event.getFen(),
                    ThemeResolver.resolveTheme(this),
                    AppUtils.isArrowEnabled(this),
                    AppUtils.isLegalMovesShown(this));
        } catch (Exception exception) {
            // ignored
        }
        try {
            setEnginePaneVisible(boardSettings.paneVisible);
        } catch (Exception exception) {
            // ignored
        }
        updateBoardFlipped();
        startAnalysisIfNeeded();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshGameHeader(UpdateGameHeaderForRefreshGameEvent event) {
        updateHeaderViews(event.getGame());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshTitleForMainActivity(RefreshActivityTitleInMainActivityEvent event) {
        try {
            getSupportActionBar().setTitle(getString(Strings.title_game_number, event.getGameNumber()));
        } catch (Exception exception) {
            // ignored
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void saveGame(SaveGameStartEvent event) {
        // Runs on a bus background thread. If the feature check fails, the method returns and no
        // picker is opened.
        if (!PermissionChecker.checkFeature(this, remoteConfig, FeatureType.SAVE_GAME_FEATURE)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, "game.pgn");
        StorageDirectories directories = new StorageDirectories();
        String path = directories.getSavedGamesDirectory().getAbsolutePath();
        // This only suggests a start folder; the picker may ignore a file URI.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(new File(path)));
        startActivityForResult(intent, 111);
    }

}

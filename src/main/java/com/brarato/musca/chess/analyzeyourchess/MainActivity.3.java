package com.brarato.musca.chess.analyzeyourchess;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brarato.musca.chess.backgroundanalysis.services.BackgroundAnalysisService;
import com.brarato.musca.chess.boardcomponent.events.EnginePaneVisibilityEvent;
import com.brarato.musca.chess.boardcomponent.events.HumanMakeMoveSelectionUpdateEvent;
import com.brarato.musca.chess.boardcomponent.events.ShowMoveSelectionAfterCommentsColorChangeEvent;
import com.brarato.musca.chess.boardcomponent.model.BoardBackendModel;
import com.brarato.musca.chess.gamenavigation.events.GameWebViewLoadingStoppedEvent;

import analysis.AnalysisManager;

import analytics.AnalyticsProvider;

import background.BackgroundSettings;

import app.chess.view.BoardView;

import boardsettings.BoardSettings;

import app.moves.GameCache;

import config.RemoteConfigProvider;

import engineconfig.EngineConfig;

import fonts.FontCache;

import io.IoUtils;

import pgn.AnalysisSettings;
import pgn.PgnGame;
import pgn.GameUpdate;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import analysis.annotation.PgnListLoader;

import model.MoveKey;

import movelist.MoveListModel;

import parsing.ParseLevel;

import settings.EngineSettings;
import settings.GeneralSettings;

import sharing.SharedTextImporter;

import startup.AppInitializer;

import app.storage.GameFileStore;
import app.storage.GameListLoader;
import app.storage.GameRepository;

import text.StringUtils;

import analysis.variation.EngineLifecycle;
import analysis.variation.UciEngine;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import app.util.AppUtils;

import webview.BoardPosition;
import webview.MoveListJsInterface;
import webview.MoveListStyle;

import zoom.ZoomPreferences;

import app.resources2.IdIds;
import app.resources2.StringIds;
import app.resources2.IntegerIds;
import app.resources2.StyleIds;

public class MainActivity extends AppCompatActivity
        implements
        ViewTreeObserver.OnPreDrawListener {

    private volatile WebView webView;
    private BoardView boardView;
    private volatile AnalysisSettings analysisSettings;
    private volatile int counter;
    private volatile ExecutorService executor;
    private volatile ExecutorService backgroundExecutor2;
    private volatile MoveListStyle moveListStyle;
    private volatile BackgroundSettings analysisStatus;
    private volatile long lastSyncTime;
    private volatile Runnable pendingRunnable;
    private volatile Dialog analysisDialog;
    private volatile int boardPositionId;
    private volatile boolean showSelectionAfterColorChange;
    private volatile boolean updateHumanMoveSelection;
    private FirebaseAnalytics firebaseAnalytics;
    private com.google.firebase.remoteconfig.a_2 remoteConfig;
    private AtomicBoolean adsInitialized;
    public volatile GeneralSettings generalSettings;
    public volatile EngineSettings engineSettings;
    public volatile MoveListModel moveListModel;
    public volatile BoardSettings boardSettings;
    private BoardPosition boardPosition;
    private final Object analysisLock = new Object();
    private AtomicBoolean stateFlag = new AtomicBoolean(false);

    private void clearTextLines() {
        try {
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
            if (bundle == null || executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
        } catch (Exception e) {
        }
    }

    // Turns the tutorial off once its showcase has been dismissed.
    private static void onShowcaseDismissed(MaterialShowcaseView showcase, SharedPreferences preferences,
                                            MaterialShowcaseView dismissed, int index) {
        if (dismissed == showcase) {
            try {
                preferences.edit().putBoolean("pref_tutorial_show", false).apply();
            } catch (Exception e) {
            }
        }
    }

    private void showOverlayButtons() {
        try {
            resetButtons();
            showButton((AppCompatImageButton) findViewById(StringIds.firstOverlayButton));
            showButton((AppCompatImageButton) findViewById(StringIds.secondOverlayButton));
            AppCompatImageButton button = (AppCompatImageButton) findViewById(StringIds.engineButton);
            if (button != null) {
                showButton(button);
            }
            setToggleIcon(IdIds.buttonsShownIcon);
            scheduleAutoHide();
        } catch (Exception e) {
        }
    }

    private void initFirebase() {
        try {
            AppInitializer.init(this);
        } catch (Exception e) {
        }
        try {
            firebaseAnalytics = AnalyticsProvider.get(this);
            remoteConfig = RemoteConfigProvider.get(this);
        } catch (Exception e) {
        }
    }

    private void applyEngineStateOnUi(boolean enabled) {
        applyEngineState(enabled);
    }

    private void hideOverlayButtons(boolean updateState) {
        try {
            if (pendingRunnable != null) {
                getHandler().removeCallbacks(pendingRunnable);
            }
        } catch (Exception e) {
        }
        if (updateState) {
            updateOverlayState(false);
        }
        hideButton((AppCompatImageButton) findViewById(StringIds.firstOverlayButton));
        hideButton((AppCompatImageButton) findViewById(StringIds.secondOverlayButton));
        AppCompatImageButton button = (AppCompatImageButton) findViewById(StringIds.engineButton);
        if (button != null) {
            hideButton(button);
        }
        setToggleIcon(IdIds.buttonsHiddenIcon);
    }

    private void clearText(int viewId) {
        try {
            ((TextView) findViewById(viewId)).setText("");
        } catch (Exception e) {
        }
    }

    private void restoreEngine(Bundle bundle) {
        if (bundle == null) {
            try {
                runInBackground(false);
            } catch (Exception e) {
            }
        } else {
            try {
                AnalysisManager.getInstance().getEngine().attachActivity(this);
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
        try {
            ((ScrollView) findViewById(StringIds.engineScroll)).scrollTo(0, 0);
        } catch (Exception e) {
        }
    }

    private void clearSelection(WebView view) {
        view.loadUrl("javascript:clearSelection()");
    }

    // Reuses the running engine when it matches the selected one, otherwise starts the selected engine.
    private void loadSelectedEngine() {
        synchronized (analysisLock) {
            EngineConfig config = findActiveGame();
            if (config != null) {
                String optionsPath = config.getPath();
                if (!StringUtils.isEmpty(optionsPath)
                        && (StringUtils.areEqual(optionsPath, "f9634540-0d6f-4d8d-b45b-c7101fc3c184") || new File(optionsPath).isFile())) {
                    if (AnalysisManager.getInstance() != null && AnalysisManager.getInstance().getEngine() != null
                            && !AnalysisManager.getInstance().getEngine().isStopped()
                            && StringUtils.areEqual(config.getName(), AnalysisManager.getInstance().getEngine().getOptions().getEngineName())
                            && StringUtils.areEqual(config.getPath(), AnalysisManager.getInstance().getEngine().getOptions().getEnginePath())) {
                        try {
                            AnalysisManager.getInstance().getEngine().attachActivity(this);
                        } catch (Exception ignored) {
                        }
                        return;
                    }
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
            EngineLifecycle.shutdown();
        }
    }

    private void runAnalysisTask() {
        try {
            UciEngine engine = AnalysisManager.getInstance().getEngine();
            if (engine != null && !engine.isStopped()) {
                engine.lock.lock();
                // A failed start is retried once.
                if (!engine.isStopped() && !startEngineAnalysis(true)) {
                    startEngineAnalysis(true);
                }
                engine.lock.unlock();
                runOnUi(() -> scrollEngineToTop());
            }
        } catch (Exception e) {
        }
    }

    private void postEngineState(boolean enabled) {
        getHandler().post(() -> applyEngineStateOnUi(enabled));
    }

    private void dismissDialog() {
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

    private void showInfoMessage() {
        AppUtils.showSnackbarById(this, 0, getResources().getString(StyleIds.infoMessage), android.R.id.content);
    }

    private void initBoardPosition() {
        boardPosition = new BoardPosition(boardPositionId);
    }

    private void applyGameUpdate(GameUpdate update) {
        handleGameUpdate(update);
    }

    private void toggleEnginePane(boolean notify) {
        try {
            View enginePane = (LinearLayout) findViewById(StringIds.enginePane);
            LinearLayout boardPane = (LinearLayout) findViewById(StringIds.boardPane);
            View engineButton = (AppCompatImageButton) findViewById(StringIds.engineButton);
            boolean visible = true;
            if (enginePane != null && boardPane != null) {
                // Layout where the board pane and the engine pane share the height.
                ConstraintLayout rootLayout = (ConstraintLayout) findViewById(StringIds.rootLayout);
                int zoomIndex = ZoomPreferences.getZoomIndex(this);
                float availableHeight = 0.93F - BoardBackendModel.ZOOM_OPTIONS[zoomIndex] / 100.0F;
                if (enginePane.getVisibility() == 0) {
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.d(rootLayout);
                    constraintSet.f(StringIds.boardPane, 0);
                    constraintSet.g(StringIds.boardPane, availableHeight);
                    constraintSet.f(StringIds.enginePane, 0);
                    constraintSet.g(StringIds.enginePane, 0.0F);
                    constraintSet.a(rootLayout);
                    enginePane.setVisibility(8);
                    engineButton.setVisibility(8);
                    visible = false;
                } else {
                    float boardHeight = 0.6F * availableHeight;
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.d(rootLayout);
                    constraintSet.f(StringIds.boardPane, 0);
                    constraintSet.g(StringIds.boardPane, boardHeight);
                    constraintSet.f(StringIds.enginePane, 0);
                    constraintSet.g(StringIds.enginePane, availableHeight - boardHeight);
                    constraintSet.a(rootLayout);
                    enginePane.setVisibility(0);
                    engineButton.setVisibility(0);
                }
                rootLayout.requestLayout();
                findViewById(StringIds.contentFrame).requestLayout();
            } else {
                // Layout where the engine output sits below the move list.
                View engineHeader = findViewById(StringIds.engineHeader);
                View engineScroll = (ScrollView) findViewById(StringIds.engineScroll);
                int visibility;
                if (engineScroll.getVisibility() == 0) {
                    visibility = 8;
                } else {
                    visibility = 0;
                }
                if (engineScroll.getVisibility() == 0) {
                    ConstraintLayout sideLayout = (ConstraintLayout) findViewById(StringIds.sideLayout);
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.d(sideLayout);
                    constraintSet.f(StringIds.moveListWebView, 0);
                    constraintSet.g(StringIds.moveListWebView, 1.0F);
                    constraintSet.e(StringIds.moveListWebView, 4, 0, 4, 0);
                    constraintSet.a(sideLayout);
                    engineButton.setVisibility(8);
                    visible = false;
                } else {
                    ConstraintLayout sideLayout = (ConstraintLayout) findViewById(StringIds.sideLayout);
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.d(sideLayout);
                    constraintSet.g(StringIds.moveListWebView, 0.55F);
                    constraintSet.c(StringIds.moveListWebView, 4);
                    constraintSet.a(sideLayout);
                    engineButton.setVisibility(0);
                }
                engineHeader.setVisibility(visibility);
                engineScroll.setVisibility(visibility);
                findViewById(StringIds.sideLayout).requestLayout();
                findViewById(StringIds.sideContainer).requestLayout();
            }
            setEnginePaneVisible(visible);
            if (notify) {
                AppUtils.postEvent(new EnginePaneVisibilityEvent(visible));
            }
            if (visible) {
                Integer tag = (Integer) engineButton.getTag();
                if (tag != null && tag.intValue() == IdIds.analysisActiveIcon && AnalysisManager.getInstance().getEngine() != null
                        && AnalysisManager.getInstance().getEngine().pendingAnalysis && isBackgroundAnalysisEnabled()
                        && !AppUtils.isServiceRunning(this, BackgroundAnalysisService.class)) {
                    startAnalysis();
                }
            }
        } catch (Exception e) {
        }
    }

    private void postStatus(int status) {
        getHandler().post(() -> applyStatus(status));
    }

    private void loadSettings() {
        generalSettings = new GeneralSettings();
        generalSettings.load(this);
        engineSettings = new EngineSettings();
        engineSettings.load(this);
        moveListStyle = new MoveListStyle();
        moveListStyle.load(this);
        analysisStatus = new BackgroundSettings();
        analysisStatus.load(this);
        lastSyncTime = AppUtils.getLastSyncTime(this);
        moveListModel = new MoveListModel();
        moveListModel.load(this);
        boardSettings = new BoardSettings();
        boardSettings.load(this);
    }

    private void showIoError(IOException e) {
        AppUtils.showSnackbarById(this, 0, getString(StyleIds.errorWithDetails, StringUtils.nullToEmpty(e.getMessage())),
                android.R.id.content);
    }

    private void startBackgroundAnalysisIfNeeded() {
        try {
            if (!isAnalysisSuspended() && isBackgroundAnalysisEnabled()
                    && !AppUtils.isServiceRunning(this, BackgroundAnalysisService.class)) {
                startAnalysis();
            }
        } catch (Exception e) {
        }
    }

    private void postSpannedText(SpannableStringBuilder builder) {
        try {
            getHandler().post(() -> showSpannedText(builder));
        } catch (Exception e) {
        }
    }

    private void initViews() {
        BoardView board = boardView = (BoardView) findViewById(StringIds.boardView);
        try {
            board.getViewTreeObserver().addOnPreDrawListener(this);
        } catch (Exception e) {
        }
        setupBoard();
        setupButtons();
        setupWebView();
        applyTypeface(FontCache.get(this, "Roboto-Medium.ttf"));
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
        if (Intent.ACTION_VIEW.equals(action)
                && intent.getData() != null
                && (isPgnFileIntent(intent) || isContentIntent(intent))) {
            File file;
            if (!isPgnFileIntent(intent)) {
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
                    loadSampleGame();
                    return;
                } finally {
                    AppUtils.closeQuietly(open);
                }
            } else {
                Uri data = intent.getData();
                file = new File(data.getPath());
            }
            if (file.length() > 10_000_000L) {
                AppUtils.showSnackbarById(
                        this,
                        0,
                        getResources().getString(StyleIds.fileLoadError, getResources().getString(StyleIds.fileTooLarge, "10 MB")),
                        android.R.id.content);
                loadSampleGame();
                return;
            }

            AnalysisSettings database = PgnListLoader.loadDatabase(file, ParseLevel.HEADERS_AND_BODY_LINE_INDEXES);
            analysisSettings = database;
            GameCache.getInstance().setConfig(database);
            GameRepository repository = new GameRepository();
            MoveKey metadata = repository.loadMetadata(this, gameFileStore);
            boolean hasMetadata = gameFileStore.fileExists(this, "latest_pgn_metadata.dat")
                    && StringUtils.areEqual(analysisSettings.getFilePath(), metadata.getSanMove())
                    && metadata.getVariationIndex() > 0;
            counter = hasMetadata ? metadata.getVariationIndex() : 1;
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
                Object header = game.parse(analysisSettings.getFilePath(), ParseLevel.ALL_LEVELS);
                boolean isValidHeader = !(header instanceof Exception) && game.getTree() != null
                        && !game.getTree().getMoves().isEmpty();
                if (isValidHeader) {
                    loadGameAtIndex(counter, database, false);
                    return;
                }
                showErrorMessage(header instanceof Exception ? (Exception) header : new RuntimeException("First game contains no moves"));
                return;
            }
            loadGameAtIndex(counter, database, false);
            return;
        }
        if ("android.intent.action.SEND".equals(action)
                && (StringUtils.areEqual(type, "text/plain")
                || StringUtils.areEqual(type, "application/x-chess-pgn"))
                && StringUtils.isNotEmpty(intent.getStringExtra("android.intent.extra.TEXT"))) {
            if (gameFileStore.fileExists(this, "latest_pgn_metadata.dat")) {
                GameRepository repository = new GameRepository();
                MoveKey metadata = repository.loadMetadata(this, gameFileStore);
                counter = metadata.getVariationIndex() < 0 ? 1 : metadata.getVariationIndex();
                AnalysisSettings gameList = repository.loadGameList(this, gameFileStore, metadata.getMoveIndex(), metadata.getSanMove());
                GameCache.getInstance().setConfig(gameList);
                analysisSettings = gameList;
            } else if (analysisSettings == null) {
                try {
                    counter = 1;
                    File sampleGames = new File(getFilesDir(), "sample_games.pgn");
                    IoUtils.copyToFile(getResources().openRawResource(IntegerIds.sampleGames), sampleGames);
                    AnalysisSettings database = analysisSettings = PgnListLoader.loadDatabase(sampleGames, ParseLevel.HEADERS_AND_BODYLINES);
                    GameCache.getInstance().setConfig(database);
                } catch (Exception e) {
                }
            }
            SharedTextImporter.importText(true, firebaseAnalytics, this, intent.getStringExtra("android.intent.extra.TEXT"), false);
            try {
                intent.removeExtra("android.intent.extra.TEXT");
            } catch (Exception e) {
            }
            return;
        }
        if (extras != null
                && extras.getSerializable("PGN_GAME_NUMBER_OF_FILE") != null
                && extras.getSerializable("PGN_GAME_NUMBER_OF_FILE") instanceof Integer
                && StringUtils.areEqual(action, "com.example.chessapp.intent.action.load.pgn")) {
            counter =
                    (Integer) extras.getSerializable("PGN_GAME_NUMBER_OF_FILE");
            try {
                intent.removeExtra("PGN_GAME_NUMBER_OF_FILE");
            } catch (Exception e) {
            }
            AppUtils.startTimerService(this);
            ensureServiceConnection();
            selectGame(counter - 1);
            return;
        }
        if (gameFileStore.fileExists(this, "latest_pgn_with_report.dat")
                && gameFileStore.fileExists(this, "latest_pgn_metadata.dat")
                && moveListModel != null
                && moveListModel.mode == 1) {
            GameRepository repository = new GameRepository();
            MoveKey metadata = repository.loadMetadata(this, gameFileStore);
            counter = metadata.getVariationIndex() >= 0 ? metadata.getVariationIndex() : 1;
            AnalysisSettings gameList = repository.loadGameList(this, gameFileStore, metadata.getMoveIndex(), metadata.getSanMove());
            GameCache.getInstance().setConfig(gameList);
            analysisSettings = gameList;
            loadGame();
            return;
        }
        if (gameFileStore.fileExists(this, "latest_pgn_metadata.dat")
                && moveListModel != null
                && moveListModel.mode == 0) {
            GameRepository repository = new GameRepository();
            PgnGame game = repository.loadLatestPgnGame(this, gameFileStore);
            MoveKey metadata = repository.loadMetadata(this, gameFileStore);
            counter = metadata.getVariationIndex() >= 0 ? metadata.getVariationIndex() : 1;
            loadGame(game, metadata, false);
            AnalysisSettings gameList = repository.loadGameList(this, gameFileStore, metadata.getMoveIndex(), metadata.getSanMove());
            GameCache.getInstance().setConfig(gameList);
            analysisSettings = gameList;
            return;
        }
        if (analysisSettings != null
                && !GameListLoader.isGameListInvalid(analysisSettings)
                && analysisSettings.getGameCount() > 0) {
            counter = 1;
            selectGame(0);
            return;
        }
        loadSampleGame();
    }

    private void runShowText(String text) {
        runOnUi(() -> showText(text));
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
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        view.addJavascriptInterface(new MoveListJsInterface(this), "AndroidMoveList");
        settings.setCacheMode(2);
        view.setLongClickable(true);
        view.setHapticFeedbackEnabled(true);
        applyWebSettings(settings);
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
        view.setBackgroundColor(AppUtils.getBackgroundColor(this));
        view.setWebViewClient(new WebViewClient() {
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
                if (progress >= 100) {
                    try {
                        MainActivity.this.getHandler().postDelayed(() -> postLoadingStopped(), 500L);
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
            if (AnalysisManager.getInstance().getEngine() != null && AnalysisManager.getInstance().getEngine().isStopped()) {
                runInBackground(true);
            } else {
                submitAnalysisTask();
            }
        } catch (Exception e) {
        }
    }

    private void releaseBoard() {
        try {
            boardPosition = null;
            boardView.release();
            boardView = null;
        } catch (Exception e) {
        }
    }

    private void initAds() {
        try {
            if (adsInitialized.getAndSet(true)) {
                return;
            }
            MobileAds.initialize(this, status -> onAdsInitialized(status));
            loadAds();
        } catch (Exception e) {
        }
    }

    private void scheduleAutoHide() {
        try {
            Runnable runnable = pendingRunnable = () -> onHideDelayElapsed();
            getHandler().postDelayed(runnable, lastSyncTime);
        } catch (Exception e) {
        }
    }

    private void submitAnalysisTask() {
        try {
            backgroundExecutor2.submit(() -> {
                runAnalysisTask();
            });
        } catch (Exception e) {
            if (backgroundExecutor2 == null) {
                initExecutors(null);
            }
        }
    }
}

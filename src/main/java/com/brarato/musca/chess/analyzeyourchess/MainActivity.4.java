package com.brarato.musca.chess.analyzeyourchess;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brarato.musca.chess.analysis.events.UciLocalEngineStartedAndConfiguredEvent;
import com.brarato.musca.chess.application.CoolMoveListApplication;
import com.brarato.musca.chess.boardcomponent.model.BoardBackendModel;
import com.brarato.musca.chess.gamenavigation.events.GameChangeTriggeringBoardRefreshEvent;
import com.brarato.musca.chess.gamenavigation.events.GameLoadingStartedEvent;
import com.brarato.musca.chess.gamenavigation.events.UpdateGameHeaderForRefreshGameEvent;
import com.brarato.musca.chess.savegame.events.SaveGameStartProgressEvent;
import com.brarato.musca.chess.savegame.events.SaveGameStopProgressEvent;

import ads.ConsentManager;
import analysis.AnalysisManager;
import background.BackgroundSettings;
import binding.AnalysisBinderHost;
import app.chess.view.BoardView;
import app.moves.GameCache;
import text.DateFormatter;
import common.EcoOpening;
import text.StringUtils;
import consent.ConsentFormError;
import document.DocumentRef;
import analysis.variation.UciEngine;
import io.IoUtils;
import gamesetup.DatabaseLoader;
import gamesetup.GameSnapshot;
import gamesetup.GameStateSaver;
import gamesetup.ScreenSettings;
import loading.LoadedGameInfo;
import movelist.MoveListModel;
import movelist.TokenSelection;
import moves.Move;
import moves.MoveSelection;
import orientation.OrientationUtils;
import parsing.ParseLevel;
import game.Game;
import pgn.AnalysisSettings;
import pgn.PgnGame;
import analysis.annotation.PgnListLoader;
import analysis.annotation.AnnotatedGameUtils;
import app.html.FideRatingLinks;
import receivers.AnalysisReceiver;
import res.Ids;
import res.RawIds;
import res.Strings;
import settings.CoordinatesSettings;
import state.EngineLiveState;
import state.EnginePaneState;
import util.AnalyticsLogger;
import app.util.AppUtils;
import util.ConsentUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity implements ViewTreeObserver.OnPreDrawListener {
    /**
     * Alpha 175 of 255 gives a partly opaque light gray. SRC_ATOP draws it over the icon to mark
     * it disabled.
     */
    public static final int overlayColor = Color.argb(175, 240, 240, 240);
    private BoardView boardView;
    private volatile AnalysisSettings pgnDatabase;
    private volatile int gameNumber;
    private volatile PgnGame currentGame;
    private volatile ExecutorService backgroundExecutor;
    private volatile TokenSelection tokenSelection;
    private volatile BackgroundSettings backgroundSettings;
    private volatile AnalysisBinderHost analysisBinderHost;
    private volatile ServiceConnection serviceConnection;
    private volatile AnalysisReceiver analysisReceiver;
    private volatile int colorIndex;
    private volatile boolean lineAvailable;
    private FirebaseAnalytics firebaseAnalytics;
    private ConsentManager consentManager;
    public volatile EngineLiveState engineLiveState;
    public volatile EnginePaneState enginePaneState;
    public volatile CoordinatesSettings coordinatesSettings;
    private MoveListModel moveListModel;
    private AtomicBoolean adLoading = new AtomicBoolean(false);

    private void disableButton(AppCompatImageButton button) {
        button.setClickable(false);
        button.setEnabled(false);
        button.setColorFilter(new PorterDuffColorFilter(overlayColor, PorterDuff.Mode.SRC_ATOP));
    }

    private void syncEnginePane() {
        try {
            // XOR: the pane is hidden when exactly one side disagrees, i.e. the move list is shown
            // while the pane flag is off, or the move list is hidden while the pane flag is on.
            // When both agree, nothing changes.
            if (!isMoveListHidden() ^ enginePaneState.paneVisible) {
                setEnginePaneVisible(false);
            }
        } catch (Exception e) {}
    }

    private void callSuperBackPressed() {
        try {
            super.onBackPressed();
        } catch (Exception e) {}
    }

    private void unbindAnalysisService() {
        try {
            if (serviceConnection != null) {
                unbindService(serviceConnection);
                serviceConnection = null;
            }
        } catch (Exception e) {}
    }

    private void stopRunningEngine(AnalysisManager manager) {
        try {
            UciEngine engine = manager.getEngine();
            if (engine != null) {
                // The engine's lock is held across the running check and stop(), so the engine
                // cannot change state between the two.
                engine.lock.lock();
                if (engine.running) {
                    try {
                        engine.stop();
                        // The engine button is updated only after stop() returns without throwing.
                        updateEngineButton(true);
                    } catch (Exception e) {}
                }
                // An exception from stop() is caught inside, so this unlock is still reached. An
                // exception from lock() itself skips it.
                engine.lock.unlock();
            }
        } catch (Exception e) {}
    }

    private boolean isEngineRunning() {
        try {
            // A null engineLiveState throws here, and the engine's own flag is read instead.
            return engineLiveState.running;
        } catch (Exception e) {
            // Fall back to the engine itself when the live state is not available
            try {
                return AnalysisManager.getInstance().getEngine().running;
            } catch (Exception e2) {
                // With neither source readable, the engine is reported as not running.
                return false;
            }
        }
    }

    private void attachToApplication() {
        try {
            CoolMoveListApplication.getInstance().registerActivity(this);
        } catch (Exception e) {}
    }

    private void updateHeaderAndStatus(String header, SpannableStringBuilder status) {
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
        // Attempts 0, 1 and 2 request consent. From the fourth call on, the user sees a message
        // and the activity finishes 4000 ms later.
        if (attempt > 2) {
            AppUtils.showSnackbar(this, 0, getResources().getString(Strings.consentUnavailable), android.R.id.content);
            try {
                getMainHandler().postDelayed(this::finishActivity, 4000L);
            } catch (Exception e) {}
            return;
        }
        // The attempt number travels with the callback, so retries started from the result keep
        // counting toward the cap above.
        consentManager.requestConsentInfo(this, error -> handleConsentResult(attempt, error));
    }

    private boolean isContentUri(Intent intent) {
        return StringUtils.areEqual(intent.getData().getScheme(), "content") && intent.getData().getPath() != null;
    }

    private void startInitialLoad(Bundle savedState) {
        // A non-null saved state means the activity is being recreated, so the background
        // initialization runs only on a fresh start.
        if (savedState == null) {
            try {
                new Thread(this::initializeInBackground).start();
            } catch (Exception e) {}
        }
    }

    private void highlightCandidateMoves() {
        try {
            // colorIndex may exceed the palette size, so it wraps. For example, index 7 with 5
            // colors picks color 2.
            int color = pvColors[colorIndex % pvColors.length];
            AppCompatTextView[] views = getCandidateLineViews(10);
            if (views != null && views.length > 0) {
                for (AppCompatTextView view : views) {
                    try {
                        CharSequence text = view.getText();
                        if (!TextUtils.isEmpty(text)) {
                            String line = text.toString();
                            // Only the text before the first space is styled. A line with no space
                            // is left unchanged.
                            int indexOf = line.indexOf(" ");
                            if (indexOf != -1) {
                                // Color and embolden the first word of the line
                                SpannableStringBuilder builder = new SpannableStringBuilder(line);
                                // Spans cover [0, indexOf). For "e4 e5 Nf3", indexOf is 2, so only
                                // "e4" is colored and bolded.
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
        // && binds tighter than ||. A hidden move list always counts as a hidden pane. A null pane
        // state counts as hidden only when the move list is hidden.
        return enginePaneState != null && !enginePaneState.paneVisible || isMoveListHidden();
    }

    private void loadSampleGames() {
        try {
            // The bundled raw resource is copied to a real file first, because PgnListLoader reads
            // from a File.
            File file = new File(getFilesDir(), "sample_games.pgn");
            IoUtils.copyToFile(getResources().openRawResource(RawIds.sampleGames), file);
            AnalysisSettings database = PgnListLoader.loadDatabase(file, ParseLevel.HEADERS_AND_BODYLINES);
            pgnDatabase = database;
            GameCache.getInstance().setConfig(database);
            // Game numbers are 1-based, so the first game of the sample database is 1.
            gameNumber = 1;
            loadGame(gameNumber, database, true);
        } catch (Exception e) {}
    }

    private void setEngineRunning(boolean running) {
        try {
            engineLiveState.running = running;
        } catch (Exception e) {}
    }

    private void loadGameAt(int number) {
        AppUtils.postEvent(new GameLoadingStartedEvent(number));
        AppUtils.showLoadingIndicator(this);
        try {
            gameNumber = number;
            // gameNumber is 1-based while showGameAt takes a 0-based index. Game 1 is shown at
            // index 0.
            showGameAt(number - 1);
        } catch (Exception e) {}
    }

    private boolean isPgnFileUri(Intent intent) {
        return StringUtils.areEqual(intent.getData().getScheme(), "file") && intent.getData().getPath() != null
                && new File(intent.getData().getPath()).isFile()
                && StringUtils.endsWith(new File(intent.getData().getPath()).getName(), ".pgn");
    }

    private void enableBackgroundAnalysis() {
        try {
            backgroundSettings.active = true;
            backgroundSettings.pending = true;
            backgroundSettings.save(this);
        } catch (Exception e) {}
    }

    private void showHeader(String header) {
        try {
            if (header != null && header.length() > 0) {
                TextView view = (TextView) findViewById(Ids.gameHeaderText);
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(header);
                builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                // The header uses the same wrapped palette color as the candidate lines and player
                // links.
                builder.setSpan(new ForegroundColorSpan(pvColors[colorIndex % pvColors.length]), 0, builder.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                view.setText(builder);
            }
        } catch (Exception e) {}
    }

    private void startListening() {
        registerAnalysisReceiver();
        completeStartup();
    }

    private void startEngine(boolean restarted) {
        // The started event is posted from finally, so listeners hear it even when configuring the
        // local engine fails.
        AppUtils.prepareEngineStart();
        try {
            configureLocalEngine();
        } catch (Exception e) {
        } finally {
            AppUtils.postEvent(new UciLocalEngineStartedAndConfiguredEvent(restarted));
        }
    }

    private void refreshEngineHeader() {
        try {
            showHeader(AnalysisManager.getInstance().getEngine().getInfo().getName());
        } catch (Exception e) {}
    }

    private void applyScreenSettings() {
        try {
            new ScreenSettings().apply(this);
        } catch (Exception e) {}
    }

    private void onUpdateUi() {
        updateUi();
    }

    private void showGameHeader(Game header) {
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
        LinearLayout buttonsLayout = (LinearLayout) findViewById(Ids.moveButtonsLayout);
        LinearLayout firstMovesLayout = (LinearLayout) findViewById(Ids.firstMovesLayout);
        ScrollView scrollView = (ScrollView) findViewById(Ids.moveScrollView);
        // The two-layout arrangement is checked first. When either of those layouts is missing,
        // the scroll view's visibility decides instead.
        return buttonsLayout != null && firstMovesLayout != null
                ? buttonsLayout.getVisibility() == View.GONE
                : scrollView.getVisibility() == View.GONE;
    }

    private void postGameHeader(Game header) {
        getMainHandler().post(() -> showGameHeaderOnUi(header));
    }

    private void restoreSelection() {
        boolean selected = false;
        try {
            LinkedHashMap moves = moveListModel.getMoves();
            MoveSelection selection;
            // In counter mode the selection is found by move counter. Otherwise it is found by id,
            // with moves.size() + 1 as the count, which is one more than the stored moves.
            if (boardView.getBoardBackendModel().mode == BoardBackendModel.MODE_COUNTER) {
                selection = boardView.selectByCounter(moves, moveListModel.getRoot());
            } else {
                SparseArray idMap = moveListModel.getIdMap();
                SparseArray indexMap = moveListModel.getIndexMap();
                selection = boardView.selectById(moves.size() + 1, idMap, indexMap, moveListModel.getRoot());
            }
            if (selection != null) {
                selected = true;
            }
            boardView.refresh();
            // showSelection is called even when selection is null.
            showSelection(selection, getWebView());
        } catch (Exception e) {
        } finally {
            try {
                // This runs in finally, so it also runs after an exception above. In that case
                // selected stays false and the selection is reset.
                if (backgroundSettings.active) {
                    if (selected) {
                        resumeAnalysis();
                    } else {
                        resetSelection(true);
                    }
                }
            } catch (Exception e) {}
        }
    }

    private void showEngineStatus(SpannableStringBuilder status) {
        try {
            updateHeaderAndStatus(AnalysisManager.getInstance().getEngine().getInfo().getName(), status);
        } catch (Exception e) {}
        refreshStatusViews();
    }

    private void resetCandidateLines(int count) {
        // Exactly ten line views exist, so valid counts are 0 to 10.
        AppCompatTextView[] views = {(AppCompatTextView) findViewById(Ids.candidateLine1), (AppCompatTextView) findViewById(Ids.candidateLine2),
                (AppCompatTextView) findViewById(Ids.candidateLine3), (AppCompatTextView) findViewById(Ids.candidateLine4),
                (AppCompatTextView) findViewById(Ids.candidateLine5), (AppCompatTextView) findViewById(Ids.candidateLine6),
                (AppCompatTextView) findViewById(Ids.candidateLine7), (AppCompatTextView) findViewById(Ids.candidateLine8),
                (AppCompatTextView) findViewById(Ids.candidateLine9), (AppCompatTextView) findViewById(Ids.candidateLine10)};
        // Lines 0..count-1 are shown empty and the rest are hidden. A count of 3 shows lines 1-3
        // and hides 4-10. For a count above 10, the excess indices throw and are skipped.
        for (int i = 0; i < count; i++) {
            try {
                AppCompatTextView view = views[i];
                view.setVisibility(View.VISIBLE);
                view.setText("");
            } catch (Exception e) {}
        }
        // This loop reuses count as its index. A negative count throws on the first index, that
        // throw is skipped, and the loop continues, so every line ends up hidden.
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
            if (moveListModel.hasLine(colorIndex)) {
                // The flag is only ever set here, never cleared.
                lineAvailable = true;
            }
        } catch (Exception e) {}
    }

    private void checkAdsAllowed() {
        try {
            if (consentManager.canRequestAds()) {
                loadAds();
            }
        } catch (Exception e) {}
    }

    private void showHeaderText(String header) {
        showHeader(header);
    }

    private void reloadSettings() {
        loadPreferences();
        applyPreferences();
        try {
            coordinatesSettings.load(this);
            boardView.setCoordinatesVisible(coordinatesSettings.enabled);
        } catch (Exception e) {}
    }

    private void applyLinkColors() {
        try {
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
            if (boardView.getMode() != BoardBackendModel.MODE_COUNTER) {
                WebView view = getWebView();
                int tokenId = -1;
                try {
                    tokenId = Integer.parseInt(tokenSelection.tokenId);
                } catch (NumberFormatException e) {}
                if (tokenId == boardView.getSelectedId()) {
                    highlightToken(view, boardView.getSelectedId());
                }
                return;
            }
            int moveCounter = boardView.getMoveCounter();
            moves = moveListModel.getMoves();
            // A counter more than one past the stored moves has no entry to match, so nothing is
            // highlighted.
            if (moveCounter > moves.size() + 1) {
                return;
            }
            // Walk to the entry of the move before the current counter
            Iterator iterator = moves.entrySet().iterator();
            // The counter is 1-based. Counter 3 walks 2 entries and ends on the second. Counter 1
            // walks none and leaves entry null, so nothing is highlighted.
            moveCounter--;
            entry = null;
            for (int i = 0; i < moveCounter; i++) {
                entry = (Map.Entry) iterator.next();
            }
        } catch (Exception e) {
            return;
        }
        // Any exception while walking the moves returns early, so entry and moves are always
        // assigned past this point.
        int tokenId = -1;
        try {
            try {
                tokenId = Integer.parseInt(tokenSelection.tokenId);
            } catch (NumberFormatException e) {}
            if (entry != null && entry.getValue() != null && ((EcoOpening) entry.getValue()).getFirst() instanceof Move && tokenId != -1
                    && moves.containsKey(tokenId)) {
                EcoOpening selectedEntry = (EcoOpening) moves.get(tokenId);
                if (selectedEntry != null && selectedEntry.getFirst() instanceof Move) {
                    Move selectedMove = (Move) selectedEntry.getFirst();
                    Move currentMove = (Move) ((EcoOpening) entry.getValue()).getFirst();
                    // The token is highlighted only when it points to the same move number and
                    // side as the current counter's entry.
                    if (selectedMove.number == currentMove.number && selectedMove.getSide() == currentMove.getSide()) {
                        highlightToken(getWebView(), tokenId);
                    }
                }
            }
        } catch (Exception e) {}
    }

    private void finishActivity() {
        try {
            finish();
        } catch (Exception e) {}
    }

    private void registerAnalysisReceiver() {
        try {
            if (analysisReceiver == null) {
                analysisReceiver = new AnalysisReceiver();
            }
            IntentFilter filter = new IntentFilter("com.brarato.musca.chess.analyzeyourchess.backgroundanalysis");
            filter.addCategory("com.brarato.musca.chess.analyzeyourchess.service");
            // Not exported: only broadcasts from this app reach the receiver. The action and
            // category must both match what the background analysis sends.
            registerReceiver(analysisReceiver, filter, RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {}
    }

    private void restoreLineText(int index, int count, int viewId, Bundle state, String key) {
        try {
            CharSequence text = state.getCharSequence(key, null);
            AppCompatTextView view = (AppCompatTextView) findViewById(viewId);
            // A missing key restores as an empty line rather than keeping old text.
            view.setText(text == null ? "" : text);
            // Line index is 0-based, so with count 3 lines 0-2 are visible.
            view.setVisibility(index < count ? View.VISIBLE : View.GONE);
        } catch (Exception e) {}
    }

    private void applyTypeface(Typeface typeface) {
        float textSize = 15.0F;
        try {
            // The zoom preference is a percentage of a 15 sp base. "150" gives 22.5, "80" gives
            // 12. Unparsable values keep 15.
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
        try {
            // The dialog is dismissed and the activity finished before the upgrade page opens.
            dialog.dismiss();
            finish();
            AppUtils.openProUpgradePage(firebaseAnalytics, this);
        } catch (Exception e) {}
    }

    private void ensureDatabaseLoaded() {
        if (DatabaseLoader.needsReload(pgnDatabase)) {
            pgnDatabase = DatabaseLoader.loadDefault(this);
        }
    }

    private void saveGameTo(DocumentRef target) {
        AppUtils.prepareSave(this);
        AppUtils.postEvent(new SaveGameStartProgressEvent());
        if (target != null && target.isWritable()) {
            // Games are always written as UTF-8 bytes, whatever the platform default charset.
            byte[] bytes = AnnotatedGameUtils.toPgnTextFormatted(currentGame).getBytes(StandardCharsets.UTF_8);
            try {
                // try-with-resources closes the stream after the write, whether or not the write
                // succeeded.
                try (OutputStream stream = new BufferedOutputStream(getContentResolver().openOutputStream(target.getUri()))) {
                    stream.write(bytes);
                }
            } catch (IOException e) {
                // On write failure, the failure is reported and success is never posted. The stop
                // event still fires from finally.
                getMainHandler().post(() -> onSaveFailed(e));
                return;
            } finally {
                AppUtils.postEvent(new SaveGameStopProgressEvent());
            }
            getMainHandler().post(this::onSaveSucceeded);
            return;
        }
        // A null or non-writable target is reported as a cancellation, and no stop-progress event
        // is posted for it.
        getMainHandler().post(this::onSaveCancelled);
    }

    private void onConsentResult(int attempt, ConsentFormError consentError, ConsentFormError formError) {
        if (formError == null) {
            if (ConsentUtils.isConsentRequired(this)) {
                // Consent still unresolved leads to another request with attempt + 1, so the cap
                // in showConsentFlow bounds these retries.
                if (ConsentUtils.getConsentStatus(this) == ConsentUtils.ConsentStatus.OTHER_CASE) {
                    showConsentFlow(attempt + 1);
                } else if (consentManager.canRequestAds()) {
                    initMobileAds();
                }
            }
        } else {
            try {
                AnalyticsLogger.logEvent(firebaseAnalytics, "retry_consent_error");
                // Only formError details are logged here. The earlier consentError is carried
                // along but not reported.
                String details = "code=" + formError.getCode() + " msg=" + formError.getMessage();
                Log.e("Ayc Free", "Error obtaining consent: " + details);
            } catch (Exception e) {}
        }
    }

    private void loadGame(int number, AnalysisSettings database, boolean fromStart) {
        AppUtils.loadGame(this, database, number, fromStart);
        showGameAt(number - 1);
    }

    private void onConsentRetryClicked(int attempt, ConsentFormError consentError, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (consentManager.isConsentFormAvailable()) {
            consentManager.showConsentForm(this, formError -> onConsentResult(attempt, consentError, formError));
        }
    }

    private void saveBoardOrientation() {
        try {
            OrientationUtils.saveFlipped(this, boardView.getBoardFlippedState());
        } catch (Exception e) {}
    }

    private void openGame(PgnGame game, LoadedGameInfo info, boolean fromLatestBody) {
        if (game == null) {
            return;
        }
        currentGame = game;
        resetMoveCursor(0);
        // Without load info, the path comes from the current database.
        String path = info != null ? info.getPath() : pgnDatabase.getFilePath();
        // When fromLatestBody is set, the game is parsed from the saved body file instead of that
        // path.
        Object result = game.parse(fromLatestBody ? new File(getFilesDir(), "latest_pgn_body.dat").getAbsolutePath() : path,
                ParseLevel.ALL_LEVELS);
        // parse reports failure by returning an Exception rather than throwing. The game stays
        // current, but no events are posted and nothing is saved.
        if (result instanceof Exception) {
            Throwable error = (Exception) result;
            AppUtils.showSnackbar(this, 0, getResources().getString(Strings.gameLoadError, error.getMessage()),
                    android.R.id.content);
            return;
        }
        AppUtils.postEvent(new UpdateGameHeaderForRefreshGameEvent(game.getGame()));
        AppUtils.postEvent(new GameChangeTriggeringBoardRefreshEvent(AppUtils.toBoardState(game)));
        onGameLoaded(game);
        GameStateSaver saver = new GameStateSaver();
        GameSnapshot snapshot = new GameSnapshot();
        saver.prepare(this, game, snapshot);
        // Load info is created from the snapshot only when the caller supplied none.
        if (info == null) {
            info = saver.createLoadedGame(this, snapshot);
        }
        // A game number of zero or less is stored as index 1.
        info.setGameIndex(gameNumber <= 0 ? 1 : gameNumber);
        saver.store(this, info, snapshot);
    }

    private void handleConsentResult(int attempt, ConsentFormError error) {
        if (error != null) {
            try {
                AnalyticsLogger.logEvent(firebaseAnalytics, "initialization_consent_error");
                String details = "code=" + error.getCode() + " msg=" + error.getMessage();
                Log.e("Ayc Free", "Error obtaining consent: " + details);
            } catch (Exception e) {}
            // A consent error does not block ads if consent already allows requesting them.
            if (consentManager.canRequestAds()) {
                initMobileAds();
            }
            return;
        }
        // && binds tighter than ||. The dialog appears when consent is required but unresolved, or
        // whenever ads cannot be requested.
        if (ConsentUtils.isConsentRequired(this) && ConsentUtils.getConsentStatus(this) == ConsentUtils.ConsentStatus.OTHER_CASE
                || !consentManager.canRequestAds()) {
            // The dialog offers an upgrade or a retry. The retry keeps this attempt count and the
            // original error.
            postToMainHandler(AppUtils.createChoiceDialog(this, getString(Strings.consentDialogTitle),
                    getString(Strings.consentDialogMessage), getString(Strings.upgradeButton),
                    (dialog, which) -> onUpgradeClicked(dialog, which),
                    getString(Strings.consentRetryButton),
                    (dialog, which) -> onConsentRetryClicked(attempt, error, dialog, which))::show);
        } else if (consentManager.canRequestAds()) {
            initMobileAds();
        }
    }

    private void setCoordinatesEnabled(boolean enabled) {
        coordinatesSettings.enabled = enabled;
        // The flag is persisted immediately, so reloadSettings will read it back.
        coordinatesSettings.save(this);
    }
}

package com.brarato.musca.chess.analyzeyourchess;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.brarato.musca.chess.application.CoolMoveListApplication;
import com.brarato.musca.chess.autoplay.events.BeforeStartAutoplayEvent;
import com.brarato.musca.chess.boardcomponent.events.AnalysisTopMoveEvent;
import com.brarato.musca.chess.boardcomponent.model.BoardBackendModel;
import com.brarato.musca.chess.gamenavigation.events.GameChangeTriggeringBoardRefreshEvent;
import com.brarato.musca.chess.gamenavigation.events.UpdateGameHeaderForRefreshGameEvent;
import com.brarato.musca.chess.life.events.RefreshActivityTitleInMainActivityEvent;
import com.brarato.musca.chess.movelistactions.events.AfterDeleteMovesEvent;
import com.brarato.musca.chess.movelistactions.events.AfterEditAssessmentEvent;
import com.brarato.musca.chess.movelistactions.events.AfterEditCommentEvent;
import com.brarato.musca.chess.undoedit.events.StopProgressEditWithUndoHandlingEvent;

import analysis.variation.VariationAccumulator;
import analysismanager.AnalysisManager;
import analytics.AnalyticsTracker;
import analytics.FirebaseEvents;
import background.BackgroundSettings;
import boardprefs.BoardSettings;
import app.chess.view.BoardView;
import chess.Position;
import data.DataRepository;
import common.EcoOpening;
import engine.AnalysisPostTask;
import engine.EvaluationResult;
import eventbus.Subscribe;
import filter.MoveFilter;
import pgn.PgnGame;
import gamecontext.GameContext;
import gamecontextlogic.GameContextBinder;
import gamecontextlogic.GameContextFactory;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import movelist.MoveListSettings;
import movetree.GameMove;
import movetree.MoveNode;
import notation.MoveNotation;
import org.greenrobot.eventbus.ThreadMode;
import parsing.ParseLevel;
import resources.Drawables;
import resources.Ids;
import resources.Strings;
import settings.ZoomSettings;
import app.storage.GameFileStore;
import app.storage.GameRepository;
import util.AnalyticsLogger;
import app.util.AppUtils;
import webview.BoardPosition;
import webview.SelectedTokenState;

public class MainActivity extends AppCompatActivity implements ViewTreeObserver.OnPreDrawListener {

    private volatile WebView webView;

    private BoardView boardView;

    private volatile PgnGame currentGame;

    private volatile Handler handler;

    private volatile ExecutorService backgroundExecutor;

    private volatile ExecutorService backgroundExecutor2;

    private volatile SelectedTokenState selectedTokenState;

    private volatile Dialog dialog;

    private volatile BackgroundSettings analysisStatus;

    private volatile int colorIndex;

    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseRemoteConfig remoteConfig;

    private DataRepository adManager;

    public volatile BoardSettings boardSettings;
    public volatile MoveListSettings moveListModel;

    private BoardPosition enginePane;

    private final Object dialogLock = new Object();

    private AtomicBoolean adLoading = new AtomicBoolean(false);

    private void loadGame() {
        GameRepository fgr = new GameRepository();
        GameFileStore gfs = new GameFileStore();
        PgnGame game = fgr.loadLatestGameWithReport(this, gfs);
        if (game == null) {
            return;
        }
        currentGame = game;
        // currentGame has already been replaced by this point, so a game that fails validation
        // stays current even though the board and headers are not refreshed.
        Object combinedErr = game.parse(null, ParseLevel.ALL_LEVELS);
        if (combinedErr instanceof Exception) {
            AppUtils.showSnackbarById(this, 0, getResources().getString(Strings.gameLoadError, ((Exception) combinedErr).getMessage()), android.R.id.content);
            return;
        }
        UpdateGameHeaderForRefreshGameEvent e = new UpdateGameHeaderForRefreshGameEvent(game.getGame());
        AppUtils.postEvent(e);
        String fen = AppUtils.getFen(game);
        GameChangeTriggeringBoardRefreshEvent e2 = new GameChangeTriggeringBoardRefreshEvent(fen);
        AppUtils.postEvent(e2);
        updateMoveList(game);
    }

    private void showRewardedAd(Activity activity) {

        GameContextFactory factory = new GameContextFactory();
        final GameContext gameContext_ = factory.create(activity, remoteConfig);
        GameContextBinder binder = new GameContextBinder();
        binder.bind(remoteConfig, gameContext_);
        RefreshActivityTitleInMainActivityEvent e = new RefreshActivityTitleInMainActivityEvent(gameContext_.getTitle());
        AppUtils.postEvent(e);
        try {
            GameContextFactory factory1 = new GameContextFactory();
            factory1.apply(activity, gameContext_);
        } catch (java.lang.Exception ignored) {
        }
        AnalyticsLogger.logEvent(firebaseAnalytics, "ad_rewarded");
    }

    private void setBoardSettingsFlag(boolean toValue) {
        boardSettings.paneVisible = toValue;
        boardSettings.save(this);
    }

    private void reloadGame(PgnGame iGameForDeletion) {
        AppUtils.postEvent(new UpdateGameHeaderForRefreshGameEvent(iGameForDeletion.getGame()));

        String fen = AppUtils.getFen(iGameForDeletion);
        AppUtils.postEvent(new GameChangeTriggeringBoardRefreshEvent(fen));

        updateMoveList(iGameForDeletion);

        // currentGame is set only after the header, board and move list have been refreshed. The
        // game is then saved as the latest one.
        currentGame = iGameForDeletion;
        AppUtils.saveGame(this, iGameForDeletion);
    }

    private void onRewardEarned(Activity theActivity, RewardItem reward) {
        try {
            // The reward work runs on a separate thread rather than in the callback. Failures to
            // start that thread are ignored.
            Thread t = new Thread(() -> showRewardedAd(theActivity));
            t.start();
        } catch (java.lang.Exception ignored) {

        }
    }

    private void setZoomLevel(int z) {
        try {
            moveListModel.level = z;
            moveListModel.save(this);
        } catch (java.lang.Exception ignored) {

        }
    }

    private void applyBoardZoom(int option) {
        View vv = findViewById(Ids.enginePanel);
        if (vv == null) {
            return;
        }

        // option indexes ZOOM_OPTIONS, which holds percentages. An index outside that array throws
        // here.
        float actualBoardFraction = BoardBackendModel.ZOOM_OPTIONS[option] / 100f;
        float width_ = actualBoardFraction;
        float fillerWidth = 0.07f;

        ConstraintLayout constraintLayout = findViewById(Ids.mainLayout);

        // Create a ConstraintSet
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.d(constraintLayout);

        constraintSet.f(Ids.boardContainer, 0);
        constraintSet.g(Ids.boardContainer, actualBoardFraction);
        // The board takes the chosen zoom percentage, and a fixed 7% filler is kept aside.
        // Example: with a zoom of 60, goingFor = 1 - 0.6 - 0.07 = 0.33.
        float goingFor = 1.0f - width_ - fillerWidth;

        // When the engine panel is visible, the move list gets 60% of the remaining width and the
        // panel gets 40%. For 0.33, that is 0.198 and 0.132. Otherwise the move list takes the
        // whole remainder and the panel gets zero width.
        if (vv.getVisibility() == View.VISIBLE) {
            float boardWidth = goingFor * 0.6f;

            constraintSet.f(Ids.moveListContainer, 0);
            constraintSet.g(Ids.moveListContainer, boardWidth);

            constraintSet.f(Ids.enginePanel, 0);
            constraintSet.g(Ids.enginePanel, goingFor - boardWidth);
        } else {
            constraintSet.f(Ids.moveListContainer, 0);
            constraintSet.g(Ids.moveListContainer, goingFor);

            constraintSet.f(Ids.enginePanel, 0);
            constraintSet.g(Ids.enginePanel, 0f);
        }
        constraintSet.a(constraintLayout);
        constraintLayout.requestLayout();
    }

    private void navigatePrevMove(View view) {

        FirebaseEvents.logEvent(firebaseAnalytics, "navigate_prev_move");
        AnalyticsTracker.track("navigate_prev_move");

        try {
            MoveNode move = null;
            // Counter mode steps back through the token map. The other modes step back using the
            // current and previous move trees.
            if (boardView.getBoardBackendModel().mode == com.brarato.musca.chess.boardcomponent.model.BoardBackendModel.MODE_COUNTER) {
                LinkedHashMap linkedHashMap = enginePane.getTokenMap();
                move = boardView.previousMoveInCounterMode(linkedHashMap);
            } else {
                SparseArray moveTree = enginePane.getMoveTree();
                SparseArray oldVar = enginePane.getPreviousMoveTree();
                move = boardView.previousMove(moveTree, oldVar);
            }
            boardView.refreshAfterNavigation();
            // A null move means there is no earlier move, and the web selection is cleared.
            // Analysis is restarted either way.
            showPosition(move, getWebView());
        } catch (Exception e) {

        }
    }

    private void loadHtml(CharSequence chars) {
        try {
            getWebView().loadDataWithBaseURL("file:///android_asset/", chars.toString(),
                    "text/html", "UTF-8", null);
        } catch (java.lang.Exception ignored) {

        }
    }

    private boolean navigateToGameStart(View v) {
        try {
            FirebaseEvents.logEvent(firebaseAnalytics, "navigate_beggining_of_game");
            AnalyticsTracker.track("navigate_beggining_of_game");

            try {
                // A failure to reset the board is ignored, so the move list and analysis still go
                // back to the start.
                boardView.resetToPosition(AppUtils.getFen(currentGame), ZoomSettings.readBoardIndex(this), AppUtils.isArrowEnabled(this), AppUtils.isLegalMovesShown(this));
            } catch (Exception exBv) {
            }
            clearWebSelection(getWebView());

            getWebView().scrollTo(0, 0);
            startAnalysisIfNeeded();
        } catch (java.lang.Exception ignored) {
        }
        return true;
    }

    private void saveTextToBundle(int resId, Bundle state, String key) {
        try {
            AppCompatTextView textView = (AppCompatTextView) findViewById(resId);
            // A missing or non-text view is ignored, and nothing is saved for that key.
            state.putCharSequence(key, textView.getText());
        } catch (java.lang.Exception ignored) {

        }
    }

    private void updateMoveList(PgnGame game) {
        try {
            // The reset and render run under dialogLock so that two threads cannot interleave a
            // reset with another thread's render of the engine pane.
            synchronized (dialogLock) {
                String fen = AppUtils.getFen(game);
                enginePane.reset(colorIndex, fen);
                enginePane.render(game.getGame(), game.getTree(), this);
            }
        } catch (java.lang.Exception ignored) {

        }
    }

    private void navigateNextMove(View v) {

        FirebaseEvents.logEvent(firebaseAnalytics, "navigate_next_move");
        AnalyticsTracker.track("navigate_next_move");

        updateBoardState();
    }

    private void updateZoomOption() {
        try {
            ZoomSettings.writeZoomOption(this, boardView.getCurrentZoomOption());
        } catch (java.lang.Exception ignored) {

        }
    }

    private void cycleZoom() {
        try {
            // The icon and the stored option are updated before the layout, so they follow the
            // newly selected zoom.
            int zoom = boardView.getNextZoomOption();
            updateZoomButtonIcon();
            updateZoomOption();
            applyBoardZoom(zoom);
        } catch (java.lang.Exception ignored) {

        }
    }

    private boolean navigateToGameEnd(View v) {
        try {
            FirebaseEvents.logEvent(firebaseAnalytics, "navigate_end_of_game");
            AnalyticsTracker.track("navigate_end_of_game");
            LinkedHashMap moveTrees = enginePane.getTokenMap();
            GameMove lastMove = null;

            int tokenId = -1;
            String fen = null;

            // Entries are walked in insertion order, and the last one that holds a GameMove wins.
            // Its FEN and token therefore describe the final move of the list.
            Iterator iterator = moveTrees.entrySet().iterator();
            while (iterator.hasNext()) {
                EcoOpening ecoOpening = (EcoOpening) ((Map.Entry) iterator.next()).getValue();
                MoveNode seek = (MoveNode) ecoOpening.getMove();
                if (seek instanceof GameMove) {
                    lastMove = (GameMove) seek;
                    tokenId = lastMove.tokenId;
                    fen = (String) ecoOpening.getFen();
                }
            }

            if (lastMove != null) {
                // The stored FEN is taken as the position before lastMove, so the move is played
                // on it to reach the end position.
                Position posi = new Position(fen);
                int tk = lastMove.getMove();
                posi.makeMove(tk);

                try {
                    boardView.showPositionAtMove(posi, tk, moveTrees, tokenId);
                } catch (Exception exBv) {
                }
                jumpToToken(getWebView(), lastMove.tokenId);
                startAnalysisIfNeeded();
            }
        } catch (java.lang.Exception ignored) {

        }
        return true;
    }

    private void showPosition(MoveNode move, WebView webView) {
        if (move != null) {
            // The move change is announced before the page jumps to the move's token.
            CoolMoveListApplication.getSharedHolder().notifyMoveChange(this, 1);
            jumpToToken(webView, move.tokenId);
        } else {
            clearWebSelection(webView);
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
        FirebaseEvents.logEvent(firebaseAnalytics, "autoplay");
        AnalyticsTracker.track("autoplay");
        try {
            // While autoplay is active, this call goes to hideToolbarButtons(true). Otherwise it
            // asks listeners to prepare autoplay through the event bus.
            if (analysisStatus.active) {
                hideToolbarButtons(true);
            } else {
                AppUtils.postEvent(new BeforeStartAutoplayEvent());
            }
        } catch (java.lang.Exception ignored) {

        }
    }

    private void jumpToToken(WebView webView, int value) {
        // The token id is passed to the page script as a quoted string.
        webView.loadUrl("javascript:selectElementWithTokenIdAndJump(\"" + String.valueOf(value) + "\")");
    }

    private void updateZoomButtonIcon() {
        try {
            AppCompatImageButton button = (AppCompatImageButton) findViewById(Ids.zoomButton);
            button.setImageResource(this.boardView.getCurrentZoomIcon());
        } catch (java.lang.Exception ignored) {

        }
    }

    private void zoomBoardAction(View v) {
        FirebaseEvents.logEvent(firebaseAnalytics, "zoom_board");
        AnalyticsTracker.track("zoom_board");
        cycleZoom();
    }

    private void updateButtonIcon(boolean initial) {
        AppCompatImageButton ib = (AppCompatImageButton) this.findViewById(Ids.toggleButton);
        int showId;
        if (initial) {
            showId = Drawables.iconActive;
        } else {
            showId = Drawables.iconInactive;
        }
        ib.setImageResource(showId);
        // The tag records which icon is showing, so later code can read the state back from the
        // button itself.
        ib.setTag(showId);
    }

    /**
     * Double-checked creation of the main-thread handler. The volatile field makes a handler built
     * on one thread visible to the others, and the lock makes sure only one is created.
     */
    public Handler getMainHandler() {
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
        // A busy snackbar appears only while autoplay is both active and busy. A null status
        // counts as not busy.
        if (analysisStatus != null && analysisStatus.active && analysisStatus.busy) {
            AppUtils.showSnackbarById(this, 0, getResources().getString(Strings.autoplayBusy), android.R.id.content);
            return true;
        }
        return false;
    }

    public void updateViewVisibilities() {
        // All ten line views and the header are cleared, so no text from the previous position is
        // left on screen.
        clearTextView(Ids.engineHeaderText);
        clearTextView(Ids.pvLine1);
        clearTextView(Ids.pvLine2);
        clearTextView(Ids.pvLine3);
        clearTextView(Ids.pvLine4);
        clearTextView(Ids.pvLine5);
        clearTextView(Ids.pvLine6);
        clearTextView(Ids.pvLine7);
        clearTextView(Ids.pvLine8);
        clearTextView(Ids.pvLine9);
        clearTextView(Ids.pvLine10);
    }

    public void refreshBoard() {
        try {
            boardView.redraw();
        } catch (Exception ignored) {
        }
    }

    public void postAnalysisUpdate(String analysisText, VariationAccumulator containers) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    AppUtils.setThreadPriorityHigh();
                    // Each interrupted check stops a stale update when the task is cancelled.
                    // Thread.interrupted also clears the flag, so every later check needs a fresh
                    // interrupt.
                    if (Thread.interrupted()) {
                        return;
                    }
                    // Parse the engine text into an evaluation result
                    EvaluationResult result = MoveNotation.parseInfo(analysisText);
                    if (result == null) {
                        // If output wasn't valid info, ignore
                        return;
                    }
                    // Add this result's data to the variation accumulator
                    containers.add(result);
                    if (Thread.interrupted()) {
                        return;
                    }
                    // Prepare data from the (possibly updated) VariationAccumulator
                    String fenForOutput = containers.getFen();
                    List variations = containers.getVariations();
                    int variationCount = variations.size();
                    if (variationCount == 0) {
                        // If no variations were recorded, ignore
                        return;
                    }
                    if (Thread.interrupted()) {
                        return;
                    }
                    String finalScore = containers.getScore();
                    if (Thread.interrupted()) {
                        return;
                    }
                    int currentDepth = containers.getDepth();
                    // Despite the name, this value is elapsed milliseconds and is formatted as
                    // time.
                    long totalNodes = containers.getElapsedMillis();
                    if (Thread.interrupted()) {
                        return;
                    }
                    // Create Position objects (for building board state)
                    Position pOriginal = new Position(fenForOutput);
                    // A second Position is used so that setting its perspective leaves pOriginal
                    // unchanged for score and move text.
                    Position pFlipped = new Position(fenForOutput);
                    pFlipped.setPerspective(pFlipped.getSideToMove());
                    final int mateLabelDepth = pFlipped.getLegalMoveCount();
                    // Legal moves, used for filtering the shown lines
                    List masterMoveList = pFlipped.getLegalMoves();
                    // Build the header (score text alone)
                    final SpannableStringBuilder headerSpannable = new SpannableStringBuilder();

                    // The header is built once and copied into the summary, which then adds depth
                    // and time.
                    approximateTrack(pOriginal, headerSpannable, finalScore);
                    // Build the summary string (score + engine progress)
                    final SpannableStringBuilder summarySpannable = new SpannableStringBuilder();
                    summarySpannable.append(headerSpannable).append(" ");

                    appendDepth(summarySpannable, currentDepth);
                    summarySpannable.append(" ");

                    appendTime(summarySpannable, totalNodes);
                    if (Thread.interrupted()) {
                        return;
                    }
                    // One builder per engine line
                    SpannableStringBuilder[] spanBuilders = new SpannableStringBuilder[variationCount];
                    // retrieve preferences for move notation style and number of lines
                    SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    boolean shortNotation = sh.getBoolean("pref_short_algebraic_notation", true);
                    // The stored preference is one less than the number of lines to show, so the
                    // default of 2 gives 3 line views.
                    int multiPvLines = sh.getInt("pref_multi_pv", 2) + 1;
                    // Determine color for the score labels of the lines
                    int indexInArray = MainActivity.this.colorIndex % pvColors.length;
                    int appliedColor = pvColors[indexInArray];
                    if (Thread.interrupted()) {
                        return;
                    }
                    boolean first = true;
                    int i = 0;
                    for (Object variation : variations) {
                        EvaluationResult pm = (EvaluationResult) variation;
                        if (Thread.interrupted()) {
                            return;
                        }
                        SpannableStringBuilder envelope = new SpannableStringBuilder();
                        // The builder is stored before the cap check, so the slot that trips the
                        // cap keeps an empty builder.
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
                                // Nothing is drawn while an ad is on screen; that update is simply
                                // dropped.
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
                                    AppCompatTextView[] moveViews = MainActivity.this.findMoveViews(getViewCount());
                                    if (moveViews != null && moveViews.length > 0) {
                                        for (int idx = 0; idx < moveViews.length; idx++) {
                                            try {
                                                AppCompatTextView moveView = moveViews[idx];
                                                SpannableStringBuilder spannable = (idx < spanBuilders.length) ? spanBuilders[idx] : null;
                                                if (!TextUtils.isEmpty(spannable)) {
                                                    String spannedText = spannable.toString();
                                                    // Each line reads "(score) move ...". The text
                                                    // between the first and second space is therefore
                                                    // the first move. With no second space, it runs to
                                                    // the end of the text.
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
                                MainActivity.this.setStatusText(AnalysisManager.getInstance().getEngine().getEngineInfo().getName(), getSummary());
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
                // For line labels the mate prefixes are "M" and "-M". The header instead uses full
                // sentences, which describeEvaluation recognises by their leading W or B.
                String adjustedScore = adjustMateText(pOriginal, pm.score, "M", "-M");
                String scoreClock = AppUtils.formatTwoDecimals(adjustedScore);
                int startPos = envelope.length();
                // Only the "(score) " prefix is coloured and bold; the moves appended afterwards
                // get their own black span.
                envelope.append("(").append(scoreClock).append(")").append(" ");
                int endPos = envelope.length();
                envelope.setSpan(new ForegroundColorSpan(appliedColor), startPos, endPos,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                envelope.setSpan(new StyleSpan(Typeface.BOLD), startPos, endPos,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                {
                    String[] variationsMoves = pm.moves;
                    // Only the first 100 moves of a line are kept, however long the engine's line
                    // is.
                    String[] moves = Arrays.copyOfRange(variationsMoves, 0, Math.min(100, variationsMoves.length));
                    // Only the top line announces its first move. moves[0] throws on an empty
                    // line, and that throw is swallowed here.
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
                // Numeric scores are turned into White's point of view. When side 1 is to move the
                // sign is flipped, so "0.5" becomes "-0.5".
                if (!scoreText.startsWith("M")) {
                    if (position.getSideToMove() == 1) {
                        float numeric = Float.parseFloat(scoreText);
                        // flip the score for black
                        return Float.toString(-numeric);
                    }
                } else {
                    // For "Mated ..." and "Mate ..." texts, the mate distance is the third
                    // whitespace-separated token. Side 1 to move sends the two forms to opposite
                    // prefixes.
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

            private void appendTime(SpannableStringBuilder progressSpannable, long totalNodes) {
                int start = progressSpannable.length();
                // The elapsed milliseconds are rounded to whole seconds: 1499 ms shows as 1 and
                // 1500 ms as 2.
                String formatTime = AppUtils.formatSeconds(Math.round(totalNodes / 1000f));
                progressSpannable.append(formatTime);
                int end = progressSpannable.length();
                progressSpannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                progressSpannable.setSpan(new ForegroundColorSpan(Color.BLACK), start, end,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            private void appendDepth(SpannableStringBuilder builder, int currentDepth) {
                int start = builder.length();
                builder.append("d=").append(String.valueOf(currentDepth)).append(" ");
                int end = builder.length();
                builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ForegroundColorSpan(Color.BLACK), start, end,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            private void approximateTrack(Position pOriginal, SpannableStringBuilder header, String score) {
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
                // Mate texts begin with W or B and get no verbal hint, so the numeric score is
                // shown instead.
                if (!score.startsWith("W") && !score.startsWith("B")) {
                    float s = Float.parseFloat(score);
                    // Bands are in pawns from White's view. Exactly 0.25 is "slightly better" and
                    // exactly -0.25 is "Black is slightly better"; the open interval between them
                    // is "Equal".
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
                int start = header.length();
                header.append(hint);
                int end = header.length();
                header.setSpan(new ForegroundColorSpan(Color.BLACK), start, end,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                header.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        };
        // If the executor is missing, submit throws, and only then is a new executor set up. This
        // particular update is lost rather than retried.
        try {
            backgroundExecutor.submit(r);
        } catch (Exception e) {
            if (backgroundExecutor == null) {
                ensureLoadExecutor(null);
            }
        }
    }

    public void scheduleLayoutRefresh() {
        final MainActivity mainActivity = this;
        postToMainHandler(() -> mainActivity.refreshBoard2());
    }

    /**
     * Edit handlers run on a background thread. Each one reapplies the selection and then stops
     * the edit progress, in that order.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void afterDeleteMovesAction(AfterDeleteMovesEvent event) {
        applyGameSelection(event.moveList, event.move, event.isMainLine);
        AppUtils.postEvent(new StopProgressEditWithUndoHandlingEvent());
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void afterEditAssessmentAction(AfterEditAssessmentEvent event) {
        applyGameSelection(event.moveList, event.move, event.isMainLine);
        AppUtils.postEvent(new StopProgressEditWithUndoHandlingEvent());
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void afterEditCommentAction(AfterEditCommentEvent event) {
        applyGameSelection(event.moveList, event.move, event.isMainLine);
        AppUtils.postEvent(new StopProgressEditWithUndoHandlingEvent());
    }

}

package com.brarato.musca.chess.analyzeyourchess;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.util.SparseArray;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AppCompatActivity;

import actions.MoveListAction;
import actions.MoveListActionRunner;
import analysis.AnalysisManager;
import analytics.AnalyticsTracker;
import analytics.FirebaseEvents;
import analysis.annotation.AnnotatedGameUtils;
import binder.AnalysisBinderHost;
import app.chess.view.BoardView;
import bus.Subscribe;
import chess.MoveCodec;
import chess.Position;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.brarato.musca.chess.autoplay.events.BeforeStartAutoplayEvent;
import com.brarato.musca.chess.autoplay.events.ProceedStartAutoplayUiThreadEvent;
import com.brarato.musca.chess.backgroundanalysis.events.ActivityResumedEvent;
import com.brarato.musca.chess.backgroundanalysis.events.BackgroundAnalysisFinishedNormally;
import com.brarato.musca.chess.backgroundanalysis.events.CreateReportPgnEvent;
import com.brarato.musca.chess.backgroundanalysis.events.MoveSwitchEvent;
import com.brarato.musca.chess.backgroundanalysis.events.NaturalCloseEvent;
import com.brarato.musca.chess.backgroundanalysis.events.ShowReportPgnEvent;
import com.brarato.musca.chess.backgroundanalysis.model.report.BackgroundAnalysisFullReport;
import com.brarato.musca.chess.backgroundanalysis.model.report.BackgroundAnalysisReportedMove;
import com.brarato.musca.chess.backgroundanalysis.model.report.MoveBackgroundAnalysisQuality;
import com.brarato.musca.chess.boardcomponent.events.AnalysisTopMoveEvent;
import com.brarato.musca.chess.boardcomponent.events.BeforeFlipBoardEvent;
import com.brarato.musca.chess.boardcomponent.events.BeforeToggleCoordinatesEvent;
import com.brarato.musca.chess.boardcomponent.events.BoardChangeEvent;
import com.brarato.musca.chess.boardcomponent.events.BoardChangeSubVariationMoveEvent;
import com.brarato.musca.chess.boardcomponent.events.EnginePaneVisibilityEvent;
import com.brarato.musca.chess.boardcomponent.events.HumanMakeMoveEvent;
import com.brarato.musca.chess.boardcomponent.events.HumanMakeMoveSelectionUpdateEvent;
import com.brarato.musca.chess.boardcomponent.model.BoardBackendModel;
import com.brarato.musca.chess.gamenavigation.events.NextGameSelectedEvent;
import com.brarato.musca.chess.gamenavigation.events.PrevGameSelectedEvent;
import com.brarato.musca.chess.life.events.ShowAdEvent;
import com.brarato.musca.chess.movelist.events.PgnGameBodyRefreshInUiEvent;
import com.brarato.musca.chess.movelistactions.events.BeforeDeleteAllCommentaryEvent;
import com.brarato.musca.chess.movelistactions.events.BeforeDeleteRemainingMovesEvent;
import com.brarato.musca.chess.movelistactions.events.BeforeDeleteVariationEvent;
import com.brarato.musca.chess.movelistactions.events.BeforeEditCommentEvent;
import com.brarato.musca.chess.movelistactions.events.BeforeEditMoveAssessmentEvent;
import com.brarato.musca.chess.movelistactions.events.LongPressOnMoveEvent;
import com.brarato.musca.chess.webviewmovelist.events.WebViewMoveTouchEvent;

import common.EcoOpening;
import text.StringUtils;

import movelist.dialogs.MoveListDialogs;

import analysis.variation.UciEngine;

import features.Feature;

import gating.PermissionChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import model.SessionState;

import movetree.BranchNode;
import movetree.GameMove;
import movetree.MarkerNode;
import movetree.MoveNode;
import movetree.MoveNumberNode;
import movetree.TextNode;

import notation.MoveNotation;

import org.greenrobot.eventbus.ThreadMode;

import pane.MovePane;

import pgn.PgnGame;

import selection.MoveSelection;

import state.CoordinatesState;

import util.AnalyticsHelper;
import app.util.AppUtils;

/**
 * Activity that receives bus events and keeps the board view, the move pane and the current game
 * in step. Handlers run on the bus thread named in each annotation, so the shared fields are
 * volatile and may be swapped while a background handler is running.
 */
public class MainActivity extends AppCompatActivity implements ViewTreeObserver.OnPreDrawListener {
    private BoardView boardView;
    private volatile PgnGame currentGame;
    private volatile ExecutorService backgroundExecutor;
    private volatile AnalysisBinderHost analysisBinderHost;
    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseRemoteConfig remoteConfig;
    private volatile RewardedAd rewardedAd;
    public volatile SessionState sessionState;
    public volatile CoordinatesState coordinatesState;
    private MovePane enginePane;

    /**
     * Runs off the main thread. The dialog is dismissed in finally, so it closes even when the
     * feature is disabled or the delete throws.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void beforeDeleteAllCommentary(final BeforeDeleteAllCommentaryEvent beforeDeleteAllCommentaryEvent) {
        final DialogInterface dialog = beforeDeleteAllCommentaryEvent.dialog;
        try {
            // A disabled feature returns early. The finally block still dismisses the dialog.
            if (!PermissionChecker.isFeatureEnabled(this, remoteConfig, Feature.DELETE_ALL_COMMENTARY_FEATURE)) {
                return;
            }
            MoveListDialogs.onDeleteAllCommentary(this, dialog, boardView, enginePane, currentGame, beforeDeleteAllCommentaryEvent.position);
        } catch (final Exception ignored) {
        } finally {
            AppUtils.dismissQuietly(dialog);
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void beforeDeleteRemainingMoves(final BeforeDeleteRemainingMovesEvent beforeDeleteRemainingMovesEvent) {
        final DialogInterface dialog = beforeDeleteRemainingMovesEvent.getDialog();
        try {
            MoveListDialogs.onDeleteRemainingMoves(this, dialog, boardView, enginePane, currentGame);
        } catch (final Exception ignored) {
        } finally {
            AppUtils.dismissQuietly(dialog);
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void beforeDeleteVariation(final BeforeDeleteVariationEvent beforeDeleteVariationEvent) {
        final DialogInterface dialog = beforeDeleteVariationEvent.dialog;
        try {
            if (!PermissionChecker.isFeatureEnabled(this, remoteConfig, Feature.DELETE_VARIATION_FEATURE)) {
                return;
            }
            MoveListDialogs.onDeleteVariation(this, dialog, boardView, enginePane, currentGame, beforeDeleteVariationEvent.position);
        } catch (final Exception ignored) {
        } finally {
            AppUtils.dismissQuietly(dialog);
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void beforeEditComment(final BeforeEditCommentEvent beforeEditCommentEvent) {
        final DialogInterface dialog = beforeEditCommentEvent.dialog;
        try {
            if (!PermissionChecker.isFeatureEnabled(this, remoteConfig, Feature.EDIT_COMMENT_FEATURE)) {
                return;
            }
            MoveListDialogs.onEditCommentClick(this, dialog, boardView, enginePane, currentGame);
        } catch (final Exception ignored) {
        } finally {
            AppUtils.dismissQuietly(dialog);
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void beforeEditMoveAssessment(final BeforeEditMoveAssessmentEvent beforeCreateCommentEvent) {
        final DialogInterface dialog = beforeCreateCommentEvent.dialog;
        try {
            if (!PermissionChecker.isFeatureEnabled(this, remoteConfig, Feature.EDIT_MOVE_ASSESSMENT_FEATURE)) {
                return;
            }
            MoveListDialogs.onEditAssessmentClick(this, dialog, boardView, enginePane, currentGame);
        } catch (final Exception ignored) {
        } finally {
            AppUtils.dismissQuietly(dialog);
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void beforeFlipBoardEvent(final BeforeFlipBoardEvent flipBoardEvent) {
        // For analytics
        FirebaseEvents.logItemSelected(firebaseAnalytics, "flip_board");
        // Analytics are logged before the feature check, so the tap is counted even when flipping
        // is disabled.
        AnalyticsTracker.trackEvent("flip_board");
        try {
            if (!PermissionChecker.isFeatureEnabled(this, remoteConfig, Feature.FLIP_BOARD_FEATURE)) {
                return;
            }
            boardView.flipBoard();
            // The flip state is saved only after the view flipped. If flipBoard throws, nothing is
            // persisted.
            saveBoardFlipState();
        } catch (final Exception ignored) {
        }
    }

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

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void beforeToggleCoordinates(final BeforeToggleCoordinatesEvent coordinatesEvent) {
        try {
            if (!PermissionChecker.isFeatureEnabled(this, remoteConfig, Feature.TOGGLE_COORDINATES_FEATURE)) {
                return;
            }
            // The stored state is read and then inverted. The view and the saved flag both get the
            // negated value, which keeps them in agreement.
            boolean enabled = coordinatesState.enabled;
            boardView.setShowCoordinates(!enabled);
            setDialogFlag(!enabled);
        } catch (final Exception ignored) {
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void doProcessReport(final CreateReportPgnEvent createReportPgnEvent) {
        try {
            final BackgroundAnalysisFullReport backgroundAnalysisFullReport = createReportPgnEvent.getReport();
            final ArrayList<BackgroundAnalysisReportedMove> reportedMoves = backgroundAnalysisFullReport.getReportedMoves();
            final PgnGame newPgnGame = AnnotatedGameUtils.copyStripped(currentGame);

            final String engineName = backgroundAnalysisFullReport.getEngineName();
            for (BackgroundAnalysisReportedMove backgroundAnalysisReportedMove : reportedMoves) {
                final MoveBackgroundAnalysisQuality movePlayedBestQuality = backgroundAnalysisReportedMove.getChosenMoveInfo().getMoveQuality();
                // Only inaccuracies and blunders get an engine top-line variation. Every other
                // quality is skipped.
                if (movePlayedBestQuality != MoveBackgroundAnalysisQuality.INACCURACY
                        && movePlayedBestQuality != MoveBackgroundAnalysisQuality.BLUNDER) {
                    continue;
                }

                AnnotatedGameUtils.addTopVariation(engineName, newPgnGame, backgroundAnalysisReportedMove);
            }

            // Passing null for the target and the flag selects the new game without a specific
            // move.
            applyGameSelection(null, newPgnGame, null);
        } catch (final Exception ignored) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void doShowAdFromEventBus(final ShowAdEvent showAdEvent) {
        // For Firebase Analytics
        AnalyticsHelper.logEvent(firebaseAnalytics, "watch_video");
        // Ensure ad ready
        if (rewardedAd == null) {
            // With no loaded ad, a new load is started and the user sees an error. The next tap
            // may then find an ad ready.
            checkConsentAndStart();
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
                    checkConsentAndStart();
                } finally {
                    // For Firebase Analytics
                    AnalyticsHelper.logEvent(firebaseAnalytics, "ad_dismissed");
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(final AdError adError) {
                try {
                    // Called when fullscreen content failed to show.
                    // Make sure to set your reference to null so you don't
                    // show it a second time.
                    rewardedAd = null;
                    checkConsentAndStart();
                } finally {
                    // For Firebase Analytics
                    AnalyticsHelper.logEvent(firebaseAnalytics, "ad_failed_to_show");
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // For Firebase Analytics
                AnalyticsHelper.logEvent(firebaseAnalytics, "ad_showed");
            }
        });
        // Present ad now (with reward callback)
        try {
            final MainActivity activity = this;
            // Any exception from show() is caught, and an error toast is shown instead.
            rewardedAd.show(this, item -> activity.onRewardEarned(activity, item));
        } catch (final Exception ignored) {
            showErrorToast();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void doShowReportGame(final ShowReportPgnEvent showReportPgnEvent) {
        try {
            // The zoom is reset before the report game loads, so the report opens at level 1.
            setZoomLevel(1);
            reloadGame(showReportPgnEvent.pgnData);
        } catch (final Exception ignored) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void doUpdateMoveListFromStylizer(final PgnGameBodyRefreshInUiEvent pgnGameBodyRefreshInGui) {
        loadHtml(pgnGameBodyRefreshInGui.getBody());
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleActivityResumed(final ActivityResumedEvent activityResumedEvent) {
        try {
            analysisBinderHost.refresh();
        } catch (final Exception ignored) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleAnalysisFinishedNormally(final BackgroundAnalysisFinishedNormally backgroundAnalysisFinishedEventNormally) {
        try {
            // Hiding the loader may fail, but the close event is still posted after it.
            setLoadingVisible(false);
        } catch (final Exception ignored) {
        }
        AppUtils.postEvent(new NaturalCloseEvent(backgroundAnalysisFinishedEventNormally.getReport()));
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleAnalysisMoveChange(final AnalysisTopMoveEvent analysisTopMoveEvent) {
        try {
            boardView.setAnalysisPosition(analysisTopMoveEvent.getFen(), analysisTopMoveEvent.getMoveUci());
        } catch (final Exception ignored) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBoardChangeEvent(final BoardChangeEvent boardChangeEvent) {
        try {
            boardView.setPositionFromMap(boardChangeEvent.getBoard(), boardChangeEvent.getMoveIndex(), boardChangeEvent.getChanges(), boardChangeEvent.getSquareIndex());
        } catch (final Exception ignored) {
        }
        // Analysis is started even when setting the position threw, so it follows the latest
        // event.
        startAnalysisIfNeeded();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBoardChangeEventSubVariation(final BoardChangeSubVariationMoveEvent boardChangeSubVariationMoveEvent) {
        try {
            boardView.setPositionSelected(boardChangeSubVariationMoveEvent.getBoard(), boardChangeSubVariationMoveEvent.getVariationIndex(), boardChangeSubVariationMoveEvent.getMoveIndex());
        } catch (final Exception ignored) {
        }
        startAnalysisIfNeeded();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleEnginePaneVisibility(final EnginePaneVisibilityEvent enginePaneVisibilityEvent) {
        try {
            setEnginePaneVisible(enginePaneVisibilityEvent.getVisible());
        } catch (final Exception ignored) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleFreeHumanMoveSelectionUpdate(final HumanMakeMoveSelectionUpdateEvent humanMakeMoveSelectionUpdateEvent) {
        try {
            jumpToToken(getWebView(), humanMakeMoveSelectionUpdateEvent.square);
            // Board input stays paused until the move list has jumped to the new token.
            boardView.setPauseForMoveListUpdate(false);
        } catch (final Exception ignored) {
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleHumanFreeMove(final HumanMakeMoveEvent humanMakeMoveEvent) {
        try {
            final MoveListActionRunner moveListActionRunner = new MoveListActionRunner();
            moveListActionRunner.execute(this, currentGame, MoveListAction.MAKE_HUMAN_MOVE);
        } catch (final Exception ignored) {
        }
        try {
            final LinkedHashMap<Integer, EcoOpening> moveMap = enginePane.getMoveMap();

            // Counter mode places the move relative to the move at the cursor. The other mode uses
            // the selection built from the pane's token maps.
            if (BoardBackendModel.MODE_COUNTER == boardView.getBoardBackendModel().mode) {

                final EcoOpening currentMoveNode = boardView.currentMoveCursor(moveMap);
                final MoveNode lastMove = (MoveNode) currentMoveNode.first();
                // Returns when there is neither a last move nor a second element, since there is
                // no place to attach the move.
                if (lastMove == null && currentMoveNode.second() == null) {
                    return;
                }

                // The volatile field is read once, so the checks and the edits below all act on
                // the same game even if the field is swapped.
                final PgnGame localCurrentGame = currentGame;
                if (localCurrentGame == null || localCurrentGame.getCursor() == null || localCurrentGame.getCursor().getBranch() == null || localCurrentGame.getCursor().getBranch().getNodes() == null) {
                    return;
                }

                int userDefinedMoveNumber = computeMoveNumber(localCurrentGame, lastMove, humanMakeMoveEvent.move);

                final String uciMove = MoveCodec.toUci(humanMakeMoveEvent.move);
                final String _sanMove = MoveNotation.formatMovesWithCheck(boardView.getBeforeMakeMoveFen(), new String[]{uciMove});
                final EcoOpening pair = AnnotatedGameUtils.createComment(localCurrentGame, _sanMove, userDefinedMoveNumber, humanMakeMoveEvent.move);

                // Validity check
                if (pair == null) {
                    return;
                }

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
                    // The new nodes go before the first move after the last move's slot. Any
                    // non-move nodes after it stay ahead of the insertion.
                    int insertIndex = AnnotatedGameUtils.indexOfFirstMove(parentRef, (index + 1));

                    final ArrayList<MoveNode> moveBody = parentRef.getNodes();
                    moveBody.add(insertIndex, (MoveNode) pair.first());
                    final MoveNode targetAsMoveNode = (MoveNode) pair.second();
                    applyGameSelection(targetAsMoveNode, localCurrentGame, true);

                } else {
                    final ArrayList<MoveNode> moveBody = localCurrentGame.getCursor().getBranch().getNodes();
                    boolean isMainLine = localCurrentGame.getCursor().isMainLine();

                    if (isMainLine) {
                        // Index of the last node that is not a marker
                        int lastIndex = moveBody.size();
                        for (int i = moveBody.size() - 1; i >= 0; i--) {
                            final MoveNode n = moveBody.get(i);
                            if (n instanceof MarkerNode) {
                                continue;
                            }
                            lastIndex = i;
                            break;
                        }

                        // In all cases we add the new nodes at lastIndex + 1
                        final BranchNode branch = (BranchNode) pair.first();
                        // A zero flag inserts the nodes at indexes 1 to 3 of the created branch,
                        // taken here as the number, separator and move. Otherwise only the move
                        // may be added, depending on the scan below.
                        if (MoveCodec.getEnPassantFlag(humanMakeMoveEvent.move) == 0) {
                            final MoveNode move1 = (MoveNode) branch.getNodes().get(1);
                            final MoveNode move2 = (MoveNode) branch.getNodes().get(2);
                            // The node at index 3 must be a GameMove, or the cast throws.
                            final GameMove _move3 = (GameMove) branch.getNodes().get(3);

                            // Attach the move to the current branch
                            _move3.setParentId(localCurrentGame.getCursor().getBranch().id);
                            moveBody.add((lastIndex + 1), move1);
                            moveBody.add((lastIndex + 2), move2);
                            moveBody.add((lastIndex + 3), _move3);
                        } else {

                            // Walking back: a move found before a branch (or none at all) means
                            // only the move itself is added; a branch found first means all nodes
                            boolean addAll = false;
                            // The scan starts at lastIndex, so a GameMove found there stops it at
                            // once and only the move is added.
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
                            _move3.setParentId(localCurrentGame.getCursor().getBranch().id);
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

                        final BranchNode branch = (BranchNode) pair.first();
                        final MoveNode moveColon = (MoveNode) branch.getNodes().get(1);
                        final MoveNode move1 = (MoveNode) branch.getNodes().get(2);
                        final GameMove _move3 = (GameMove) branch.getNodes().get(3);
                        // Attach the move to the current branch
                        _move3.setParentId(localCurrentGame.getCursor().getBranch().id);

                        int indexGrab = localCurrentGame.getCursor().getInsertIndex();
                        // An empty body always inserts at 0. Otherwise the cursor's insert index
                        // is used, and -1 appends at the end.
                        int firstIndex = (moveBody.size() != 0) ? (indexGrab != -1 ? indexGrab : moveBody.size()) : 0;
                        moveBody.add(firstIndex, moveColon);
                        moveBody.add((firstIndex + 1), move1);
                        moveBody.add((firstIndex + 2), _move3);
                    }

                    final MoveNode targetAsMoveNode = (MoveNode) pair.second();
                    applyGameSelection(targetAsMoveNode, localCurrentGame, false);
                    // The counter is advanced only in this path. The path with a last move leaves
                    // it alone.
                    boardView.setMoveCounter(boardView.getMoveCounter() + 1);
                }

            } else {

                final SparseArray<GameMove> tokenNodes = enginePane.getTokenNodes();
                final SparseArray<EcoOpening> moveNodes = enginePane.getMoveNodes();

                // Get move selection info
                final MoveSelection selection = boardView.buildMoveSelection(tokenNodes, moveNodes, enginePane.getSelectedSquares());

                final PgnGame localCurrentGame = currentGame;
                if (localCurrentGame == null || localCurrentGame.getCursor() == null || localCurrentGame.getCursor().getBranch() == null || localCurrentGame.getCursor().getBranch().getNodes() == null) {
                    return;
                }

                final BranchNode branch = selection.branch;

                final String uciMove = MoveCodec.toUci(humanMakeMoveEvent.move);
                final String _sanMove = MoveNotation.formatMovesWithCheck(boardView.getBeforeMakeMoveFen(), new String[]{uciMove});
                GameMove gameMove2;
                // Inside a variation with no last move, the move starts right after the current
                // index.
                if (selection.insideVariation && (selection.lastMoveIndex < 0)) {

                    final ArrayList<MoveNode> moveBody = branch.getNodes();
                    gameMove2 = AnnotatedGameUtils.createMoveNode(_sanMove, humanMakeMoveEvent.move, branch.id);
                    final int insertionPoint = AnnotatedGameUtils.indexOfFirstMove(branch, (selection.currentIndex + 1));

                    if (MoveCodec.getEnPassantFlag(humanMakeMoveEvent.move) == 0) {
                        // Insert move number node and dots node
                        moveBody.add(insertionPoint, new MoveNumberNode(selection.moveNumber + 1));
                        moveBody.add(insertionPoint + 1, new TextNode("."));
                        moveBody.add(insertionPoint + 2, gameMove2);
                    } else {
                        moveBody.add(insertionPoint, gameMove2);
                    }

                } else if (selection.insideVariation || (selection.lastMoveIndex > selection.currentIndex)) {

                    final EcoOpening pair = AnnotatedGameUtils.createCommentForMove(localCurrentGame, selection, _sanMove, selection.moveNumber, humanMakeMoveEvent.move);

                    gameMove2 = (GameMove) pair.second();

                    final ArrayList<MoveNode> moveBody = branch.getNodes();
                    final int targetIndex = AnnotatedGameUtils.indexOfFirstMove(branch, (selection.lastMoveIndex + 1));
                    moveBody.add(targetIndex, (MoveNode) pair.first());

                } else {

                    gameMove2 = AnnotatedGameUtils.createMoveNode(_sanMove, humanMakeMoveEvent.move, branch.id);
                    final ArrayList<MoveNode> moveBody = branch.getNodes();
                    final int insertionPoint = AnnotatedGameUtils.indexOfFirstMove(branch, (selection.currentIndex + 1));

                    if (MoveCodec.getEnPassantFlag(humanMakeMoveEvent.move) == 0) {
                        // Insert move number node and dots node
                        moveBody.add(insertionPoint, new MoveNumberNode(selection.moveNumber + 1));
                        moveBody.add(insertionPoint + 1, new TextNode("."));
                        moveBody.add(insertionPoint + 2, gameMove2);
                    } else {
                        moveBody.add(insertionPoint, gameMove2);
                    }

                }

                applyGameSelection(gameMove2, localCurrentGame, true);
            }
            // Reached only if no early return happened. The returns above skip starting the
            // analysis.
            startAnalysisIfNeeded();
        } catch (final Exception ignored) {
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMoveSwitchEvent(final MoveSwitchEvent moveSwitchEvent) {
        try {
            jumpToToken(getWebView(), moveSwitchEvent.token);
        } catch (final Exception ignored) {
        }
        try {
            // The board uses moveIndex + 1 here. The jump to the token above is done separately,
            // so its failure does not stop this update.
            boardView.setPositionAtCounter(new Position(moveSwitchEvent.fen), moveSwitchEvent.counter, (moveSwitchEvent.moveIndex + 1), moveSwitchEvent.token);
        } catch (final Exception ignored) {
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleNextGame(final NextGameSelectedEvent nextGameSelectedEvent) {
        startGameLoading(nextGameSelectedEvent.getNextGameIndex());
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handlePrevGame(final PrevGameSelectedEvent prevGameSelectedEvent) {
        startGameLoading(prevGameSelectedEvent.getPrevGameIndex());
    }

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

        // Legal-move highlights are cleared before any position change is posted.
        boardView.clearLegalMoves();

        // Move pane move map is essentially the main line (what's showing)
        final LinkedHashMap<Integer, EcoOpening> moveMap = enginePane.getMoveMap();
        // Tokens missing from the move map belong to sub-variations. Those positions are rebuilt
        // from their branch's starting FEN.
        if (!moveMap.containsKey(token)) {
            // By this point, this is some sub-variation move
            final SparseArray<GameMove> tokenNodes = enginePane.getTokenNodes();

            // Retrieve the token's move node, then its parent branch and the branch's starting FEN
            // Safety to avoid corruption
            if (tokenNodes.get(token) == null) {
                return;
            }

            final int moveNodeId = tokenNodes.get(token).getNodeIndex();
            final SparseArray<EcoOpening> moveNodes = enginePane.getMoveNodes();
            final EcoOpening pair = moveNodes.get(moveNodeId);
            // The second element of the pair is the branch's starting FEN. The first is the branch
            // node.
            final Position localPosition = new Position((String) pair.second());
            int moveIndex = -1;
            // Every move is replayed up to and including the touched node. If the token is never
            // found, the whole branch is played.
            for (final MoveNode n : (ArrayList<MoveNode>) ((BranchNode) pair.first()).getNodes()) {
                if (n instanceof GameMove) {
                    moveIndex = ((GameMove) n).getMoveIndex();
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
            final EcoOpening pageCursorNode = moveMap.get(token);
            final int moveIndex = ((GameMove) pageCursorNode.first()).getMoveIndex();
            final Position localPosition = new Position((String) pageCursorNode.second());
            // The stored FEN is the position before the move, so one makeMove gives the position
            // after it.
            localPosition.makeMove(moveIndex);

            // Position with moveIndex and main move map for pane, with token mapping
            AppUtils.postEvent(new BoardChangeEvent(localPosition, moveIndex, moveMap, token));
        }

        // The long-press menu is posted in addition to the board change, not in place of it.
        if (StringUtils.isLongPress(moveSpanClickEvent.getPressInfo())) {
            AppUtils.postEvent(new LongPressOnMoveEvent(tokenTextString, moveSpanClickEvent.getPressInfo()));
        }
    }

    /**
     * The running tasks are interrupted and a new single thread is created. Callers keep the
     * volatile field, not a cached executor.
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

        final MainActivity activity = this;
        // The pane update is posted because this method may be called off the main thread.
        getMainHandler().post(() -> {
            activity.showEnginePane();
        });
    }

    public void postToMainHandler(final Runnable runnable) {
        try {
            getMainHandler().post(runnable);
        } catch (final Exception ignored) {
        }
    }

    public boolean toggleEngineAnalysis(final boolean expand) {
        // The state is read under the engine lock. The method returns the opposite of it, so true
        // means analysis was started or attempted.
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
                    postEngineVisibility(true);
                    // Stopping hides the analysis state, and the preference is disabled.
                    setPreferenceEnabled(false);
                } else {
                    if (expand) {
                        scheduleLayoutRefresh();
                    }

                    if (boardView != null && boardView.getBoardBackendModel() != null && boardView.getBoardBackendModel().chessBoard != null) {
                        final String fen = boardView.getBoardBackendModel().chessBoard.toFen();
                        final Position position = new Position(fen);
                        final boolean iscore = position.generateMoves(position.getSideToMove());
                        // With no legal moves, the game result is shown in place of starting the
                        // engine.
                        if (position.getMoveCount() == 0) {
                            final SpannableStringBuilder resultText = buildGameResultText(position, iscore);
                            postCommentText(resultText);
                            postEngineVisibility(true);
                            setPreferenceEnabled(true);
                        } else {
                            // The preference stores extra lines, so the default of 2 gives 3
                            // principal variations.
                            final int pv = PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_multi_pv", 2) + 1;
                            postBoardUpdate(pv);

                            try {
                                engine.startAnalysis(fen, pv);
                                postEngineVisibility(false);
                                setPreferenceEnabled(true);
                            } catch (final IOException ignored) {
                                postEngineVisibility(true);
                                setPreferenceEnabled(false);
                            }

                        }
                    }
                }
            } catch (final Exception ignored) {
            }
            // The unlock runs only after the inner catch, so an exception from lock() skips it and
            // returns false. Inner exceptions still reach the unlock.
            engine.lock.unlock();
        } catch (final Exception ignored) {
            return false;
        }

        return !isSearching;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void longPressMove(final LongPressOnMoveEvent longPressOnMoveEvent) {
        MoveListDialogs.showLongPressMenu(this, longPressOnMoveEvent, boardView, currentGame, enginePane);
    }
}

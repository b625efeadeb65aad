package com.brarato.musca.chess.analyzeyourchess;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AppCompatActivity;
import com.brarato.musca.chess.backgroundanalysis.events.CreateReportPgnEvent;
import com.brarato.musca.chess.backgroundanalysis.events.ProgressDialogStartingBackgroundAnalysisEvent;
import com.brarato.musca.chess.backgroundanalysis.events.ProgressDialogStoppingBackgroundAnalysisEvent;
import com.brarato.musca.chess.backgroundanalysis.events.ReportShowEvent;
import com.brarato.musca.chess.backgroundanalysis.model.report.BackgroundAnalysisFullReport;
import com.brarato.musca.chess.boardcomponent.events.ShowMoveSelectionAfterCommentsColorChangeEvent;
import com.brarato.musca.chess.boardcomponent.model.BoardBackendModel;
import com.brarato.musca.chess.gamenavigation.events.GameLoadingStartedEvent;
import com.brarato.musca.chess.gamenavigation.events.GameWebViewLoadingStoppedEvent;
import com.brarato.musca.chess.life.ConsumeFeatureResultEvent;
import com.brarato.musca.chess.savegame.events.SaveGameStartProgressEvent;
import com.brarato.musca.chess.savegame.events.SaveGameStopProgressEvent;
import com.brarato.musca.chess.undoedit.EditActionState;
import com.brarato.musca.chess.undoedit.events.StartProgressEditWithUndoHandlingEvent;
import com.brarato.musca.chess.undoedit.events.StopProgressEditWithUndoHandlingEvent;
import com.brarato.musca.chess.undoedit.events.UndoLastEditEvent;
import com.brarato.musca.chess.webviewmovelist.events.WebViewMoveTouchEvent;

import org.greenrobot.eventbus.Subscribe;

import app.chess.view.BoardView;
import feature.FeatureType;
import actions.MoveListActionRunner;
import app.pgn.PgnParser;
import pgn.PgnGame;
import movetree.MoveNode;
import permission.PermissionChecker;
import report.AnalysisReportBuilder;
import app.util.AppUtils;
import analysis.annotation.AnnotatedGameUtils;
import app.resources2.ArrayIds;
import app.resources2.StyleIds;
import webview.SelectedTokenState;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity
		implements ViewTreeObserver.OnPreDrawListener {

	/**
	 * Dialog fields are volatile because they are read and written by event handlers that are not
	 * all on the main thread.
	 */
	private volatile Dialog editWithUndoDialog;
	private volatile Dialog editTagsDialog;
	private volatile Dialog backgroundAnalysisDialog;
	private volatile Dialog confirmDialog;

	// set once a report dialog has been shown, so it is shown only once
	private volatile boolean pendingReconnect = false;


	private BoardView boardView;

	private AtomicBoolean adLoading = new AtomicBoolean(false);

	/**
	 * Set by the background undo handler once the board position has been reset.
	 */
	private volatile boolean boardChanged;

	private FirebaseRemoteConfig remoteConfig;


	@Subscribe(threadMode = ThreadMode.MAIN)
	public void showMoveSelectionAfterCommentColorChange(ShowMoveSelectionAfterCommentsColorChangeEvent event) {
		updateSelectedMove();
	}

	private volatile SelectedTokenState engineController;

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void showReport(ReportShowEvent event) {
		// Only the first report event opens a dialog; later ones are ignored.
		if (!pendingReconnect) {
			pendingReconnect = true;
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

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void showWatchVideoDialog(ConsumeFeatureResultEvent event) {
		try {
			confirmDialog = PermissionChecker.createWatchVideoDialog(this, event);
			confirmDialog.show();
		} catch (Exception ignored) {
		}
	}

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
			// true shows the edit message, false the undo message.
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
			// Integer.MIN_VALUE means there is no game number, so the message without a number is
			// used.
			String message = loadingIndex != Integer.MIN_VALUE ? getString(StyleIds.loading_game_number, loadingIndex) : getString(StyleIds.loading_game);
			editTagsDialog = AppUtils.createMessageDialog(this, ArrayIds.dialog_theme, message, true);
			editTagsDialog.show();
		} catch (Exception ignored) {
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void startSaveGameDialog(SaveGameStartProgressEvent event) {
		try {
			// Shares this field with stopSaveGameDialog, which dismisses whatever dialog it holds.
			dialog = AppUtils.createMessageDialog(this, 
					ArrayIds.dialog_theme, getString(StyleIds.saving_game), true);
			dialog.show();
		} catch (Exception ignored) {
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void stopBackgroundAnalysisProgressDialog(ProgressDialogStoppingBackgroundAnalysisEvent event) {
		try {
			// Null when no analysis dialog is open; a repeated stop event then does nothing.
			if (backgroundAnalysisDialog != null) {
				backgroundAnalysisDialog.dismiss();
				backgroundAnalysisDialog = null;
			}
		} catch (Exception ignored) {
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void stopDialogForEditWithUndo(StopProgressEditWithUndoHandlingEvent event) {
		try {
			if (editWithUndoDialog != null) {
				editWithUndoDialog.dismiss();
			}
		} catch (Exception ignored) {
		} finally {
			// Cleared in finally so a failed dismiss does not leave a stale dialog for the next
			// stop event.
			editWithUndoDialog = null;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void stopDialogForLoadingGame(GameWebViewLoadingStoppedEvent event) {
		try {
			if (editTagsDialog != null) {
				editTagsDialog.dismiss();
			}
		} catch (Exception ignored) {
		} finally {
			// Cleared in finally so a failed dismiss does not leave a stale dialog for the next
			// stop event.
			editTagsDialog = null;
		}
	}

	private volatile PgnGame currentGame;

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void stopSaveGameDialog(SaveGameStopProgressEvent event) {
		try {
			if (dialog != null) {
				dialog.dismiss();
			}
		} catch (Exception ignored) {
		} finally {
			// Cleared in finally so a failed dismiss does not leave a stale dialog for the next
			// stop event.
			dialog = null;
		}
	}

	private volatile Dialog dialog;

	public void loadGameFromUrl(String url) {
		try {
			// The URL is stored as the token id and saved; any failure is ignored.
			engineController.tokenId = url;
			engineController.save(this);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Runs on a background thread, so board and game fields touched here are volatile and UI work
	 * such as the snackbar is posted to the main handler.
	 */
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void undoLastEdit(UndoLastEditEvent event) {
		// If the feature is not available, return before the progress event, so no progress dialog
		// is opened that nothing would close.
		if (!PermissionChecker.isFeatureAvailable(this, remoteConfig, FeatureType.UNDO_EDIT_FEATURE)) {
			return;
		}
		// The finally block always sends the stop event, also on the early return when there is no
		// undo state and on any exception, so the progress dialog cannot stay open.
		try {
			// false selects the undo message in startDialogForEditWithUndo rather than the edit
			// message.
			AppUtils.postEvent(new StartProgressEditWithUndoHandlingEvent(false));
			// Read the position before the game is replaced, so the same move can be found again
			// in the restored game.
			int currentIndex;
			// In selected mode the position is a move id, otherwise a move count; the lookup
			// further down matches this choice.
			if (boardView.getMode() == BoardBackendModel.MODE_SELECTED) {
				currentIndex = boardView.getSelectedId();
			} else {
				currentIndex = boardView.getMoveCounter();
			}
			EditActionState editState = new MoveListActionRunner().prepareUndoState(this);
			// With no saved state there is nothing to undo; the user only gets an info snackbar.
			if (editState == null) {
				getMainHandler().post(this::showInfoSnackbar);
				return;
			}
			String gameString = editState.getBeforeOperationGame();
			try {
				setZoomLevel(1);
			} catch (Exception ignored) {
			}
			PgnGame pgnGame = AnnotatedGameUtils.parseGame(gameString);
			if (pgnGame != null) {
				// -1 marks that no matching move was found in the restored game.
				int mode = 0;
				int currentMoveCounter = -1;
				try {
					if (boardView.getMode() == BoardBackendModel.MODE_SELECTED) {
						MoveNode move = PgnParser.findMoveById(pgnGame, currentIndex);
						if (move != null) {
							currentMoveCounter = move.index;
							mode = BoardBackendModel.MODE_SELECTED;
						}
					} else {
						MoveNode moveNode = PgnParser.findNthMove(pgnGame, currentIndex);
						if (moveNode != null) {
							currentMoveCounter = moveNode.index;
							mode = BoardBackendModel.MODE_COUNTER;
						}
					}
					// If the earlier move is not in the restored game, fall back to the first
					// main-line move in counter mode.
					if (currentMoveCounter == -1) {
						currentMoveCounter = pgnGame.getTree().getMoves().get(0).id;
						mode = BoardBackendModel.MODE_COUNTER;
					}
					boardView.setSelectedId(currentMoveCounter);
					boardView.setMode(mode);
					boardChanged = true;
				} catch (Exception ignored) {
				}
				postHeaderUpdate(pgnGame.getGame());
				updateMoveList(pgnGame);
				// Only highlight a move in the move list when one was resolved.
				if (currentMoveCounter != -1) {
					AppUtils.postEvent(new WebViewMoveTouchEvent(String.valueOf(currentMoveCounter)));
				}
				// Keep the in-memory game and the saved copy in step with what is shown.
				currentGame = pgnGame;
				AppUtils.saveGame(this, pgnGame);
			}
		} catch (Exception ignored) {
		} finally {
			AppUtils.postEvent(new StopProgressEditWithUndoHandlingEvent());
		}
	}

}

/*
 * Turns pasted text into a game and hands it to the report screen. The input is first classified
 * as a FEN position or as PGN text. A FEN requires premium, is validated by FenParser, and is
 * wrapped in headers with no moves. PGN text is split into header and move lines by
 * PgnClipboard.parsePgn and then built into a game. On success the undo history is cleared and
 * ShowReportPgnEvent is posted; on failure a loading-stopped event is posted to match the started
 * one, and a snackbar is shown.
 */
package app.pgn2;

import analysis.annotation.AnnotatedGameUtils;
import app.pgn.PgnHeaders;
import app.resources2.R;
import app.util.AppUtils;
import common.Pair;
import text.StringUtils;
import chess.FenParser;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brarato.musca.chess.analyzeyourchess.MainActivity;
import com.brarato.musca.chess.backgroundanalysis.events.ShowReportPgnEvent;
import com.brarato.musca.chess.gamenavigation.events.GameLoadingStartedEvent;
import com.brarato.musca.chess.gamenavigation.events.GameWebViewLoadingStoppedEvent;
import pgn.PgnGame;
import parsing.ParseLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class GameAnalysisLauncher {

  /**
   * Counts as a FEN when exactly seven slashes, separating the eight board ranks, appear before
   * the first space within the first 71 characters. The starting position passes; PGN text such as
   * "1. e4 e5" has no slashes, and a board with the wrong number of ranks fails.
   */
  private static boolean isValidFen(String fen) {
    int slashCount = 0;
    for(int i = 0; i < Math.min(fen.length(), 71); i++) {
      char character = fen.charAt(i);
      if (character == '/') {
        slashCount++;
      } else if (character == ' ') {
        break;
      }
    }
    return slashCount == 7;
  }

  /**
   * Always passes userHasPremium as false, so a FEN pasted through this entry point gets the
   * upgrade prompt instead of analysis.
   */
  public static void analyzePgn(FirebaseAnalytics firebaseAnalytics, String inputText, MainActivity mainActivity) {
    if (inputText.length() == 0) {
      AppUtils.showSnackbarById(mainActivity, Snackbar.LENGTH_LONG, mainActivity.getResources().getString(R.string.note_could_not_find_pgn_to_analyze), android.R.id.content);
    } else {
      analyzeInput(false, firebaseAnalytics, mainActivity, inputText, true);
    }
  }

  private static void notifyLoadingStarted(boolean show) {
    if (show) {
      AppUtils.postEvent(new GameLoadingStartedEvent(Integer.MIN_VALUE));
    }
  }

  public static void analyzeInput(boolean userHasPremium, FirebaseAnalytics firebaseAnalytics, MainActivity mainActivity, String inputText, boolean showLoadedIndicator) {
    // Input of up to 50,000 characters passes, since 50,000*2 = 100,000 is not above the limit.
    // Input of 50,001 characters is rejected before the loading indicator starts, so this path
    // needs no stop event.
    if (inputText.length() * 2 > 100_000) {
      AppUtils.showSnackbarById(mainActivity, Snackbar.LENGTH_LONG, mainActivity.getResources().getString(R.string.note_text_is_big_to_analyze), android.R.id.content);
    } else {
      notifyLoadingStarted(showLoadedIndicator);

      String trimmedInput = inputText.trim();
      List<String> headers;
      List<String> moves;
      if (isValidFen(trimmedInput)) {
        if (!userHasPremium) {
          notifyLoadingStopped(showLoadedIndicator);
          AppUtils.showGoProSnackbar(firebaseAnalytics, mainActivity, Snackbar.LENGTH_LONG, mainActivity.getResources().getString(R.string.note_view_multipv_lines), android.R.id.content);
          return;
        }
        try {
          new FenParser(trimmedInput).parse();
        }catch (Exception e) {
          notifyLoadingStopped(showLoadedIndicator);
          AppUtils.showSnackbarById(mainActivity, Snackbar.LENGTH_LONG, StringUtils.isNotEmpty(e.getMessage()) ?
                  mainActivity.getResources().getString(R.string.note_invalid_fen_position_with_note, e.getMessage()) :
                  mainActivity.getResources().getString(R.string.note_invalid_fen_position),
                  android.R.id.content
          );
          return;
        }
        // An exact match on the standard starting FEN reuses the default headers. Any other
        // position gets a FEN tag added, so the game starts from that position.
        if (StringUtils.areEqual("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", trimmedInput)) {
          headers = PgnHeaders.defaultHeaders();
        } else {
          headers = PgnHeaders.templateHeaders();
          headers.add("[FEN " + "\"" + trimmedInput + "\"" + "]");
        }
        // The game is built with an empty move list, so it holds only the position.
        PgnGame game = AnnotatedGameUtils.createGame(headers, new ArrayList<>(), ParseLevel.ALL_LEVELS, -1, -1);
        AppUtils.clearUndoHistory(mainActivity);
        AppUtils.postEvent(new ShowReportPgnEvent(game));
      } else {
        // The first element of the pair holds the header lines and the second holds the move
        // lines.
        Pair ecoOpening = PgnClipboard.parsePgn(trimmedInput);
        moves = (List<String>) ecoOpening.getSecond();
        if (moves.isEmpty()) {
          notifyLoadingStopped(showLoadedIndicator);
          AppUtils.showSnackbarById(mainActivity, Snackbar.LENGTH_LONG, mainActivity.getResources().getString(R.string.note_pgn_has_no_moves), android.R.id.content);
          return;
        }
        headers = new ArrayList<>();
        // The default headers come first, and the pasted headers are appended after them.
        headers.addAll(PgnHeaders.defaultHeaders());
        headers.addAll((Collection<String>) ecoOpening.getFirst());

        PgnGame game;
        String error;
        try {
          game = AnnotatedGameUtils.createGame(headers, moves, ParseLevel.ALL_LEVELS, -1, -1);
          error = "";
        } catch (Exception ex) {
          // A null exception message becomes empty, which selects the snackbar text without a
          // detail note.
          error = StringUtils.nullToEmpty(ex.getMessage());
          game = null;
        }
        if (game == null) {
          notifyLoadingStopped(showLoadedIndicator);
          AppUtils.showSnackbarById(mainActivity, Snackbar.LENGTH_LONG, StringUtils.isNotEmpty(error) ?
                  mainActivity.getResources().getString(R.string.note_invalid_pgn_text_with_note, error) :
                  mainActivity.getResources().getString(R.string.note_invalid_pgn_text),
                  android.R.id.content
          );
        } else {
          AppUtils.clearUndoHistory(mainActivity);
          AppUtils.postEvent(new ShowReportPgnEvent(game));
        }
      }
    }
  }

  private static void notifyLoadingStopped(boolean showLoadedIndicator) {
    if (showLoadedIndicator) {
      AppUtils.postEvent(new GameWebViewLoadingStoppedEvent());
    }
  }

}

/*
 * Robolectric tests that open a small PGN game through an ACTION_VIEW intent and then edit it the
 * way the user would. The board is driven through its backend model, the move list through the
 * JavaScript bridge of its WebView, and menus and dialogs through their views. Each check turns
 * the activity's private current game back into PGN move text and compares it with a whole
 * expected string. Every test calls open() first, because open() sets the activity and controller
 * fields that the helpers read and that close() tears down after each test.
 */
package com.brarato.musca.chess.analyzeyourchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import analysis.annotation.AnnotatedGameUtils;
import app.chess.view.BoardView;
import app.resources2.Ids;
import app.resources2.StringIds;
import app.resources2.Strings;
import chess.Bitboard;
import launch.StartApp;
import pgn.PgnGame;
import webview.MoveListBridge;

/** The edits of a shown game, each made as the user makes it: on the board, in the move list, from the menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditingTest {
    private static final String GAME = "[Event \"t\"]\n[Site \"Here\"]\n[White \"A\"]\n[Black \"B\"]\n[Result \"*\"]\n\n"
            + "1. e4 e5 (1... c5 2. Nf3) 2. Nc3 *\n";
    /**
     * Set by open() and read by every helper, so a helper used before open() fails on null.
     */
    private MainActivity activity;
    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        // Runs after each test, once open() has set the controller; destroying the activity keeps
        // it from living on into the next test.
        controller.pause().stop().destroy();
    }

    private void open() throws Exception {
        // The game file goes in the app's own files folder, so the file URI in the intent points
        // to a file the activity can read.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game.pgn");
        Files.write(file.toPath(), GAME.getBytes(StandardCharsets.UTF_8));
        // Frames are paused before the activity is built, so no frame runs on its own; the tests
        // wait through StartApp.run instead.
        ShadowChoreographer.setPaused(true);
        // setup() takes the activity through create, start and resume with the VIEW intent that
        // carries the file URI.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        activity = controller.get();
        StartApp.run(2000);
    }

    private PgnGame game() throws Exception {
        // Reads the private field by reflection, so renaming currentGame in MainActivity makes
        // every test fail with NoSuchFieldException.
        Field f = MainActivity.class.getDeclaredField("currentGame");
        f.setAccessible(true);
        return (PgnGame) f.get(activity);
    }

    /** The move text of the shown game. */
    private String moves() throws Exception {
        // Cuts after the last ']' (the end of the last tag pair), then trims and collapses every
        // run of whitespace into one space. For GAME this turns the text after [Result "*"] into
        // "1. e4 e5 (1... c5 2. Nf3) 2. Nc3 *".
        String text = AnnotatedGameUtils.toPgnText(game());
        return text.substring(text.lastIndexOf(']') + 1).trim().replaceAll("\\s+", " ");
    }

    private String page() {
        // Only the HTML of the last loadDataWithBaseURL call is seen, so tokens always come from
        // the move list as it was last drawn.
        return shadowOf((WebView) activity.findViewById(StringIds.moveListWebView)).getLastLoadDataWithBaseURL().data;
    }

    /** The token id the move list gives the n-th move of the page. */
    private String token(String san, int nth) {
        // Captures the digits of a data-z attribute whose element opens a span of any class
        // holding exactly the SAN, followed by '<'. Pattern.quote keeps characters such as '+' or
        // '=' literal.
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("data-z=\"(\\d+)\"[^>]*><span class=\"[^\"]*\">" + java.util.regex.Pattern.quote(san) + "<").matcher(page());
        // Calls find nth + 1 times, so nth 0 is the first occurrence; a missing match fails with
        // the whole page in the message.
        for (int i = 0; i <= nth; i++) {
            assertTrue(san + " in " + page(), m.find());
        }
        return m.group(1);
    }

    private MoveListBridge bridge() {
        // Gets the object the page reaches as "AndroidMoveList" and calls it directly, as the
        // page's script would.
        return (MoveListBridge) shadowOf((WebView) activity.findViewById(StringIds.moveListWebView))
                .getJavascriptInterface("AndroidMoveList");
    }

    private void select(String san) throws Exception {
        // Always takes the first occurrence of the SAN on the page.
        bridge().jumpToSpecificMove(token(san, 0));
        StartApp.run(1000);
    }

    /** Plays from-to on the board as a tap on each square does. */
    private void play(String from, String to) throws Exception {
        BoardView board = activity.findViewById(StringIds.boardView);
        // Puts the from and to squares straight into moveSquares and then calls makeMove, so the
        // tap handling itself is skipped. Square names become indexes through
        // Bitboard.squareIndex.
        board.getBoardBackendModel().moveSquares[0] = Bitboard.squareIndex(from);
        board.getBoardBackendModel().moveSquares[1] = Bitboard.squareIndex(to);
        board.makeMove();
        StartApp.run(2000);
    }

    /** Long-presses the move in the move list and picks the action of the menu. */
    private void action(String san, int option) throws Exception {
        // A long press on the move's token with the second argument "long"; it then waits for the
        // action menu to open.
        bridge().longPressTokenId(token(san, 0), "long");
        StartApp.run(1000);
        AlertDialog menu = dialog(StringIds.moveActionRadioGroup);
        ((RadioGroup) menu.findViewById(StringIds.moveActionRadioGroup)).check(option);
        ok(menu);
    }

    /** The open dialog that shows the given view. */
    private AlertDialog dialog(int viewId) {
        // Walks from the newest dialog to the oldest and skips any that are no longer showing.
        // When menus stack, for example the move's action menu under the comment editor, the top
        // dialog that holds the view wins.
        java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(viewId) != null) {
                return (AlertDialog) shown.get(i);
            }
        }
        // The message shows only the numeric view id.
        throw new AssertionError("no dialog with " + viewId);
    }

    private void ok(AlertDialog dialog) throws Exception {
        // Taps the positive button and then waits, so the edit has landed before the caller checks
        // the game.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.run(1500);
    }

    /**
     * The action menu's edit-comment choice opens a text dialog; setting its text to "" removes
     * the comment, as the third step of the credit test shows.
     */
    private void comment(String san, String text) throws Exception {
        action(san, StringIds.editCommentOption);
        AlertDialog dialog = dialog(StringIds.commentEditText);
        EditText edit = dialog.findViewById(StringIds.commentEditText);
        edit.setText(text);
        ok(dialog);
    }

    private void assess(String san, int option) throws Exception {
        action(san, StringIds.editAssessmentOption);
        AlertDialog dialog = dialog(StringIds.assessmentRadioGroup);
        ((RadioGroup) dialog.findViewById(StringIds.assessmentRadioGroup)).check(option);
        ok(dialog);
    }

    /**
     * Reads "credits" from the "game_context_storage" preferences; -1 means the key is missing,
     * which keeps it apart from a stored zero.
     */
    private int credits() {
        return activity.getSharedPreferences("game_context_storage", Context.MODE_PRIVATE).getInt("credits", -1);
    }

    private AlertDialog confirmation() {
        // Takes the newest AlertDialog and requires it to be showing, so a dialog left over from
        // an earlier step fails here.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void boardMoveExtendsTheMainLineAtItsEndElseStartsAVariation() throws Exception {
        open();
        // Nc3 ends the main line, so f6 is appended to it; e4 is followed by e5, so d5 becomes a
        // new variation. The new variation is placed after the existing c5 one and starts with the
        // marker comment {ayc_human_variation}.
        select("Nc3");
        play("g8", "f6");
        assertEquals("1. e4 e5 (1... c5 2. Nf3) 2. Nc3 Nf6 *", moves());
        select("e4");
        play("d7", "d5");
        assertEquals("1. e4 e5 (1... c5 2. Nf3) ({ayc_human_variation} 1... d5) 2. Nc3 Nf6 *", moves());
    }

    @Test
    public void firstBoardMoveOfANewGameStartsItsMainLine() throws Exception {
        open();
        // After a new game from the menu, the expected text "1. e4 e5" has no result token.
        activity.onOptionsItemSelected(new RoboMenuItem(Ids.menu_new_game));
        StartApp.run(2000);
        play("e2", "e4");
        play("e7", "e5");
        assertEquals("1. e4 e5", moves());
    }

    @Test
    public void boardMoveAfterAVariationMoveGoesIntoThatVariation() throws Exception {
        open();
        // Nf3 ends the variation, so d6 extends the variation and the main line stays as it was.
        select("Nf3");
        play("d7", "d6");
        assertEquals("1. e4 e5 (1... c5 2. Nf3 d6) 2. Nc3 *", moves());
    }

    @Test
    public void longPressOnAVariationMoveOffersItsActions() throws Exception {
        open();
        bridge().longPressTokenId(token("c5", 0), "long");
        StartApp.run(1000);
        RadioGroup actions = dialog(StringIds.moveActionRadioGroup).findViewById(StringIds.moveActionRadioGroup);
        // The test expects exactly five actions for a move inside a variation.
        assertEquals(5, actions.getChildCount());
    }

    @Test
    public void commentIsAddedChangedAndRemovedEachForACredit() throws Exception {
        open();
        // Add, change and remove each cost one credit, going by the test's name. The expected 7
        // after these three edits therefore means a fresh start holds 10.
        comment("e5", "good");
        assertEquals("1. e4 e5 {good} (1... c5 2. Nf3) 2. Nc3 *", moves());
        comment("e5", "better");
        assertEquals("1. e4 e5 {better} (1... c5 2. Nf3) 2. Nc3 *", moves());
        comment("e5", "");
        assertEquals("1. e4 e5 (1... c5 2. Nf3) 2. Nc3 *", moves());
        assertEquals(7, credits());
        // the toolbar's title is the new count, its subtitle no count at all
        assertEquals(activity.getString(Strings.title_game_number, 7), activity.getActionBar().getTitle().toString());
        assertEquals(activity.getString(StringIds.default_title), activity.getActionBar().getSubtitle().toString());
    }

    @Test
    public void assessmentIsSetAndRemoved() throws Exception {
        open();
        // assessmentOption2 is written as the NAG $2 right after the move, and noAssessmentOption
        // removes it.
        assess("e5", StringIds.assessmentOption2);
        assertEquals("1. e4 e5 $2 (1... c5 2. Nf3) 2. Nc3 *", moves());
        assess("e5", StringIds.noAssessmentOption);
        assertEquals("1. e4 e5 (1... c5 2. Nf3) 2. Nc3 *", moves());
    }

    @Test
    public void variationRemainingMovesAndCommentaryAreDeletedOnceConfirmed() throws Exception {
        open();
        // The comment on e4 is set first, so the later steps show that deleting a variation or the
        // remaining moves keeps it, and only the commentary deletion removes it.
        comment("e4", "x");
        action("c5", StringIds.deleteVariationOption);
        AlertDialog confirm = confirmation();
        // The confirmation is open but not yet accepted, so the game is still unchanged.
        assertEquals("1. e4 {x} e5 (1... c5 2. Nf3) 2. Nc3 *", moves());
        ok(confirm);
        assertEquals("1. e4 {x} e5 2. Nc3 *", moves());
        // Deleting the moves after e5 also drops 2. Nc3, leaving the result token.
        action("e5", StringIds.deleteRemainingMovesOption);
        ok(confirmation());
        assertEquals("1. e4 {x} e5 *", moves());
        action("e4", StringIds.deleteAllCommentaryOption);
        ok(confirmation());
        assertEquals("1. e4 e5 *", moves());
    }

    @Test
    public void undoBringsBackTheGameAndTheSelectedMove() throws Exception {
        open();
        comment("e5", "good");
        select("Nc3");
        // Undo is expected to revert only the comment. The selected id is compared with the Nc3
        // token of the page drawn after the undo.
        activity.onOptionsItemSelected(new RoboMenuItem(Ids.menu_undo_last_edit));
        StartApp.run(2000);
        assertEquals("1. e4 e5 (1... c5 2. Nf3) 2. Nc3 *", moves());
        assertEquals(token("Nc3", 0), String.valueOf(((BoardView) activity.findViewById(StringIds.boardView)).getSelectedId()));
    }

    @Test
    public void tagPairsEditorSavesWhiteBlackAndResultAndKeepsTheOthersLocked() throws Exception {
        open();
        activity.onOptionsItemSelected(new RoboMenuItem(Ids.menu_tag_pairs));
        StartApp.run(1000);
        AlertDialog tags = dialog(StringIds.tagPairsList);
        ListView list = tags.findViewById(StringIds.tagPairsList);
        // In this list, rows 3 and 4 open a text editor for White and Black, and row 2 opens the
        // result radio group.
        for (int row = 3; row <= 4; row++) {
            list.performItemClick(null, row, row);
            AlertDialog name = dialog(StringIds.tagValueEdit);
            ((EditText) name.findViewById(StringIds.tagValueEdit)).setText(row == 3 ? "Carlsen" : "Anand");
            ok(name);
        }
        list.performItemClick(null, 2, 2);
        AlertDialog result = dialog(StringIds.resultGroup);
        ((RadioGroup) result.findViewById(StringIds.resultGroup)).check(StringIds.drawRadio);
        ok(result);
        // Row 0 is locked: tapping it shows a confirmation whose message names Site, and no editor
        // opens.
        list.performItemClick(null, 0, 0);
        assertTrue(shadowOf(confirmation()).getMessage().toString().contains("Site"));
        // The tag edits are saved only when the tag-pairs dialog itself is accepted; the result
        // set to a draw also replaces the final move-text token.
        ok(tags);
        game.Game game = game().getGame();
        assertEquals("Carlsen|Anand|1/2-1/2|Here", game.getWhite() + "|" + game.getBlack() + "|" + game.getResult() + "|" + game.getSite());
        assertTrue(moves().endsWith("2. Nc3 1/2-1/2"));
    }

    @Test
    public void gatedEditWithoutCreditsIsRefusedAndOffersTheVideo() throws Exception {
        open();
        // commit() writes synchronously, so the zero is stored before the long press.
        activity.getSharedPreferences("game_context_storage", Context.MODE_PRIVATE).edit().putInt("credits", 0).commit();
        // With no credits, choosing edit comment shows the watch-video offer instead of the
        // editor. The next checks show that no comment editor was ever shown and that the game is
        // unchanged.
        action("e5", StringIds.editCommentOption);
        assertEquals(activity.getString(app.resources2.Strings.watch_video_title),
                shadowOf(confirmation()).getTitle().toString());
        assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(StringIds.commentEditText) != null).count());
        assertEquals("1. e4 e5 (1... c5 2. Nf3) 2. Nc3 *", moves());
    }
}

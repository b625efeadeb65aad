/*
 * Drives MainActivity's save and export menu items under Robolectric with native graphics. Before
 * each test the sample games file is copied into app storage and its first game's text is kept for
 * comparison. The main screen is then opened on the file through a view intent. saveTo plays the
 * document picker by answering the create-document request with a chosen Uri, and the dialog and
 * snackbar helpers read what the save left on screen. Export needs no picker and is checked
 * through the share intent wrapped in a chooser.
 */
package com.brarato.musca.chess.analyzeyourchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import analysis.annotation.AnnotatedGameUtils;
import app.chess.view.BoardView;
import app.resources2.Ids;
import app.resources2.IntegerIds;
import app.resources2.StringIds;
import app.resources2.StyleIds;
import helpers.GameExporter;
import io.IoUtils;
import launch.StartApp;

/** Saving and exporting the shown game through the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivitySaveTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    /**
     * The raw PGN text of the sample's first game, sliced out of the file at setup.
     */
    private String firstGame;

    @Before
    public void openTheSampleFile() throws Exception {
        // With the choreographer paused, frame callbacks wait instead of running on their own, so
        // the tests decide when pending work proceeds.
        ShadowChoreographer.setPaused(true);
        File file = new File(context.getFilesDir(), "games.pgn");
        IoUtils.copyToFile(context.getResources().openRawResource(IntegerIds.sampleGames), file);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Searching from index 1 skips the first game's own [Event tag at the start of the text,
        // so the slice ends where the second game's headers begin.
        firstGame = text.substring(0, text.indexOf("[Event", 1));
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
                .setup().get();
        StartApp.run(2000);
    }

    /** Picks the given document in the picker the save menu opened, and lets the save run. */
    private void saveTo(Uri document) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(Ids.menu_save_game));
        StartApp.run(300);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("game.pgn", picker.getStringExtra(Intent.EXTRA_TITLE));
        // Robolectric starts no real picker, so the test hands the result back itself, as if the
        // user had chosen this document.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        StartApp.run(1000);
    }

    private String snackbar() {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The saving progress was shown and is closed. */
    private void assertProgressShownAndClosed() {
        // Takes the most recent dialog, so this must run right after a save, before anything else
        // opens a dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(texts(progress.getWindow().getDecorView()).contains(activity.getString(StyleIds.saving_game)));
        assertFalse(progress.isShowing());
    }

    /**
     * Gathers the text of every TextView under the view, depth first and one per line, so a
     * dialog's message is found wherever its layout puts it.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    @Test
    public void saveGameWritesTheGameAsPgnToThePickedDocument() throws Exception {
        File document = new File(context.getFilesDir(), "picked.pgn");
        assertTrue(document.createNewFile()); // the picker creates the document it hands back
        saveTo(Uri.fromFile(document));

        // the save gate took the feature's cost (3 of the 10 start credits) before the picker opened
        assertEquals(7, context.getSharedPreferences("game_context_storage", Context.MODE_PRIVATE).getInt("credits", -1));
        String written = new String(Files.readAllBytes(document.toPath()), StandardCharsets.UTF_8);
        // Both sides are parsed and formatted again, so only the game's content counts, not the
        // line breaks or spacing of the written file.
        assertEquals(AnnotatedGameUtils.toPgnTextFormatted(AnnotatedGameUtils.parseGame(firstGame)),
                AnnotatedGameUtils.toPgnTextFormatted(AnnotatedGameUtils.parseGame(written)));
        assertProgressShownAndClosed();
        assertEquals(activity.getString(StyleIds.game_saved), snackbar());
    }

    @Test
    public void aDocumentThatCantBeWrittenGivesAnErrorMessage() throws Exception {
        // The parent folder does not exist, so the write cannot succeed and the plain not-saved
        // message is expected.
        saveTo(Uri.fromFile(new File(context.getFilesDir(), "no-such-folder/picked.pgn")));
        assertProgressShownAndClosed();
        assertEquals(activity.getString(StyleIds.game_not_saved), snackbar());

        // a folder passes as writable, but opening it for writing fails
        saveTo(Uri.fromFile(context.getFilesDir()));
        assertProgressShownAndClosed();
        // This failure's message carries the error text itself: it starts with "Error: " and names
        // the folder's path.
        assertTrue(snackbar(), snackbar().startsWith("Error: ") && snackbar().contains(context.getFilesDir().getPath()));
    }

    @Test
    public void exportSharesThePgnTheFenAndTheBoardPictureThroughTheFileProvider() throws Exception {
        // Export goes straight to a chooser, with no document picker and no dialog to answer
        // first.
        activity.onOptionsItemSelected(new RoboMenuItem(Ids.menu_export));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        BoardView board = activity.findViewById(StringIds.boardView);
        // The shared text is the formatted first game, a newline, then the board's FEN.
        assertEquals(AnnotatedGameUtils.toPgnTextFormatted(AnnotatedGameUtils.parseGame(firstGame)) + "\n" + board.getFen(),
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/jpeg", share.getType());
        // Without the read grant, the receiving app could not open the picture's content Uri.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://" + GameExporter.AUTHORITY, picture.getScheme() + "://" + picture.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(picture)) {
            BitmapFactory.Options size = new BitmapFactory.Options();
            // Only the bounds are decoded, which is enough to check that the picture has the board
            // view's exact size.
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, size);
            assertEquals(board.getWidth(), size.outWidth);
            assertEquals(board.getHeight(), size.outHeight);
        }
    }
}

/*
 * Opens the main screen on the sample games file and follows two menu paths through the intents
 * Robolectric records. Robolectric starts no activity on its own, so each test builds the next
 * screen from the intent the previous one started. One path goes to the game explorer and then to
 * the main screen for the tapped game. The other goes to the settings, changes several
 * preferences, and brings the main screen back through the foreground lifecycle before checking
 * the board, the window, the move list and the status line.
 */
package com.brarato.musca.chess.analyzeyourchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.util.TypedValue;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarato.musca.chess.componentutils.BoardSelectionDialogPreference;
import com.brarato.musca.chess.componentutils.PieceSelectionDialogPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;

import app.chess.view.BoardView;
import app.resources2.Ids;
import app.resources2.IntegerIds;
import app.resources2.R;
import app.resources2.StringIds;
import io.IoUtils;
import launch.StartApp;

/** The game explorer and the settings as the main screen's menu opens them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so that the settings test can drive the main screen's lifecycle after leaving it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void openTheSampleFile() throws Exception {
        // Frame callbacks wait until StartApp.run lets time pass, so each check sees the screen
        // after an explicit run.
        ShadowChoreographer.setPaused(true);
        File file = new File(context.getFilesDir(), "games.pgn");
        IoUtils.copyToFile(context.getResources().openRawResource(IntegerIds.sampleGames), file);
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        main = controller.get();
        StartApp.run(2000);
    }

    @Test
    public void gameExplorerListsTheFilesGamesAndTheChosenOneOpensInTheMainScreen() throws Exception {
        main.onOptionsItemSelected(new RoboMenuItem(Ids.menu_game_explorer));
        GameListActivity explorer = Robolectric.buildActivity(GameListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView rows = explorer.findViewById(R.id.game_list);
        // The sample file holds three games, one row each.
        assertEquals(3, rows.getChildCount());
        // Index 1 is the second row, that is, the second game of the file.
        TextView players = rows.getChildAt(1).findViewById(R.id.detail_text);
        assertTrue(players.getText().toString(), players.getText().toString().endsWith("Anderssen, Adolf Kieseritzky, Lionel 1 - 0"));

        rows.getChildAt(1).performClick();
        MainActivity shown = Robolectric.buildActivity(MainActivity.class, shadowOf(explorer).getNextStartedActivity())
                .setup().get();
        StartApp.run(1000);
        assertEquals("Anderssen, Adolf", ((TextView) shown.findViewById(Ids.whitePlayerText)).getText().toString());
        assertEquals("Kieseritzky, Lionel", ((TextView) shown.findViewById(Ids.blackPlayerText)).getText().toString());
        WebView moves = shown.findViewById(StringIds.moveListWebView);
        // The move list is HTML loaded into the WebView, so its last loaded data is searched for a
        // move of the chosen game.
        assertTrue(shadowOf(moves).getLastLoadDataWithBaseURL().data.contains("Qxa1+"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void preferencesChangedInTheSettingsChangeTheMainScreen() throws Exception {
        main.onOptionsItemSelected(new RoboMenuItem(Ids.menu_settings));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((BoardSelectionDialogPreference) settings.findPreference("pref_board")).setValue("4");
        ((PieceSelectionDialogPreference) settings.findPreference("pref_chess_set")).setValue("2");
        ((CheckBoxPreference) settings.findPreference("pref_keep_screen_on")).setChecked(true);
        ((ListPreference) settings.findPreference("pref_movelist_zoom_level")).setValue("150");
        ((ListPreference) settings.findPreference("pref_analysis_zoom_level")).setValue("150");

        // back on the main screen
        controller.pause().stop().restart().start().resume();
        StartApp.run(500);
        BoardView board = main.findViewById(StringIds.boardView);
        assertEquals(4, board.themeIndex);
        assertEquals(2, board.chessSetIndex);
        // The keep-screen-on preference shows up as a flag on the activity's window.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(150, ((WebView) main.findViewById(StringIds.moveListWebView)).getSettings().getTextZoom());
        TextView status = main.findViewById(Ids.statusLineText);
        // 22.5 sp equals 15 sp times the 150 percent set above; the last argument allows for float
        // rounding in the pixel size.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22.5f, main.getResources().getDisplayMetrics()),
                status.getTextSize(), 0.01f);
    }
}

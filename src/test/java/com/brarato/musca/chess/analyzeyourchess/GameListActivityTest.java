/*
 * Checks the game list screen end to end under Robolectric. The sample games file plus one
 * appended game is loaded into the shared game cache, and the filter box narrows the rows. The
 * filter text survives a reopen, and tapping a row starts the main screen with that game's number
 * and closes the list. The list takes its games from GameCache rather than from the intent, so the
 * database must be set before open is called.
 */
package com.brarato.musca.chess.analyzeyourchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import analysis.annotation.PgnListLoader;
import app.moves.GameCache;
import app.resources2.IntegerIds;
import app.resources2.R;
import io.IoUtils;
import parsing.ParseLevel;

@RunWith(RobolectricTestRunner.class)
public class GameListActivityTest {

    /**
     * The game list as the main screen's game explorer opens it, on game 2 of the file.
     */
    private static ActivityController<GameListActivity> open(Context context) {
        Intent intent = new Intent(context, GameListActivity.class)
                .putExtra("PGN_GAME_MARKER", "1").putExtra("PGN_GAME_NUMBER_OF_FILE", (Integer) 2);
        return Robolectric.buildActivity(GameListActivity.class, intent).setup();
    }

    @Test
    public void theFilesGamesAreFilteredAndTheChosenOneOpensInTheMainScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "games.pgn");
        IoUtils.copyToFile(context.getResources().openRawResource(IntegerIds.sampleGames), file);
        // Append mode puts the extra game after the sample's games, so it becomes the fourth game
        // of the file.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write("\n[White \"Amateur\"]\n[Black \"Legall\"]\n[Result \"0-1\"]\n\n1. f3 e5 2. g4 Qh4# 0-1\n"
                    .getBytes(StandardCharsets.UTF_8));
        }
        // GameCache is a process-wide instance, so whatever database is set here is what every
        // list opened in this test shows.
        GameCache.getInstance().setDatabase(PgnListLoader.loadDatabase(file, ParseLevel.HEADERS_AND_BODY_LINE_INDEXES));

        GameListActivity activity = open(context).get();
        RecyclerView list = activity.findViewById(R.id.game_list);
        // The three sample games plus the appended one give four rows before any filter is typed.
        assertEquals(4, list.getChildCount());
        ((EditText) activity.findViewById(R.id.game_filter)).setText("Anderssen");
        // Typing into the filter box updates the rows at once, with no extra step between setText
        // and the count.
        assertEquals(2, list.getChildCount());
        ((EditText) activity.findViewById(R.id.game_filter)).setText("0-1");
        assertEquals(1, list.getChildCount());

        // the filter is kept for the next time the list opens
        activity = open(context).get();
        list = activity.findViewById(R.id.game_list);
        assertEquals("0-1", ((EditText) activity.findViewById(R.id.game_filter)).getText().toString());
        assertEquals(1, list.getChildCount());
        TextView players = list.getChildAt(0).findViewById(R.id.detail_text);
        // The row's detail text ends with both players and the result, the result shown spaced as
        // "0 - 1".
        assertTrue(players.getText().toString(), players.getText().toString().endsWith("Amateur Legall 0 - 1"));

        list.getChildAt(0).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.brarato.musca.chess.analyzeyourchess.MainActivity", main.getComponent().getClassName());
        assertEquals("com.example.chessapp.intent.action.load.pgn", main.getAction());
        // The appended game is fourth in the file, so its number goes on as 4, even though the
        // list was opened on game 2.
        assertEquals(4, main.getSerializableExtra("PGN_GAME_NUMBER_OF_FILE"));
        assertTrue(activity.isFinishing());
    }
}

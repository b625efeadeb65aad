/*
 * Checks that the current game, the background analysis game and the loaded game list survive
 * being saved and read back. The readers are new GameRepository, GameFileStore and GameListLoader
 * calls that share no objects with the writers, except the GameCache singleton, which the list
 * test sets and clears itself. Restored games are compared with the originals by headers and by
 * serialized movetext.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import analysis.annotation.AnnotatedGameUtils;
import analysis.annotation.PgnListLoader;
import app.moves.GameCache;
import app.resources2.IntegerIds;
import app.util.AppUtils;
import game.GameTree;
import io.IoUtils;
import model.GameListMetadata;
import parsing.ParseLevel;
import pgn.PgnDatabase;
import pgn.PgnGame;
import writer.GameSerializer;

@RunWith(RobolectricTestRunner.class)
public class GameRepositoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static String moveText(PgnGame game) {
        return GameSerializer.write(game.getTree().getRoot()).toString();
    }

    @Test
    public void theCurrentGameIsSavedAndRestored() {
        GameRepository repository = new GameRepository();
        // With nothing saved yet the latest game is null.
        assertNull(repository.loadLatestGameWithReport(context, new GameFileStore()));
        PgnGame game = AnnotatedGameUtils.parseGame("[Event \"Saved\"]\n[White \"A\"]\n\n"
                + "1. d4 {Queen's pawn} d5 (1... Nf6 2. c4) 2. c4 $2 ; gambit\n2... e6 *");
        AppUtils.saveGame(context, game);
        repository.saveBackgroundAnalysisGame(context, game, new GameFileStore());

        PgnGame restored = new GameRepository().loadLatestGameWithReport(context, new GameFileStore());
        assertEquals(game.getGame().getHeaders(), restored.getGame().getHeaders());
        // Parsing with a null path works because the restored game keeps its body lines in memory.
        assertTrue(restored.parse(null, ParseLevel.ALL_LEVELS) instanceof GameTree);
        assertEquals(moveText(game), moveText(restored));
        PgnGame background = repository.loadBackgroundAnalysisGame(context, new GameFileStore());
        // At ROOT_LEVEL the background game still yields the same movetext, variation included.
        assertTrue(background.parse(null, ParseLevel.ROOT_LEVEL) instanceof GameTree);
        assertEquals(moveText(game), moveText(background));
    }

    @Test
    public void theGameListAndItsPlaceAreSavedAndRestored() throws Exception {
        File file = new File(context.getFilesDir(), "sample.pgn");
        IoUtils.copyToFile(context.getResources().openRawResource(IntegerIds.sampleGames), file);
        PgnDatabase list = PgnListLoader.loadDatabase(file, ParseLevel.HEADERS_AND_BODY_LINE_INDEXES);
        GameCache.getInstance().setDatabase(list);
        AppUtils.saveGameList(context, list, 2, false);
        // While GameCache holds a database, loadLatestGameList returns that very object.
        assertSame(list, GameListLoader.loadLatestGameList(context));

        GameCache.getInstance().setDatabase(null); // as after a restart
        // With the cache empty, the list is rebuilt from the saved files and put back in the
        // cache.
        PgnDatabase restored = GameListLoader.loadLatestGameList(context);
        assertNotSame(list, restored);
        assertSame(restored, GameCache.getInstance().getDatabase());
        assertEquals(file.getAbsolutePath(), restored.getFilePath());
        assertEquals(3, restored.getGameCount());
        String bodies = new File(context.getFilesDir(), "latest_pgn_body.dat").getAbsolutePath();
        for (int i = 0; i < 3; i++) {
            PgnGame original = list.getGame(i);
            PgnGame copy = restored.getGame(i);
            // Indexes are one-based, so position i reports i + 1.
            assertEquals(i + 1, copy.getIndex());
            assertEquals(original.getGame().getHeaders(), copy.getGame().getHeaders());
            assertTrue(original.parse(list.getFilePath(), ParseLevel.ALL_LEVELS) instanceof GameTree);
            // Restored games read their movetext from the saved body file, not from the original
            // PGN file.
            assertTrue(copy.parse(bodies, ParseLevel.ALL_LEVELS) instanceof GameTree);
            assertEquals(moveText(original), moveText(copy));
        }
        GameListMetadata metadata = new GameRepository().loadMetadata(context, new GameFileStore());
        assertEquals(file.getAbsolutePath(), metadata.getFilePath());
        assertEquals(3, metadata.getGameCount());
        // The game number is the 2 passed to saveGameList.
        assertEquals(2, metadata.getGameNumber());

        // a body file cut short, as after a failed save, still gives the whole list
        new GameFileStore().saveLatestPgnBody(context, list.getGame(0).readBodyLines(file.getAbsolutePath()),
                "##########$$$$$$$$$$", false);
        GameCache.getInstance().setDatabase(null);
        restored = GameListLoader.loadLatestGameList(context);
        assertEquals(3, restored.getGameCount());
        assertTrue(restored.getGame(0).parse(bodies, ParseLevel.ALL_LEVELS) instanceof GameTree);
        // Headers still give all three games; the first parses, while a game whose text is missing
        // from the body file reads as no lines rather than failing.
        assertTrue(restored.getGame(2).readBodyLines(bodies).isEmpty());
    }
}

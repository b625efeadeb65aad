/*
 * Loads a PGN file into a PgnDatabase and builds the game list from it. The file holds the bundled
 * sample games plus three more: an illegal move, a header that cannot be read, and one valid game.
 * The tests check which games are kept, how a lazily stored game is parsed later, how the list
 * adapter filters and marks rows, and how a leading byte order mark is handled.
 */
package analysis.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.moves.GameListItem;
import app.moves.HighlightDecoration;
import app.moves.MoveListAdapter;
import app.resources2.IntegerIds;
import app.resources2.StringIds;
import game.GameTree;
import io.IoUtils;
import parsing.ParseLevel;
import pgn.PgnDatabase;
import pgn.PgnGame;
import storage.FilterStorage;
import writer.GameSerializer;

@RunWith(RobolectricTestRunner.class)
public class PgnListLoaderTest {
    private static final String MORE_GAMES = "\n[Event \"Club\"]\n[White \"Carlsen\"]\n[Black \"Caruana\"]\n[Result \"1/2-1/2\"]\n\n"
            + "1. e4 e5 2. Ke3 1/2-1/2\n\n[Event \"]\n[Result \"0-1\"]\n\n1. d4 d5 0-1\n"
            + "\n[Event \"Last\"]\n[White \"X\"]\n[Black \"Y\"]\n[Result \"0-1\"]\n\n1. f3 e5 2. g4 Qh4# 0-1\n";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The bundled sample games, copied to a file as the app does, with three more games: one with
     * an illegal move, one whose header can't be read, and one more good one.
     */
    private File pgnFile() throws Exception {
        File file = new File(context.getFilesDir(), "games.pgn");
        // The file is overwritten with the samples first, then MORE_GAMES is appended, so each
        // test starts from the same content.
        IoUtils.copyToFile(context.getResources().openRawResource(IntegerIds.sampleGames), file);
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(MORE_GAMES.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    @Test
    public void aFileIsReadIntoTheGameListAndItsGamesOpenedOneByOne() throws Exception {
        File file = pgnFile();
        // HEADERS_AND_BODY_LINE_INDEXES keeps each game's headers and body line range. Move text
        // is read from the file only when parse is called with the path.
        PgnDatabase list = PgnListLoader.loadDatabase(file, ParseLevel.HEADERS_AND_BODY_LINE_INDEXES);
        assertEquals(file.getAbsolutePath(), list.getFilePath());
        // The file holds six games, and the one with the unreadable header is dropped, giving 5
        // games and one error naming game 5.
        assertEquals(5, list.getGameCount());
        assertEquals(1, list.getErrors().size());
        assertTrue(list.getErrors().get(0).getMessage(), list.getErrors().get(0).getMessage().startsWith("Game 5:"));
        // Indexes keep the game's place in the file, so the last game at list position 4 still
        // reports 6.
        assertEquals(6, list.getGame(4).getIndex());

        PgnGame opera = list.getGame(0);
        assertNull(opera.getTree());
        assertEquals(8, opera.getFirstBodyLine());
        assertEquals(13, opera.getLastBodyLine());
        assertTrue(opera.parse(list.getFilePath(), ParseLevel.ALL_LEVELS) instanceof GameTree);
        String opening = GameSerializer.write(opera.getTree().getRoot()).toString();
        assertTrue(opening, opening.startsWith("1. e4 e5 2. Nf3 d6 3. d4 Bg4 {The pin is dubious; it costs Black the bishop pair.} (3... exd4"));
        assertTrue(opening, opening.endsWith("17. Rd8# 1-0"));
        assertTrue(list.getGame(2).parse(list.getFilePath(), ParseLevel.ALL_LEVELS) instanceof GameTree);
        // List position 3 is the game with 2. Ke3, which parses to an IllegalArgumentException
        // rather than a tree.
        Object broken = list.getGame(3).parse(list.getFilePath(), ParseLevel.ALL_LEVELS);
        assertTrue(String.valueOf(broken), broken instanceof IllegalArgumentException);

        // HEADERS_AND_BODYLINES holds the body text in memory, so no file path is needed to read
        // it.
        PgnDatabase inMemory = PgnListLoader.loadDatabase(file, ParseLevel.HEADERS_AND_BODYLINES);
        assertEquals("1. f3 e5 2. g4 Qh4# 0-1", inMemory.getGame(4).getBodyLines().get(0));
        PgnDatabase missing = PgnListLoader.loadDatabase(new File(file.getParentFile(), "none.pgn"),
                ParseLevel.HEADERS_AND_BODY_LINE_INDEXES);
        // A missing file yields an empty list with one error instead of an exception.
        assertEquals(0, missing.getGameCount());
        assertEquals(1, missing.getErrors().size());
    }

    @Test
    public void theListRowsAreFilteredByTextAndResult() throws Exception {
        PgnDatabase list = PgnListLoader.loadDatabase(pgnFile(), ParseLevel.HEADERS_AND_BODY_LINE_INDEXES);
        ArrayList<GameListItem> items = PgnListLoader.buildItems(list);
        assertEquals(5, items.size());
        // The first game's second line joins its number, the separator, and what the assertion
        // shows as the event and the result.
        assertEquals("1" + PgnListLoader.separator + "Morphy, Paul Duke Karl of Brunswick and Count Isouard 1 - 0",
                items.get(0).getSecondName());
        // Fields of the first line are joined with U+2000 spaces.
        assertTrue(items.get(1).getFirstName(), items.get(1).getFirstName().startsWith("2\u2000London\u2000"));
        assertTrue(items.get(1).getFirstName(), items.get(1).getFirstName().endsWith("1851\u2000London ENG"));

        MoveListAdapter adapter = new MoveListAdapter(items, 4, position -> { });
        adapter.filter("anderssen");
        assertEquals(2, adapter.getVisibleGames().size());
        // findSelectedPosition gives -1 while the selected game is filtered out. It gives its
        // place among the visible rows otherwise: 0 when only the drawn game shows, 3 in the full
        // list.
        assertEquals(-1, adapter.findSelectedPosition());
        adapter.filter("1/2-1/2");
        assertEquals(1, adapter.getVisibleGames().size());
        assertEquals(0, adapter.findSelectedPosition());
        adapter.filter("0-1");
        // Filtering by "0-1" leaves only the last game, number 6, since the other 0-1 game was
        // dropped.
        assertEquals(6, ((GameListItem) adapter.getVisibleGames().get(0)).getGameNumber());
        adapter.filter("1-0");
        assertEquals(3, adapter.getVisibleGames().size());
        adapter.filter("");
        assertEquals(5, adapter.getItemCount());
        assertEquals(3, adapter.findSelectedPosition());

        RecyclerView view = new RecyclerView(context);
        view.addItemDecoration(new HighlightDecoration());
        view.setAdapter(adapter);
        // An unspecified height lets the view lay out all five rows, so getChildAt can reach the
        // selected one.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(5, view.getChildCount());
        TextView selected = view.getChildAt(3).findViewById(StringIds.titleText);
        assertEquals(items.get(3).getFirstName(), selected.getText().toString());
        // Only the selected row's title carries a color span; the others are plain strings.
        assertEquals(1, ((Spanned) selected.getText()).getSpans(0, 1, ForegroundColorSpan.class).length);
        TextView other = view.getChildAt(0).findViewById(StringIds.titleText);
        assertFalse(other.getText() instanceof Spanned);

        FilterStorage.saveFilter(context, "Anderssen");
        assertEquals("Anderssen", FilterStorage.loadFilter(context));
    }

    @Test
    public void aFileStartingWithAByteOrderMarkKeepsItsFirstGamesFirstTag() throws Exception {
        File file = new File(context.getFilesDir(), "bom.pgn");
        // trim removes the leading newline of MORE_GAMES, so the byte order mark sits directly
        // before "[Event".
        Files.write(file.toPath(), ("\ufeff" + MORE_GAMES.trim()).getBytes(StandardCharsets.UTF_8));
        PgnDatabase list = PgnListLoader.loadDatabase(file, ParseLevel.HEADERS_AND_BODY_LINE_INDEXES);
        assertEquals("Club", list.getGame(0).getGame().getEvent());
    }
}

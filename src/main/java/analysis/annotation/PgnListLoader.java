/*
 * Turns a parsed PGN database into list rows for its games, and loads such a database from a file.
 * loadDatabase feeds a PgnReader's parse events into a PgnDatabaseBuilder and returns the built
 * database, or an empty one carrying the error. buildItems makes one GameListItem per game from a
 * details line and a players line, both starting with the game's index. Large databases are split
 * so each of two threads fills its own list, and the lists are read only after both threads end.
 */
package analysis.annotation;

import com.brarato.musca.chess.pgnfilechooser.events.PgnLoadingStartedEvent;

import text.DateFormatter;
import text.StringUtils;
import pgn.PgnDatabase;
import game.Game;
import pgn.PgnGame;
import parsing.ParseLevel;
import pgnreader.PgnDatabaseBuilder;
import pgnreader.PgnReader;

import app.util.AppUtils;
import app.moves.GameListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the games of a PGN file and turns them into list items.
 * Databases with more than 5000 games are converted in two halves
 * on two threads, and the halves are joined in order afterwards.
 */
public abstract class PgnListLoader {
    /**
     * Separator and spacer are the same U+2000 character, so the index and each field are split by
     * the same space.
     */
    public static final String separator = Character.toString('\u2000');
    public static final String spacer = Character.toString('\u2000');

    private static String formatPlayers(PgnGame g, Game dbg) {
        StringBuilder formatted = new StringBuilder(50);
        // Empty names are skipped along with their trailing space, so index 7 with White "A", no
        // Black and result "1-0" gives "7", the separator, "A " and "1 - 0".
        formatted.append(g.getIndex())
                 .append(separator)
                 .append(StringUtils.isNotEmpty(dbg.getWhite()) ? dbg.getWhite() + " " : "")
                 .append(StringUtils.isNotEmpty(dbg.getBlack()) ? dbg.getBlack() + " ": "")
                 .append(formatResult(dbg.getResult()));
        return formatted.toString();
    }
    /**
     * The result as the list shows it and its filter looks for it: "1 - 0", "0 - 1", "½ - ½".
     */
    private static String formatResult(String result) {
        // Only the exact draw string is replaced; any other result gets spaces around each hyphen,
        // so "0-1" becomes "0 - 1" and "*" stays "*".
        return "1/2-1/2".equals(result) ? "½ - ½" : StringUtils.nullToEmpty(result).replace("-", " - ");
    }
    private static String formatDetails (PgnGame g, Game dbg) {
        StringBuilder formatted = new StringBuilder(70);
        // Unlike formatPlayers, no field is skipped, so the row always holds index, event,
        // formatted date and site in that order.
        formatted.append(g.getIndex())
                .append(separator)
                .append(dbg.getEvent())
                .append(spacer)
                .append(DateFormatter.format(dbg.getDate()))
                .append(spacer)
                .append(dbg.getSite());
        return formatted.toString();
    }
    public static ArrayList<GameListItem> buildItems(PgnDatabase settings) {
        if(null == settings) return new ArrayList<>();

        List<PgnGame> games = settings.getGames();
        if(settings.getGameCount() <= 5000) {
            ArrayList<GameListItem> items = new ArrayList<>(settings.getGameCount());
            for(PgnGame g : games) {
                Game dbg = g.getGame();
                GameListItem item = new GameListItem(formatDetails(g, dbg), formatPlayers(g, dbg), g.getIndex());
                items.add(item);
            }
            return items;
        }
        // For 5001 games the boundary is 2500, so the first thread takes positions 0 to 2499 and
        // the second takes 2500 to 5000, one game more.
        final int boundary = settings.getGameCount() / 2;
        // Both halves are views of the same games list and the threads only read them; each thread
        // writes only its own result list.
        final List<PgnGame> firstHalf = games.subList(0, boundary);
        final List<PgnGame> secondHalf = games.subList(boundary, games.size());
        final List<GameListItem> subList1 = new ArrayList<>(firstHalf.size());
        final List<GameListItem> subList2 = new ArrayList<>(games.size() - firstHalf.size());
        Thread t1 = new Thread(() -> PgnListLoader.convertFirstHalf(firstHalf, subList1));
        Thread t2 = new Thread(() -> PgnListLoader.convertSecondHalf(secondHalf, subList2));
        t1.start();
        t2.start();
        // An interrupted join waits again, so neither list is merged while its thread still
        // fills it.
        while (t1.isAlive()) {
            try {
                t1.join();
            }catch(Exception e) {}
        }
        while (t2.isAlive()) {
            try {
                t2.join();
            }catch(Exception e) {}
        }
        // Both joins have returned, so the threads' writes are visible here; adding subList1
        // before subList2 keeps the database's game order.
        ArrayList<GameListItem> finalList = new ArrayList<>(settings.getGameCount());
        finalList.addAll(subList1);
        finalList.addAll(subList2);
        return finalList;
    }
    /**
     * An exception ends this half early; items added before it stay, so the merged list then holds
     * fewer items than games.
     */
    private static void convertFirstHalf(List<PgnGame> games, List<GameListItem> items) {
        try {
            convertRange(games, items);
        } catch(Exception e) {}
    }
    private static void convertSecondHalf(List<PgnGame> games, List<GameListItem> items) {
        try {
            convertRange(games, items);
        } catch(Exception e) {}
    }
    public static PgnDatabase loadDatabase(File database, ParseLevel parseLevel) {
        try {
            AppUtils.postEvent(new PgnLoadingStartedEvent(database.getName()));
            PgnReader reader = new PgnReader(database);
            PgnDatabaseBuilder builder = new PgnDatabaseBuilder(database, AppUtils.getProcessorCount(), parseLevel);
            // The builder must be registered before parse so it receives the reader's callbacks,
            // and getDatabase is read only after parse returns.
            reader.addListener(builder);
            reader.parse(parseLevel);
            PgnDatabase settings = builder.getDatabase();
            settings.setLoaded(true);
            return settings;
        } catch(Exception e) {
            // Any exception from posting, reading or building ends up here and is returned inside
            // the database rather than thrown.
            PgnDatabase settings = new PgnDatabase(database.getAbsolutePath());
            settings.setError(e);
            return settings;
        }
    }
    private static void convertRange(List<PgnGame> games, List<GameListItem> items) {
        for(PgnGame g : games) {
            Game dbg = g.getGame();
            GameListItem item = new GameListItem(formatDetails(g, dbg), formatPlayers(g, dbg), g.getIndex());
            items.add(item);
        }
    }
}

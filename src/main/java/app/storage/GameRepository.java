/*
 * Saves the current game list to private files and rebuilds it from them, and also saves or loads
 * single games, each in its own file. Saving a list takes saveHeaders, saveGameList and
 * saveMetadata. loadGameList then takes the game count and source path from loadMetadata and
 * creates that many empty games. It fills their headers from the header file and gives each game a
 * body line range found from the marker positions in the body file. Single games are written as
 * header lines, blank lines and serialized movetext, and are read back by sorting their lines into
 * headers and body.
 */
package app.storage;

import android.content.Context;

import parsing.ParseLevel;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import analysis.annotation.AnnotatedGameUtils;
import app.pgn.PgnHeaders;
import app.util.AppUtils;
import pgn.PgnDatabase;
import pgn.PgnGame;
import model.GameListMetadata;
import writer.GameSerializer;
import text.StringUtils;

/**
 * Persists the current game list across several private files. The header file holds one header
 * block per game, each ending with the marker line. The body file holds one body per game, in the
 * same order and each ending with the same marker. The metadata file holds three lines: source
 * path, game count and the number of the game shown.
 */
public class GameRepository {

    /**
     * The platform line separator; printed with println, it produces blank lines between the
     * headers and the movetext.
     */
    private static final String lineSeparator = System.getProperty("line.separator");

    /**
     * Collects the zero-based line number of every marker line, in file order. Example: lines e4,
     * 1-0, marker, d4, marker give [2, 4]. A read error ends the scan and keeps the offsets found
     * so far.
     */
    private static void readMarkerOffsets(final List<Long> offsets, final BufferedReader bufferedReader) {
        try {
            long lineNumber = -1;
            for (; ; ) {
                final String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                lineNumber++;
                //found the end of games
                if (StringUtils.areEqual(line, "##########$$$$$$$$$$")) {
                    offsets.add(lineNumber);
                }
            }
        } catch (final Exception e) {

        }
    }

    /**
     * Only the first three lines count, and extra lines are ignored. A non-numeric count or number
     * stops parsing, leaving later fields at their defaults.
     */
    private static void readMetadata(final GameListMetadata metadata, final BufferedReader bufferedReader) {
        try {
            int counter = 0;
            for (; ; ) {
                final String line = bufferedReader.readLine();

                if (line == null) {
                    break;
                }
                // The counter is 1 for the first line, so the lines map to path, count and game
                // number, in the order writeMetadata prints them.
                counter++;
                if (counter == 1) {
                    metadata.setFilePath(line);
                } else if (counter == 2) {
                    metadata.setGameCount(Integer.parseInt(line));
                } else if (counter == 3) {
                    metadata.setGameNumber(Integer.parseInt(line));
                }
            }
        } catch (final Exception e) {

        }
    }

    private void saveBackgroundGame(final String fileName, final Context context,
                               final PgnGame game, final GameFileStore store) {

        // Errors inside the callback are caught there, so a failure partway through leaves
        // whatever was already written and gives no signal.
        store.writeWith(context, fileName, writer -> {
            //add properties
            try {
                for (Map.Entry<String, String> entry : game.getGame().getHeaders().entrySet()) {
                    String value = PgnHeaders.formatHeader(entry.getKey(), entry.getValue());
                    writer.println(value);
                }
                writer.flush();

                //add a new line separator
                writer.println(lineSeparator);
                //move
                String moveString = GameSerializer.write(game.getTree().getRoot()).toString();
                // The movetext is made by serializing the move tree from its root, not copied from
                // stored body lines.
                writer.println(moveString);
                writer.flush();
            } catch (final Exception e) {

            }
        }, false);
    }

    private void saveGameWithReport(final String fileName, final Context context,
                               final PgnGame game, final GameFileStore store) {
        // Writes the same layout as saveBackgroundGame, through writeGame.
        store.writeWith(context, fileName, writer -> writeGame(game, writer), false);
    }

    private PgnGame loadGame(final String fileName, final Context context, final GameFileStore store) {
        // The AtomicReference is a holder that the lambda can set. It stays null when the file is
        // missing or parsing fails, so callers must expect null.
        final AtomicReference<PgnGame> pgnGame = new AtomicReference<>();
        store.readFile(context, fileName, reader -> parseGame(pgnGame, reader));
        return pgnGame.get();
    }

    private static void writeBodies(final List<PgnGame> games,
                                  final PrintWriter writer) {
        // Game 0 is left out because saveGameList writes its body first, with truncation. This
        // output is appended after it, with one marker after each body.
        final int gamesCount = games.size();
        //skipping the first game
        for (int gameIndex = 1; gameIndex < gamesCount; gameIndex++) {
            final PgnGame game = games.get(gameIndex);
            //copy body
            try {
                final List<String> bodyLines = game.getBodyLines();

                for (String line : bodyLines) {
                    writer.println(line);
                }
                writer.println("##########$$$$$$$$$$");
                writer.flush();
            } catch (final Exception e) {

            }
        }
    }

    private static void writeBodyLines(final PgnDatabase settings,
                                final List<PgnGame> games,
                                final PrintWriter writer) {
        FileInputStream inputStream = null;
        BufferedReader reader = null;
        try {
            // Reopens the source PGN file and copies each game's body by its line range, reading
            // forward only.
            inputStream = new FileInputStream(settings.getFilePath());
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            final int gamesCount = games.size();
            int lineIndex = 0;
            //skipping the first game
            for (int gameIndex = 1; gameIndex < gamesCount; gameIndex++) {
                final PgnGame game = games.get(gameIndex);
                //copy body
                final long firstLine = game.getFirstBodyLine();
                final long lastLine = game.getLastBodyLine();
                // The reader only moves forward, so games must come in ascending body-line order.
                // When lineIndex is already past firstLine, nothing is skipped and copying starts
                // at the current line.
                if (lineIndex != firstLine) {
                    while (true) {
                        if (lineIndex < firstLine) {
                            reader.readLine();
                            lineIndex++;
                        } else {
                            break;
                        }
                    }
                }

                final int region = (int) (lastLine - firstLine);
                for (int e = 0; e <= region; e++) {
                    writer.println(reader.readLine());
                    lineIndex++;
                }
                writer.println("##########$$$$$$$$$$");
                writer.flush();
            }
        } catch (final IOException exception) {
            // Rethrown as an unchecked exception. writeWith catches only IOException, so this one
            // reaches the caller of saveGameList after the output stream is closed.
            throw new IllegalStateException("Cannot read " + settings.getFilePath() + ": " + exception.getMessage(), exception);
        } finally {
            AppUtils.closeQuietly(reader);
        }
    }

    /**
     * Unlike the body writers, every game, the first included, gets a header block closed by a
     * marker, so readHeaders can assign the blocks to games by position.
     */
    private static void writeHeaders(final PgnDatabase settings, final PrintWriter writer) {
        //headers

        for (PgnGame game : settings.getGames()) {
            //add properties
            try {
                for (Map.Entry<String, String> entry : game.getGame().getHeaders().entrySet()) {
                    String value = PgnHeaders.formatHeader(entry.getKey(), entry.getValue());
                    writer.println(value);
                }

                writer.println("##########$$$$$$$$$$");

                writer.flush();

            } catch (final Exception e) {

            }
        }
    }

    /**
     * Writes three lines, in the order readMetadata expects.
     */
    private static void writeMetadata(final GameListMetadata metadata, final PrintWriter writer) {
        try {
            writer.println(metadata.getFilePath());
            writer.println(metadata.getGameCount());
            writer.println(metadata.getGameNumber());

            writer.flush();
        } catch (final Exception e) {

        }
    }

    /**
     * Produces the same output as saveBackgroundGame's callback: header lines, blank lines, then
     * the movetext serialized from the tree root.
     */
    private static void writeGame(final PgnGame game, final PrintWriter writer) {
        try {
            //add properties
            for (Map.Entry<String, String> entry : game.getGame().getHeaders().entrySet()) {
                String value = PgnHeaders.formatHeader(entry.getKey(), entry.getValue());
                writer.println(value);
            }
            writer.flush();

            //add a new line separator
            writer.println(lineSeparator);
            //move
            String moveString = GameSerializer.write(game.getTree().getRoot()).toString();
            writer.println(moveString);
            writer.flush();

        } catch (final Exception e) {

        }
    }

    private static void parseGame(AtomicReference<PgnGame> pgnGame, BufferedReader reader) {
        try {
            List<String> headerLines = new ArrayList<>();
            List<String> bodyLines = new ArrayList<>();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // Blank lines are dropped, which absorbs the blank lines written between the
                // headers and the movetext.
                if (StringUtils.isEmpty(line)) {
                    continue;
                }
                // Lines are sorted by their form, not their position, so a header line anywhere in
                // the file joins the header list.
                if (PgnHeaders.isHeaderLine(line)) {
                    headerLines.add(line);
                } else {
                    bodyLines.add(line);
                }
            }

            // The game is built from both lists at the HEADERS_AND_BODYLINES level. An exception
            // here leaves the reference null.
            PgnGame readGame = AnnotatedGameUtils.createGame(headerLines, bodyLines, ParseLevel.HEADERS_AND_BODYLINES, -1L, -1L);
            pgnGame.set(readGame);

        } catch (final Exception e) {

        }
    }

    /**
     * Each marker closes one header block, which becomes the headers of the next game in list
     * order. Blank lines are dropped, and lines after the last marker are ignored. If there are
     * more blocks than games, games.get throws and the catch stops reading, with the earlier games
     * already filled.
     */
    private static void readHeaders(final List<PgnGame> games, final BufferedReader bufferedReader) {
        try {
            int gameIndex = -1;
            List<String> headerLines = new LinkedList<>();
            for (; ; ) {
                final String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                //found the end of headers
                if (!StringUtils.areEqual(line, "##########$$$$$$$$$$")) {
                    if (StringUtils.isNotEmpty(line)) {
                        headerLines.add(line);
                    }
                } else {
                    gameIndex++;

                    final PgnGame game = games.get(gameIndex);

                    game.setGame(PgnHeaders.parseHeaders(headerLines));


                    // A fresh list for each block keeps one game's headers out of the next game.
                    headerLines = new LinkedList<>();
                }
            }
        } catch (final Exception e) {
        }
    }

    public PgnGame loadLatestGameWithReport(final Context context, final GameFileStore store) {
        return loadGame("latest_pgn_with_report.dat", context, store);
    }

    public PgnGame loadBackgroundAnalysisGame(final Context context, final GameFileStore store) {
        return loadGame("latest_background_analysis_game.dat", context, store);
    }

    public PgnGame loadLatestPgnGame(final Context context, final GameFileStore store) {
        return loadGame("latest_pgn_game.dat", context, store);
    }

    public PgnDatabase loadGameList(Context context, final GameFileStore store, final int gamesCount, final String filePath) {
        //we have properties, create games
        final List<PgnGame> games = new Vector<>(gamesCount);
        // Games are numbered 1 through gamesCount, so each list index is one less than the game's
        // number.
        for (int i = 1; i <= gamesCount; i++) {
            PgnGame game = new PgnGame();
            game.setIndex(i);
            //add game
            games.add(game);
        }

        //load headers
        store.readFile(context, "latest_pgn_header.dat", reader -> readHeaders(games, reader));

        //b. second run, get the body
        //get body offsets
        final List<Long> bodyOffsets = new ArrayList<>(gamesCount);
        store.readFile(context, "latest_pgn_body.dat", reader -> readMarkerOffsets(bodyOffsets, reader));


        //now set the first and last line of body to each game
        long nextOffset = 0;
        for (int i = 0; i < gamesCount && i < bodyOffsets.size(); i++) {
            // Games past the body file's last marker keep no line range, so their movetext reads
            // as empty.
            final long currentOffset = bodyOffsets.get(i);
            //set next offset
            final PgnGame game = games.get(i);
            game.setFirstBodyLine(nextOffset);
            //body lines
            game.setLastBodyLine(currentOffset - 1);
            //set next offset
            nextOffset = currentOffset + 1;
        }

        //set to loaded
        PgnDatabase database = new PgnDatabase(filePath);
        // The rebuilt database keeps the saved source path, so GameListLoader's path comparison
        // matches on the next call.
        database.setLoaded(true);
        database.setGames(games);

        return database;
    }

    public GameListMetadata loadMetadata(Context context, GameFileStore store) {
        //read metadata
        GameListMetadata metadata = new GameListMetadata();
        store.readFile(context, "latest_pgn_metadata.dat", reader -> readMetadata(metadata, reader));
        return metadata;
    }

    public void saveBackgroundAnalysisGame(Context context, PgnGame game, GameFileStore store) {
        saveBackgroundGame("latest_background_analysis_game.dat", context, game, store);
    }

    public void saveLatestGameWithReport(Context context, PgnGame game, GameFileStore store) {
        saveGameWithReport("latest_pgn_with_report.dat", context, game, store);
    }

    public void saveLatestPgnGame(Context context, PgnGame game, GameFileStore store) {
        saveBackgroundGame("latest_pgn_game.dat", context, game, store);
    }

    /**
     * The body file must be written in this order: game 0 first with truncation, then the other
     * games appended. When updateHeaderAndBodyFiles is true, the bodies come from the games'
     * stored body lines; otherwise they are read again from the source file. A list with no games
     * writes nothing and leaves the old body file as it was.
     */
    public void saveGameList(final Context context, final PgnDatabase settings, final GameFileStore store, final boolean updateHeaderAndBodyFiles) {
        if (updateHeaderAndBodyFiles) {
            if (settings.getGameCount() >= 1) {
                // The trailing marker closes game 0's body, which gives readMarkerOffsets its
                // first offset.
                store.saveLatestPgnBody(context, settings.getGame(0).getBodyLines(), "##########$$$$$$$$$$", false);
            }

            if (settings.getGameCount() > 1) {
                final List<PgnGame> games = settings.getGames();
                store.writeWith(context, "latest_pgn_body.dat", writer -> writeBodies(games, writer), true);
            }
        } else {

            if (settings.getGameCount() >= 1) {
                // readBodyLines takes game 0's lines from the source file, and writeBodyLines then
                // reopens that file for the remaining games.
                store.saveLatestPgnBody(context, settings.getGame(0).readBodyLines(settings.getFilePath()), "##########$$$$$$$$$$", false);
            }

            if (settings.getGameCount() > 1) {
                final List<PgnGame> games = settings.getGames();
                store.writeWith(context, "latest_pgn_body.dat", writer -> writeBodyLines(settings, games, writer), true);
            }
        }
    }

    public void saveHeaders(Context context, PgnDatabase settings, GameFileStore store) {
        // Truncates and rewrites the header file, with one block per game.
        store.writeWith(context, "latest_pgn_header.dat", writer -> writeHeaders(settings, writer), false);
    }

    public void saveMetadata(Context context, GameListMetadata metadata, GameFileStore store) {
        store.writeWith(context, "latest_pgn_metadata.dat", writer -> writeMetadata(metadata, writer), false);
    }
}

package pgnreader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import analysis.annotation.AnnotatedGameUtils;
import parsing.ParseLevel;
import pgn.PgnDatabase;
import pgn.PgnGame;

/**
 * Builds the game list of a PGN file from the games a PgnReader finds, reading each game at the
 * given level on a pool of threads. A game that can't be read is left out and its error recorded;
 * the other games stay, numbered by their place in the file.
 */
public class PgnDatabaseBuilder {
    private final File file;
    private final ParseLevel level;
    private final ExecutorService executor;
    private final List<Future<PgnGame>> games = new ArrayList<>();

    public PgnDatabaseBuilder(File file, int threads, ParseLevel level) {
        this.file = file;
        this.level = level;
        // At least one thread, even for a count of 0 or less.
        this.executor = Executors.newFixedThreadPool(Math.max(1, threads));
    }

    void addGame(List<String> headers, List<String> body, long firstBodyLine, long lastBodyLine) {
        // Numbered when submitted, in file order, so threads that finish out of order don't change
        // the numbers. A game that fails still uses up its number.
        final int index = games.size() + 1;
        games.add(executor.submit(() -> {
            PgnGame game = AnnotatedGameUtils.createGame(headers, body, level, firstBodyLine, lastBodyLine);
            game.setIndex(index);
            return game;
        }));
    }

    /**
     * Waits for every game and returns the list.
     */
    public PgnDatabase getDatabase() throws InterruptedException {
        PgnDatabase database = new PgnDatabase(file.getAbsolutePath());
        List<PgnGame> read = new ArrayList<>(games.size());
        try {
            for (int i = 0; i < games.size(); i++) {
                try {
                    // Waiting in submission order keeps the list in file order.
                    read.add(games.get(i).get());
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    // i + 1 is the number the game was given in addGame.
                    database.setError(new IllegalArgumentException("Game " + (i + 1) + ": " + cause.getMessage(), cause));
                }
            }
        } finally {
            // The pool shuts down even when the wait is interrupted; no game can be added after
            // this.
            executor.shutdown();
        }
        database.setGames(read);
        return database;
    }
}

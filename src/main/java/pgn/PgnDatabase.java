package pgn;

import java.util.ArrayList;
import java.util.List;

/**
 * The games of one PGN file, with the file's path and the errors met while reading it.
 */
public class PgnDatabase {
    private final String filePath;
    /**
     * Replaced whole by setGames; getGames returns the live list.
     */
    private List<PgnGame> games = new ArrayList<>();
    private final List<Exception> errors = new ArrayList<>();
    private boolean loaded;
    private boolean reversed;

    public PgnDatabase(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public List<PgnGame> getGames() {
        return games;
    }

    public void setGames(List<PgnGame> games) {
        this.games = games;
    }

    public int getGameCount() {
        return games.size();
    }

    /**
     * The game at the given position of the list, counted from 0.
     */
    public PgnGame getGame(int position) {
        // Throws IndexOutOfBoundsException outside 0 to getGameCount() - 1. This position is not
        // PgnGame.getIndex, which counts from 1.
        return games.get(position);
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Records an error met while reading the file or one of its games.
     */
    public void setError(Exception error) {
        // Errors add up; an earlier one is never replaced.
        errors.add(error);
    }

    public List<Exception> getErrors() {
        return errors;
    }

    /**
     * Whether the games are listed last game first.
     */
    public boolean isReversed() {
        return reversed;
    }
}

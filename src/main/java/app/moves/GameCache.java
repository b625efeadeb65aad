package app.moves;

import pgn.PgnDatabase;

/**
 * Process-wide singleton holding one PgnDatabase; get and set are not synchronized.
 */
public class GameCache {
    private static final GameCache INSTANCE = new GameCache();


    public static GameCache getInstance() {
        return INSTANCE;
    }

    private PgnDatabase database;

    private GameCache() {
    }

    public PgnDatabase getDatabase() {
        return database;
    }

    public void setDatabase(PgnDatabase database) {
        this.database = database;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        GameCache gameCache = (GameCache) o;

        // Two caches are equal when both databases are null or the databases are equal.
        return database != null ? database.equals(gameCache.database) : gameCache.database == null;
    }

    @Override
    public int hashCode() {
        return database != null ? database.hashCode() : 0;
    }
}

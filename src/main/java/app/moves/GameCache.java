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

    private PgnDatabase config;

    private GameCache() {
    }

    public PgnDatabase getConfig() {
        return config;
    }

    public void setConfig(PgnDatabase config) {
        this.config = config;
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

        // Two caches are equal when both configs are null or the configs are equal.
        return config != null ? config.equals(gameCache.config) : gameCache.config == null;
    }

    @Override
    public int hashCode() {
        return config != null ? config.hashCode() : 0;
    }
}

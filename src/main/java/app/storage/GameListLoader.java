/*
 * Returns the game list to show. It reuses the in-memory copy held by GameCache when that copy
 * matches the saved metadata, and otherwise rebuilds the list from the private header and body
 * files. The saved metadata supplies the source path and game count that the rebuild needs.
 */
package app.storage;

import android.content.Context;

import app.moves.GameCache;

import pgn.PgnDatabase;
import model.GameListMetadata;
import text.StringUtils;

public abstract class GameListLoader {

    public static boolean isGameListInvalid( final PgnDatabase settings) {
        return settings == null
                || settings.getGames() == null
                || settings.getFilePath() == null;
    }

    /**
     * Static synchronized locks on the class, so concurrent calls run one at a time and do not
     * rebuild in parallel.
     */
    public static synchronized PgnDatabase loadLatestGameList( final Context context) {
        GameRepository repository = new GameRepository();
        GameFileStore store = new GameFileStore();
        GameListMetadata metaData = null;
        if (store.fileExists(context, "latest_pgn_metadata.dat")) {
            metaData = repository.loadMetadata(context,store);
        }

        final PgnDatabase settings = GameCache.getInstance().getDatabase();
        // The cache is rebuilt from disk when it is invalid or its file path differs from the
        // saved path.
        if (metaData == null || isGameListInvalid(settings)
                || !StringUtils.areEqual(settings.getFilePath(), metaData.getFilePath())) {
            // With no metadata there is nothing to rebuild from, so control falls through to the
            // last return and hands back the cached database as it is, which may be null or
            // invalid.
            if (metaData != null) {
                //recreate settings with this metadata
                //try to read the games
                PgnDatabase database = repository.loadGameList(context, store,
                        metaData.getGameCount(), metaData.getFilePath());
                GameCache.getInstance().setDatabase(database);
                return database;
            }
        } else {
            return settings;
        }
        return GameCache.getInstance().getDatabase();
    }

}

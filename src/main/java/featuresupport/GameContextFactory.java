package featuresupport;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import config.RemoteConfigProvider;
import feature.GameContext;

/**
 * Reads and stores the user's credits. Before anything is stored, a user has the start credits of
 * the remote configuration; without a configuration, none.
 */
public class GameContextFactory {

    public GameContext create(Context context, FirebaseRemoteConfig remoteConfig) {
        // A missing configuration gives 0 start credits; the long is narrowed to int.
        long startCredits = remoteConfig == null ? 0L : remoteConfig.getLong(RemoteConfigProvider.START_CREDITS);
        // The start credits apply only while nothing is stored. Once credits are stored, later
        // configuration changes leave them unchanged.
        int credits = context.getSharedPreferences("game_context_storage", Context.MODE_PRIVATE)
                .getInt("credits", (int) startCredits);
        return new GameContext(credits);
    }

    public void apply(Context context, GameContext gameContext) {
        // commit rather than apply: a use or a reward is counted before the caller goes on.
        context.getSharedPreferences("game_context_storage", Context.MODE_PRIVATE).edit()
                .putInt("credits", gameContext.getGameNumber()).commit();
    }
}

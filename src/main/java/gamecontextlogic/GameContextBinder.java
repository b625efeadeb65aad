package gamecontextlogic;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import config.RemoteConfigProvider;
import feature.GameContext;

/**
 * Adds the credits a watched video earns, as the remote configuration sets them, to the user's
 * credits; GameContextFactory.apply stores the result.
 */
public class GameContextBinder {

    /**
     * With no remote configuration the context is left as it is. The long value is narrowed to int
     * before it is added.
     */
    public void bind(FirebaseRemoteConfig remoteConfig, GameContext gameContext) {
        if (remoteConfig == null) {
            return;
        }
        gameContext.setGameNumber(gameContext.getGameNumber() + (int) remoteConfig.getLong(RemoteConfigProvider.REWARD_CREDITS));
    }
}

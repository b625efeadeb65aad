package config;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The remote configuration of the feature credits, with the app's own values as defaults: a new
 * install starts with START_CREDITS credits, a watched video adds REWARD_CREDITS, and each
 * feature use costs the value under its own key.
 */
public abstract class RemoteConfigProvider {
    public static final String START_CREDITS = "start_credits";
    public static final String REWARD_CREDITS = "reward_credits";
    /**
     * The cost of a feature is read under this prefix followed by the feature's name in lower
     * case, e.g. "feature_cost_flip_board_feature".
     */
    public static final String FEATURE_COST_PREFIX = "feature_cost_";

    private static final long DEFAULT_START_CREDITS = 10L;
    private static final long DEFAULT_REWARD_CREDITS = 5L;
    private static final long DEFAULT_FEATURE_COST = 1L;
    private static final long DEFAULT_LEVEL_TWO_FEATURE_COST = 3L;

    public static FirebaseRemoteConfig get(Context context) {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // Until a fetched value is active, these defaults answer, so every feature has a cost even
        // offline.
        remoteConfig.setDefaultsAsync(createDefaults());
        // This is not awaited. For now the returned instance may still answer with the defaults or
        // with earlier activated values.
        remoteConfig.fetchAndActivate();
        return remoteConfig;
    }

    private static Map<String, Object> createDefaults() {
        Map<String, Object> defaults = new HashMap<>();
        defaults.put(START_CREDITS, DEFAULT_START_CREDITS);
        defaults.put(REWARD_CREDITS, DEFAULT_REWARD_CREDITS);
        // By default every Feature costs 1 and every FeatureType costs 3. For example, 10 start
        // credits pay for three saves and leave 1.
        for (features.Feature feature : features.Feature.values()) {
            defaults.put(feature.getCostKey(), DEFAULT_FEATURE_COST);
        }
        for (feature.FeatureType featureType : feature.FeatureType.values()) {
            defaults.put(featureType.getCostKey(), DEFAULT_LEVEL_TWO_FEATURE_COST);
        }
        return defaults;
    }
}

package feature;

import java.util.Locale;

import config.RemoteConfigProvider;

/**
 * The larger features (background analysis of a whole game, saving, undo), which cost more
 * credits per use than the features of features.Feature.
 */
public enum FeatureType {
    GAME_ANALYSIS_BACKGROUND,
    SAVE_GAME_FEATURE,
    UNDO_EDIT_FEATURE;

    /**
     * The remote-config key that holds the cost of one use.
     */
    public String getCostKey() {
        // Locale.ROOT keeps the key ASCII under any device locale; SAVE_GAME_FEATURE gives
        // "feature_cost_save_game_feature".
        return RemoteConfigProvider.FEATURE_COST_PREFIX + name().toLowerCase(Locale.ROOT);
    }
}

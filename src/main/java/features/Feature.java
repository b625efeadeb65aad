package features;

import java.util.Locale;

import config.RemoteConfigProvider;

/**
 * The editing and viewing features whose every use costs credits.
 */
public enum Feature {
    DELETE_ALL_COMMENTARY_FEATURE,
    DELETE_VARIATION_FEATURE,
    EDIT_COMMENT_FEATURE,
    EDIT_MOVE_ASSESSMENT_FEATURE,
    FLIP_BOARD_FEATURE,
    AUTOPLAY_FEATURE,
    TOGGLE_COORDINATES_FEATURE;

    /**
     * The remote-config key that holds the cost of one use.
     */
    public String getCostKey() {
        // Renaming a constant changes its key, so remote values under the old key no longer apply.
        return RemoteConfigProvider.FEATURE_COST_PREFIX + name().toLowerCase(Locale.ROOT);
    }
}

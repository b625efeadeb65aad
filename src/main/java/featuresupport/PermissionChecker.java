package featuresupport;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.ContextThemeWrapper;

import com.brarato.musca.chess.life.ConsumeFeatureResultEvent;
import com.brarato.musca.chess.life.events.RefreshActivityTitleInMainActivityEvent;
import com.brarato.musca.chess.life.events.ShowAdEvent;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.resources2.StringIds;
import app.resources2.StyleIds;
import app.resources2.Strings;
import app.util.AppUtils;
import feature.FeatureType;
import feature.GameContext;
import features.Feature;

/**
 * The feature gate: each use of a gated feature costs credits. With enough credits the use is
 * counted and allowed; otherwise it is refused and a ConsumeFeatureResultEvent asks the screen to
 * offer a video that earns more.
 */
public abstract class PermissionChecker {

    public static boolean isFeatureEnabled(Context context, FirebaseRemoteConfig remoteConfig, Feature feature) {
        return consume(context, remoteConfig, feature.getCostKey());
    }

    public static boolean isFeatureEnabled(Context context, FirebaseRemoteConfig remoteConfig, FeatureType featureType) {
        return consume(context, remoteConfig, featureType.getCostKey());
    }

    /**
     * Synchronized so two uses on different threads cannot spend the same credits.
     */
    private static synchronized boolean consume(Context context, FirebaseRemoteConfig remoteConfig, String costKey) {
        // Without a configuration the cost is unknown and the use is refused.
        if (remoteConfig == null) {
            return false;
        }
        // FirebaseRemoteConfig reads a key with no value as 0, but RemoteConfigProvider sets a
        // default for every Feature and FeatureType key.
        int cost = (int) remoteConfig.getLong(costKey);
        GameContextFactory factory = new GameContextFactory();
        // Credits are read from storage on every use, so a value stored elsewhere, such as a
        // reward, is included.
        GameContext gameContext = factory.create(context, remoteConfig);
        // Equal is enough: 3 credits pay a cost of 3 and leave 0.
        if (gameContext.getGameNumber() >= cost) {
            gameContext.setGameNumber(gameContext.getGameNumber() - cost);
            // Stored before the title event is posted, so anything reading the stored credits then
            // sees the new number.
            factory.apply(context, gameContext);
            AppUtils.postEvent(new RefreshActivityTitleInMainActivityEvent(gameContext.getGameNumber()));
            return true;
        }
        // A refusal spends nothing. The event carries the cost as feature level and the credits
        // left as feature count, which the video dialog shows.
        ConsumeFeatureResultEvent event = new ConsumeFeatureResultEvent();
        event.setConsumed(false);
        event.setFeatureLevel(cost);
        event.setFeatureCount(gameContext.getGameNumber());
        AppUtils.postEvent(event);
        return false;
    }

    /**
     * Tells what the refused use costs and what is left, and offers a video: its button posts a
     * ShowAdEvent.
     */
    public static Dialog createWatchVideoDialog(Context context, ConsumeFeatureResultEvent event) {
        // The message's format arguments are the cost first and the credits left second.
        return new AlertDialog.Builder(new ContextThemeWrapper(context, StyleIds.dialog_theme))
                .setCancelable(true)
                .setTitle(context.getString(Strings.watch_video_title))
                .setMessage(context.getString(Strings.watch_video_message, event.getFeatureLevel(), event.getFeatureCount()))
                .setPositiveButton(context.getString(Strings.watch_video_button), (dialog, which) -> {
                    // Closed before the ad is asked for, so the dialog is not left open behind it.
                    AppUtils.dismissQuietly(dialog);
                    AppUtils.postEvent(new ShowAdEvent());
                })
                .setNegativeButton(context.getString(StringIds.cancel), (dialog, which) -> AppUtils.dismissQuietly(dialog))
                .create();
    }
}

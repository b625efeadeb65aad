/*
 * Exercises the credit accounting behind PermissionChecker, where each feature use spends credits
 * and a refused use posts a ConsumeFeatureResultEvent on the default EventBus. The test subscribes
 * itself to count refusals. It unregisters in finally so later tests on the same bus are not fed
 * these events. Building the game context with GameContextFactory, binding remote config into it
 * and applying it restores enough credits for the refused feature.
 */
package featuresupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brarato.musca.chess.life.ConsumeFeatureResultEvent;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import config.RemoteConfigProvider;
import feature.FeatureType;
import feature.GameContext;
import features.Feature;
import gamecontextlogic.GameContextBinder;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Receives every refusal posted while this test is registered, and is expected to end with
     * exactly one event.
     */
    private final List<ConsumeFeatureResultEvent> refusals = new ArrayList<>();

    @Subscribe
    public void onRefused(ConsumeFeatureResultEvent event) {
        refusals.add(event);
    }

    @Test
    public void usesSpendTheCreditsUntilTheyRunOutAndAWatchedVideoAddsMore() {
        FirebaseRemoteConfig remoteConfig = RemoteConfigProvider.get(context);
        EventBus.getDefault().register(this);
        try {
            // 10 start credits: three saves at 3 each, then one flip at 1, leave nothing.
            for (int i = 0; i < 3; i++) {
                assertTrue(PermissionChecker.isFeatureEnabled(context, remoteConfig, FeatureType.SAVE_GAME_FEATURE));
            }
            assertTrue(PermissionChecker.isFeatureEnabled(context, remoteConfig, Feature.FLIP_BOARD_FEATURE));
            // With the credits at zero autoplay is refused, and the single refusal event reports
            // feature level 1 and a count of 0.
            assertFalse(PermissionChecker.isFeatureEnabled(context, remoteConfig, Feature.AUTOPLAY_FEATURE));
            assertEquals(1, refusals.size());
            assertEquals(1, refusals.get(0).getFeatureLevel());
            assertEquals(0, refusals.get(0).getFeatureCount());

            // The order is create, then bind the remote config values, then apply. After apply the
            // refused feature is allowed again.
            GameContextFactory factory = new GameContextFactory();
            GameContext gameContext = factory.create(context, remoteConfig);
            new GameContextBinder().bind(remoteConfig, gameContext);
            factory.apply(context, gameContext);
            assertTrue(PermissionChecker.isFeatureEnabled(context, remoteConfig, Feature.AUTOPLAY_FEATURE));
            // A context created anew after apply reports game number 4, so apply stored the
            // context rather than only changing the object in hand.
            assertEquals(4, factory.create(context, remoteConfig).getGameNumber());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
}

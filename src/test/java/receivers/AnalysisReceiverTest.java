package receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;

import com.brarato.musca.chess.backgroundanalysis.events.MoveSwitchEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class AnalysisReceiverTest {

    public static class Listener {
        MoveSwitchEvent received;

        @Subscribe
        public void onMoveSwitch(MoveSwitchEvent event) {
            received = event;
        }
    }

    @Test
    public void theServicesBroadcastIsPostedOnTheBus() {
        Context context = RuntimeEnvironment.getApplication();
        // The filter MainActivity registers, and the action and category the service sends with.
        IntentFilter filter = new IntentFilter("com.example.chess.analyzeyourchess.backgroundanalysis");
        filter.addCategory("com.example.chess.analyzeyourchess.service");
        context.registerReceiver(new AnalysisReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        Listener listener = new Listener();
        EventBus.getDefault().register(listener);
        try {
            AppUtils.sendBroadcastIntent(context, "com.example.chess.analyzeyourchess.backgroundanalysis",
                    "com.example.chess.analyzeyourchess.service", new MoveSwitchEvent("e4", 3, "fen", 12, 1));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            EventBus.getDefault().unregister(listener);
        }
        assertEquals(3, listener.received.token);
    }
}

/*
 * Checks that a user's stop and a release each reach the analysis binder once, even though every
 * binder callback posts the event that leads back into the host. The subscriber plays the
 * activity: a stop event calls stopAnalysis and a resumed event calls refresh, both through the
 * host that asInterface wraps around the binder. The counters record how often the binder was
 * called.
 */
package binder;

import static org.junit.Assert.assertEquals;

import com.brarato.musca.chess.backgroundanalysis.events.ActivityResumedEvent;
import com.brarato.musca.chess.backgroundanalysis.events.UserStoppedCurrentBackgroundAnalysisEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import app.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class AnalysisBinderHostTest {

    /** Answers the two events the way the activity does. */
    public static class Activity {
        /**
         * Must be set before register, because the handlers call it as soon as an event arrives.
         */
        AnalysisBinderHost host;

        @Subscribe(threadMode = ThreadMode.BACKGROUND)
        public void handleStop(UserStoppedCurrentBackgroundAnalysisEvent event) {
            host.stopAnalysis();
        }

        @Subscribe(threadMode = ThreadMode.BACKGROUND)
        public void handleResumed(ActivityResumedEvent event) {
            host.refresh();
        }
    }

    @Test
    public void theUsersStopAndTheReleaseReachTheServiceOnceEach() throws Exception {
        AtomicInteger stops = new AtomicInteger();
        AtomicInteger resumes = new AtomicInteger();
        // Each callback counts and then reposts its event, so a host that forwarded its own echo
        // again would push a counter above one.
        AnalysisBinderHost.AnalysisBinder binder = new AnalysisBinderHost.AnalysisBinder() {
            @Override public void runAnalysis(boolean workOnTime, int a, int b, int c, int d) {
            }

            @Override public void onUserStop() {
                stops.incrementAndGet();
                AppUtils.postEvent(new UserStoppedCurrentBackgroundAnalysisEvent());
            }

            @Override public void onActivityResumed() {
                resumes.incrementAndGet();
                AppUtils.postEvent(new ActivityResumedEvent());
            }
        };
        Activity activity = new Activity();
        activity.host = AnalysisBinderHost.AnalysisBinder.asInterface(binder);
        EventBus.getDefault().register(activity);
        try {
            // Off the main thread, the background handlers run on the posting thread before post returns.
            Thread user = new Thread(() -> {
                AppUtils.postEvent(new UserStoppedCurrentBackgroundAnalysisEvent());
                activity.host.release();
            });
            user.start();
            // The join waits at most ten seconds, and the counts are checked afterwards either
            // way.
            user.join(10000);
        } finally {
            // Unregistering in finally keeps this subscriber off the default EventBus for later
            // tests.
            EventBus.getDefault().unregister(activity);
        }
        assertEquals(1, stops.get());
        assertEquals(1, resumes.get());
    }
}

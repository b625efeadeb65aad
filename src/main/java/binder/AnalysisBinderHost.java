package binder;

import android.os.Binder;
import android.os.IBinder;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the activity asks of the bound background analysis service. The service runs in the
 * activity's process, so its binder is the service's own object and no calls are marshalled.
 */
public interface AnalysisBinderHost {

    /** Analyses the stored game: by time (milliseconds) or by depth, each with its first-pass and rescan limit. */
    void startAnalysis(boolean workOnTime, int timeMin, int timeMax, int depthMin, int depthMax);

    /** The user stopped the analysis. */
    void stopAnalysis();

    /** The activity is back in front. */
    void refresh();

    /** The activity has the report; a run waiting for it may end. */
    void release();

    /**
     * The service's side: it implements the three jobs, this class joins the activity's calls
     * to them.
     * <p>
     * onUserStop and onActivityResumed post the events (UserStoppedCurrentBackgroundAnalysisEvent,
     * ActivityResumedEvent) that the service handles, and whose handlers in the activity answer
     * with stopAnalysis and refresh. An answer to an event this binder posted itself ends here;
     * every other call is passed on. Nothing is lost by ending one: the service has the event.
     */
    abstract class AnalysisBinder extends Binder implements AnalysisBinderHost {
        // Events posted here whose answer from the activity has not come back yet.
        private final AtomicInteger stopEchoes = new AtomicInteger();
        /**
         * One counter per event kind, so a pending stop answer never swallows a refresh.
         */
        private final AtomicInteger resumeEchoes = new AtomicInteger();

        public static AnalysisBinderHost asInterface(final IBinder binder) {
            // Only a binder from this process is the host object itself; any other binder gives
            // null.
            return binder instanceof AnalysisBinderHost ? (AnalysisBinderHost) binder : null;
        }

        protected abstract void runAnalysis(boolean workOnTime, int timeForEachProcess, int timeForEachProcessInRescan, int timeForBlackLast, int timeForBlackLastInRescan);

        protected abstract void onUserStop();

        protected abstract void onActivityResumed();

        @Override public void startAnalysis(final boolean workOnTime, final int timeMin, final int timeMax, final int depthMin, final int depthMax) {
            // Passed straight on; starts are not echo-counted.
            runAnalysis(workOnTime, timeMin, timeMax, depthMin, depthMax);
        }

        @Override public void stopAnalysis() {
            // For example, on a user stop the count goes from 0 to 1 and onUserStop runs; the
            // activity's answering stopAnalysis then finds 1, sets 0 and ends here.
            passOn(stopEchoes, this::onUserStop);
        }

        @Override public void refresh() {
            passOn(resumeEchoes, this::onActivityResumed);
        }

        /** Not an answer to a resume, so always passed on; the activity answers its resume with refresh. */
        @Override public void release() {
            // Counted before the call, so the refresh that answers the posted resume is used up
            // even if it arrives before onActivityResumed returns.
            resumeEchoes.incrementAndGet();
            onActivityResumed();
        }

        private static void passOn(final AtomicInteger echoes, final Runnable call) {
            // A waiting echo is used up; otherwise the call posts one event, whose answer is awaited.
            if (echoes.getAndUpdate(n -> n > 0 ? n - 1 : 1) > 0) {
                return;
            }
            call.run();
        }
    }
}

package binder;

import android.os.Binder;
import android.os.IBinder;

import java.util.concurrent.atomic.AtomicBoolean;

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
     * ActivityResumedEvent) whose handlers in the activity call stopAnalysis and refresh in turn.
     * Those handlers run on the bus's background thread and the calls post from it, so the event
     * comes back to them on the same thread, inside the first call: a call made while one is
     * passing on is the answer to its own event and ends there.
     */
    abstract class AnalysisBinder extends Binder implements AnalysisBinderHost {
        private final AtomicBoolean notifying = new AtomicBoolean(false);

        public static AnalysisBinderHost asInterface(final IBinder binder) {
            return binder instanceof AnalysisBinderHost ? (AnalysisBinderHost) binder : null;
        }

        protected abstract void runAnalysis(boolean workOnTime, int timeForEachProcess, int timeForEachProcessInRescan, int timeForBlackLast, int timeForBlackLastInRescan);

        protected abstract void onUserStop();

        protected abstract void onActivityResumed();

        @Override public void startAnalysis(final boolean workOnTime, final int timeMin, final int timeMax, final int depthMin, final int depthMax) {
            runAnalysis(workOnTime, timeMin, timeMax, depthMin, depthMax);
        }

        @Override public void stopAnalysis() {
            notifyOnce(this::onUserStop);
        }

        @Override public void refresh() {
            notifyOnce(this::onActivityResumed);
        }

        @Override public void release() {
            notifyOnce(this::onActivityResumed);
        }

        private void notifyOnce(final Runnable call) {
            if (!notifying.compareAndSet(false, true)) {
                return;
            }
            try {
                call.run();
            } finally {
                notifying.set(false);
            }
        }
    }
}

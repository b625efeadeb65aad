package updates;

/**
 * The state of the live analysis of the engine the app holds: active while the engine pane shows
 * a running analysis (the best-move arrow is drawn only then).
 */
public class AnalysisUpdate {
    /**
     * Volatile so a change made on one thread is seen by others without locking.
     */
    public volatile boolean active;
}

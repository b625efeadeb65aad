package analysis;

import analysis.variation.UciEngine;
import updates.AnalysisUpdate;

/**
 * Holds the one engine the app runs for live analysis, shared by the activities, and the state of
 * its analysis. A newly set engine starts with an inactive analysis; without an engine there is
 * no current update.
 */
public class AnalysisManager {
    /**
     * Created when the class loads, so there is exactly one instance.
     */
    private static final AnalysisManager INSTANCE = new AnalysisManager();

    private volatile UciEngine engine;
    private volatile AnalysisUpdate currentUpdate;

    public static AnalysisManager getInstance() {
        return INSTANCE;
    }

    public UciEngine getEngine() {
        return engine;
    }

    /**
     * Synchronized so that concurrent setters cannot pair one engine with another's update.
     */
    public synchronized void setEngine(UciEngine engine) {
        this.engine = engine;
        // A new engine always starts with a fresh update.
        this.currentUpdate = engine == null ? null : new AnalysisUpdate();
    }

    public AnalysisUpdate getCurrentUpdate() {
        return currentUpdate;
    }
}

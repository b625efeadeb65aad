package analysis.variation;

import analysis.AnalysisManager;

/**
 * Names of the bundled engine and the ends of an engine's life. The bundled engine ships as the
 * native library {@link #getLibraryName()} that the package installer places in the app's
 * nativeLibraryDir; a stored engine whose path is the bundled marker runs it.
 */
public final class EngineLifecycle {
    /** The path that stands for the bundled engine in the engine list and the engine's info. */
    private static final String BUNDLED_ENGINE_PATH = "f9634540-0d6f-4d8d-b45b-c7101fc3c184";
    private static final String LIBRARY_NAME = "libstockfish.so";

    private EngineLifecycle() {
    }

    public static String getEnginePath() {
        // Stored engines are matched against this value, so changing it leaves existing entries no
        // longer naming the bundled engine.
        return BUNDLED_ENGINE_PATH;
    }

    /** The bundled engine's file name in the native library folder. */
    public static String getLibraryName() {
        return LIBRARY_NAME;
    }

    /**
     * The command that runs the bundled engine from the native library folder: a bare name would
     * be looked up on the PATH, not in the process's directory.
     */
    public static String getExecutableName() {
        return "./" + LIBRARY_NAME;
    }

    /** Stops the engine's search and ends its process; a null engine is ignored. */
    public static void shutdown(UciEngine engine) {
        if (engine == null)
            return;
        // The search is stopped before the process is ended.
        engine.stop();
        engine.terminate();
    }

    /** Takes the engine the app holds out of the AnalysisManager and shuts it down. */
    public static void shutdown() {
        AnalysisManager manager = AnalysisManager.getInstance();
        UciEngine engine = manager.getEngine();
        // Cleared first, so getEngine stops returning an engine that is being shut down; the
        // current update is dropped with it.
        manager.setEngine(null);
        shutdown(engine);
    }
}

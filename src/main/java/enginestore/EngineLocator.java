package enginestore;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import analysis.variation.EngineLifecycle;
import app.resources2.R;

import app.storage.GameFileStore;
import engineformat.EngineConfigMapper;
import engines.EngineConfig;

/**
 * Reads and writes the user's engine list, kept in a file of the app's internal storage. While it
 * holds no engine (a fresh install, or the fresh install's clean-up emptied it), it holds the
 * app's bundled engine, selected.
 */
public class EngineLocator {
    private static final String ENGINES_FILE = "engines.json";

    public List<EngineConfig> findEngines(Context context, GameFileStore store) {
        return read(context, store, new EngineConfigMapper());
    }

    /** With append the engines are added after the stored ones, otherwise they replace them. */
    public void writeEngines(Context context, List<EngineConfig> engines, boolean append, GameFileStore store) {
        EngineConfigMapper mapper = new EngineConfigMapper();
        List<EngineConfig> stored = engines;
        if (append) {
            // An empty store reads as the bundled engine, so appending to an empty store writes
            // the bundled engine before the new ones.
            stored = read(context, store, mapper);
            stored.addAll(engines);
        }
        // Without append, an empty list can be written. The next read then gives the bundled
        // engine again.
        store.writeText(context, ENGINES_FILE, mapper.toText(stored));
    }

    private List<EngineConfig> read(Context context, GameFileStore store, EngineConfigMapper mapper) {
        List<EngineConfig> engines = store.fileExists(context, ENGINES_FILE)
                ? mapper.fromText(store.readFileText(context, ENGINES_FILE)) : new ArrayList<>();
        if (engines.isEmpty()) {
            // The bundled engine is added only to the list returned. It reaches the file only when
            // a caller writes that list.
            engines.add(new EngineConfig(EngineLifecycle.getEnginePath(), true, context.getString(R.string.bundled_engine_name)));
        }
        return engines;
    }
}

/*
 * Checks that EngineLocator reads back the engine list it stored, that a store with nothing
 * written yields only the bundled engine, and that the selected engine is found the way the main
 * screen finds it. Two writes run back to back, the second with true as its third argument. The
 * expected list then holds all three entries in write order, so that second write keeps the
 * earlier entries.
 */
package enginestore;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import analysis.variation.EngineLifecycle;
import app.resources2.R;
import app.storage.GameFileStore;
import engines.EngineConfig;

@RunWith(RobolectricTestRunner.class)
public class EngineLocatorTest {

    @Test
    public void storedListIsReadBackAndTheLastSelectedEngineIsTheSelectedOne() {
        Context context = RuntimeEnvironment.getApplication();
        EngineLocator locator = new EngineLocator();
        // Before any write, findEngines gives exactly one entry: the bundled engine at
        // EngineLifecycle's path, selected, and named from the string resource.
        assertEquals(Collections.singletonList(new EngineConfig(EngineLifecycle.getEnginePath(), true,
                context.getString(R.string.bundled_engine_name))), locator.findEngines(context, new GameFileStore()));

        locator.writeEngines(context, Arrays.asList(
                new EngineConfig("/data/engines/first", true, "First"),
                new EngineConfig("/data/engines/second", false, "Second")), false, new GameFileStore());
        // With true here the two entries written above stay, and this one is added after them, as
        // the assertion below expects.
        locator.writeEngines(context, Collections.singletonList(
                new EngineConfig("/usr/games/stockfish", true, "Stockfish 15.1")), true, new GameFileStore());

        List<EngineConfig> engines = locator.findEngines(context, new GameFileStore());
        assertEquals(Arrays.asList(new EngineConfig("/data/engines/first", true, "First"),
                new EngineConfig("/data/engines/second", false, "Second"),
                new EngineConfig("/usr/games/stockfish", true, "Stockfish 15.1")), engines);

        // as MainActivity.findSelectedEngine: the last selected entry of the stored list
        EngineConfig selected = null;
        // Both First and Stockfish are selected. Each pass overwrites selected, so the last
        // selected entry in list order wins, which is Stockfish.
        for (EngineConfig config : locator.findEngines(context, new GameFileStore())) {
            if (config.isSelected()) {
                selected = config;
            }
        }
        assertEquals("/usr/games/stockfish", selected.getPath());
        assertEquals("Stockfish 15.1", selected.getName());
    }
}

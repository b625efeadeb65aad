package scan;

import android.content.Context;

import java.util.List;

import app.engine.discovery.EngineDiscovery;
import app.engine.discovery.EngineInfo;

/**
 * Looks for engines in the engine-provider apps installed on the device.
 */
public abstract class EngineScanner {

    /** The engines the installed providers offer for this device's ABI; empty when there are none. */
    @SuppressWarnings("unchecked")
    public static List<EngineInfo> scan(Context context) {
        // The cast is unchecked: the elements are first checked as EngineInfo when a caller reads
        // them.
        return (List<EngineInfo>) new EngineDiscovery(context).findEngines();
    }
}

package engineformat;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import engines.EngineConfig;
import json.ReportJsonWriter;
import text.StringUtils;

/**
 * The stored form of the engine list: a JSON array of entries with path, selected and name.
 */
public class EngineConfigMapper {

    public String toText(List<EngineConfig> engines) {
        return new ReportJsonWriter().create().toJson(engines);
    }

    /** Empty text (no list stored yet) gives an empty list; the list returned can be changed. */
    public List<EngineConfig> fromText(String text) {
        List<EngineConfig> engines = null;
        if (!StringUtils.isEmpty(text)) {
            // The TypeToken keeps the element type, so entries come back as EngineConfig rather
            // than maps.
            engines = new ReportJsonWriter().create().fromJson(text, new TypeToken<ArrayList<EngineConfig>>() { }.getType());
        }
        // The JSON text "null" makes Gson return null, which also ends as an empty list.
        return engines == null ? new ArrayList<>() : engines;
    }
}

/*
 * Stores a game's tag pairs in an insertion-ordered map, so tags keep the order they were added
 * and a replaced tag keeps its place. Writes use the name exactly as given, while reads go through
 * getTagKey, which matches regardless of case. The named getters are shortcuts for standard tags
 * and return null when the tag is absent.
 */
package game;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import app.util2.PgnTag;
import common.Pair;

/**
 * The tag pairs of one game, in the order they were read.
 */
public class Game implements Serializable {
    private final LinkedHashMap<String, String> headers = new LinkedHashMap<>();

    public void addHeader(Pair<String, String> header) {
        headers.put(header.getFirst(), header.getSecond());
    }

    /**
     * Returns the live map itself, so changes made through it change the game.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * The name under which the tag is stored, whatever its case; the name itself for a new tag.
     */
    public String getTagKey(String name) {
        // Scans in insertion order, so if keys differ only in case, the first one added wins; for
        // example, "event" finds "Event".
        for (String key : headers.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return name;
    }

    public String getTag(String name) {
        return headers.get(getTagKey(name));
    }

    public void setTag(PgnTag tag) {
        headers.put(tag.getKey(), tag.getValue());
    }

    public String getEvent() {
        return getTag("Event");
    }

    public String getSite() {
        return getTag("Site");
    }

    public String getDate() {
        return getTag("Date");
    }

    public String getWhite() {
        return getTag("White");
    }

    public String getBlack() {
        return getTag("Black");
    }

    public String getResult() {
        return getTag("Result");
    }

    public String getFen() {
        return getTag("FEN");
    }

    public String getWhiteFideId() {
        return getTag("WhiteFideId");
    }

    public String getBlackFideId() {
        return getTag("BlackFideId");
    }
}

package app.util2;

/**
 * One tag pair to write into a game's headers.
 */
public class PgnTag {
    private final String key;
    private final String value;

    /**
     * Key and value are stored as given, unchecked and unescaped.
     */
    public PgnTag(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}

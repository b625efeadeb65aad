package uci;

/**
 * Keywords of the UCI commands the app sends (setoption and go).
 */
public final class OptionNames {
    public static final String NAME = "name";
    public static final String VALUE = "value";
    public static final String MOVETIME = "movetime";
    public static final String DEPTH = "depth";
    public static final String INFINITE = "infinite";

    /**
     * Holds only constants; the private constructor keeps the class from being instantiated.
     */
    private OptionNames() {
    }
}

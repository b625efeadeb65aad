package app.values;

/**
 * Search limit holding the depth to search to, stored without any range check.
 */
public class DepthLimit implements SearchLimit{
    /**
     * Public and mutable, so the depth can be changed after construction.
     */
    public int value;

    public DepthLimit(int value) {
        this.value = value;
    }
}

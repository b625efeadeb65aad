package app.values;

/**
 * Search limit holding a single int value, stored without any range check.
 */
public class BlackSideSetting implements SearchLimit{
    public int value;

    public BlackSideSetting(int value) {
        this.value = value;
    }
}

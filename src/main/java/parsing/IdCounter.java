package parsing;

/**
 * Gives out node ids in order, starting from a given value.
 */
public class IdCounter {
    private int nextId;

    public IdCounter() {
        this(0);
    }

    public IdCounter(int start) {
        this.nextId = start;
    }

    /**
     * Returns the next id and moves past it.
     */
    public int next() {
        // Example: new IdCounter(5) gives 5 and then 6, after which current() returns 7.
        return nextId++;
    }

    /**
     * The id the next call to next() gives, that is the number of ids given out when counting
     * started at 0.
     */
    public int current() {
        return nextId;
    }
}

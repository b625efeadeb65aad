package app.values;

/**
 * A limit for one engine search: a time, a depth, or none.
 */
public interface SearchLimit {
}

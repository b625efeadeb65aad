package common;

/**
 * Two values kept together: a tag and its value, a move and its text, a branch and its first move.
 */
public class Pair<A, B> {
    private final A first;
    private final B second;

    /**
     * Neither value is checked or copied. There is no equals override, so two pairs are equal only
     * when they are the same object.
     */
    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<>(first, second);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}

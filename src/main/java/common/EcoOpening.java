package common;

import java.io.Serializable;

/**
 * Two values kept together: a tag and its value, a move and its text, a branch and its first move.
 */
public class EcoOpening<A, B> implements Serializable {
    private final A first;
    private final B second;

    public EcoOpening(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> EcoOpening<A, B> of(A first, B second) {
        return new EcoOpening<>(first, second);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EcoOpening)) {
            return false;
        }
        EcoOpening<?, ?> other = (EcoOpening<?, ?>) o;
        return java.util.Objects.equals(first, other.first) && java.util.Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}

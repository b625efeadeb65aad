/*
 * A SearchLimit holding one mutable long, set at construction.
 */
package app.values;

public class MoveTimeLimit implements SearchLimit{
    public long value;

    public MoveTimeLimit(long value) {
        this.value = value;
    }
}

/*
 * A SearchLimit with no fields; its type alone identifies it.
 */
package app.values;

public class InfiniteLimit implements SearchLimit{
}

/*
 * Supplies the current time in milliseconds through a replaceable interface.
 */
package clock;

public interface Clock {

    long currentTimeMillis();

}

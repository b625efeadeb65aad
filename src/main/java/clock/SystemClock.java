/*
 * Clock backed by System.currentTimeMillis, shared as one lazily created instance returned by
 * getInstance.
 */
package clock;

public class SystemClock implements Clock {

    private static SystemClock instance;

    private SystemClock() {
    }

    public static SystemClock getInstance() {
        if (instance == null) {
            instance = new SystemClock();
        }

        return instance;
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

}

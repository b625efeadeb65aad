/*
 * Executor factories: direct returns one shared enum-backed instance, while serial wraps the given
 * delegate in a new SerialExecutor on each call.
 */
package concurrent;

import java.util.concurrent.Executor;

public abstract class Executors2 {

    public static Executor direct() {
        return DirectExecutor.INSTANCE;
    }

    // runs each task immediately on the calling thread
    private enum DirectExecutor implements Executor {
        INSTANCE;

        @Override public void execute(Runnable command) {
            command.run();
        }
    }

    public static Executor serial(Executor delegate) {
        return new SerialExecutor(delegate);
    }
}

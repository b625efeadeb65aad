/*
 * Contract for starting work tied to a class on a given Executor, reporting to a TaskCallback.
 */
package app.concurrent;

import java.util.concurrent.Executor;

public interface ExecutorLauncher {
    void start(final Class<?> cls, final Executor executor, final TaskCallback callback);
}

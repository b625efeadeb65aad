/*
 * Closes a resource without hiding an earlier failure. With no cause, an exception from close
 * propagates unchanged. With a cause, a close failure is attached to that cause as suppressed and
 * is not thrown.
 */
package app.io;

import java.io.Closeable;

import exceptions.Throwables;

public abstract class Closeables {
    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        // Because of erasure the cast is unchecked at runtime, so any Throwable, checked or not,
        // passes through unchanged.
        throw (T) th;
    }

    public static final void closeFinally(Closeable closeable, Throwable cause) {
        try {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close();
                    return;
                }
                try {
                    closeable.close();
                } catch (Throwable th) {
                    Throwables.addSuppressed(cause, th);
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }
}

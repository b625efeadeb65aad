/*
 * Source of optional session settings. Each getter returns a boxed value that may be null, and the
 * suspending fetchDefault completes immediately with Unit by default.
 */
package app.sessions;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Fetches configuration data from a source.
 */
public interface SessionConfigProvider {
  Double getSamplingRate();

  u9.a_2 getRestartTimeout();

  Boolean getSessionEnabled();

  Object fetchDefault(Continuation continuation);

  public abstract class DefaultImpls {
    public static Object fetchDefault(SessionConfigProvider sessionConfigProvider, Continuation continuation) {
      return Unit.INSTANCE;
    }
  }
}

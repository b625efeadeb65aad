package app.sessions;

import java.util.Map;

import kotlin.coroutines.Continuation;
import l9.p_2;

/**
 * The return value follows Kotlin's suspend-function calling convention.
 */
public interface ConfigUpdater {
  /** Suspending operation; the continuation is passed as the last argument. */
  Object apply(
      Map map,
      p_2 sessionEnabledCallback,
      p_2 sessionSamplingRateCallback,
      Continuation continuation);
}

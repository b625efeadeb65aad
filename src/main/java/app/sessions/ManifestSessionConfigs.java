/*
 * Reads session settings from the application's manifest metadata once, at construction, and
 * serves them through the SessionConfigProvider getters. Each getter returns null when its key is
 * absent, so callers can tell an unset value from one set explicitly.
 */
package app.sessions;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Fetches configuration data from the application's manifest metadata.
 */
public final class ManifestSessionConfigs implements SessionConfigProvider {
  private static final Companion defaultMarker = new Companion(null);
  private final Bundle metadata;
  public ManifestSessionConfigs(Context context) {
    try {
      Bundle metaData;
      PackageManager packageManager = context.getPackageManager();
      ApplicationInfo applicationInfo =
          packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      // An app with no metadata gets Bundle.EMPTY, so the getters can call containsKey without a
      // null check.
      if (applicationInfo.metaData == null) {
        metaData = Bundle.EMPTY;
      } else {
        metaData = applicationInfo.metaData;
      }
      this.metadata = metaData;
    } catch (Throwable e) {
      // getApplicationInfo declares a checked exception. Passing it through rethrow lets it leave
      // the constructor unchanged without a throws clause.
      throw rethrow(e);
    }
  }

  @Override
  public Double getSamplingRate() {
    if (metadata.containsKey("firebase_sessions_sampling_rate")) {
      return metadata.getDouble("firebase_sessions_sampling_rate");
    } else {
      return null;
    }
  }

  @Override
  public Object fetchDefault(Continuation continuation) {
    // Uses the shared default, which returns at once without suspending.
    return SessionConfigProvider.DefaultImpls.fetchDefault(this, continuation);
  }

  @Override
  public u9.a_2 getRestartTimeout() {
    if (metadata.containsKey("firebase_sessions_sessions_restart_timeout")) {
      return u9.a_2.f(u9.c_2.o(metadata.getInt("firebase_sessions_sessions_restart_timeout"), u9.d_2.SECONDS));
    } else {
      return null;
    }
  }

  @Override
  public Boolean getSessionEnabled() {
    if (metadata.containsKey("firebase_sessions_enabled")) {
      return metadata.getBoolean("firebase_sessions_enabled");
    } else {
      return null;
    }
  }

  // Throws the given throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static final class Companion {
    public Companion(DefaultConstructorMarker constructorMarker) {
      this();
    }

    private Companion() {
    }
  }
}

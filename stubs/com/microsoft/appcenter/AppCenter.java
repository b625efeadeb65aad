// Stand-in for App Center: the crash and analytics services are not rebuilt here, so starting
// them starts nothing.
package com.microsoft.appcenter;

import android.app.Application;

public final class AppCenter {

    @SafeVarargs
    public static void start(Application application, String appSecret, Class<?>... services) {
    }
}

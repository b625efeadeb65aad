// Stand-in for App Center Analytics: an analytics service that is not rebuilt here; it records
// nothing.
package com.microsoft.appcenter.analytics;

public class Analytics {

    public static void trackEvent(String name) {
    }
}

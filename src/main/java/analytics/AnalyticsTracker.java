/*
 * Forwards a named event to App Center Analytics, ignoring any exception.
 */
package analytics;

import com.microsoft.appcenter.analytics.Analytics;

public abstract class AnalyticsTracker {

    public static void trackEvent(String name) {
        try {
            Analytics.trackEvent(name);
        } catch (Exception e) {

        }
    }

}

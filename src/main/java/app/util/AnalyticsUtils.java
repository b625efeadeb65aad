/*
 * Logs one selection, named by adapterName, first through FirebaseEvents with the given analytics
 * instance, then through AnalyticsTracker.
 */
package app.util;

import com.google.firebase.analytics.FirebaseAnalytics;

import analytics.AnalyticsTracker;
import analytics.FirebaseEvents;

public abstract class AnalyticsUtils {
    public static void logAnalyticsEvent(FirebaseAnalytics analytics, String adapterName) {
        FirebaseEvents.logItemSelected(analytics, adapterName);
        AnalyticsTracker.trackEvent(adapterName);
    }

}

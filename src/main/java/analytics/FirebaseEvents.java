/*
 * Wraps Firebase Analytics so that neither getting the instance nor logging an item selection lets
 * an exception escape. getFirebaseAnalytics returns null when getInstance throws, and
 * logItemSelected accepts that null and does nothing, so callers can pass the result straight
 * through.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public abstract class FirebaseEvents
{
    private static Bundle createItemBundle(String id) {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", id);
        return bundle;
    }

    public static FirebaseAnalytics getFirebaseAnalytics(Context context) {
        try {
            return FirebaseAnalytics.getInstance(context);
        } catch (Exception e) {
            return null;
        }
    }

    public static void logItemSelected(FirebaseAnalytics firebaseAnalytics, String id) {
        if (firebaseAnalytics != null) {
            try {
                firebaseAnalytics.logEvent("select_content", createItemBundle(id));
            } catch (Exception e) {

            }
        }
    }

}

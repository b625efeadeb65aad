// Stand-in for the MaterialShowcaseView library's PrefsManager: remembers, per sequence id, how
// many of its showcases were already dismissed, so a finished sequence is not shown again.
package uk.co.deanwild.materialshowcaseview;

import android.content.Context;

public class PrefsManager {
    public static final int SEQUENCE_NEVER_STARTED = 0;
    public static final int SEQUENCE_FINISHED = -1;

    private static final String PREFS_NAME = "material_showcaseview_prefs";
    private static final String STATUS = "status_";

    public static void resetAll(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }

    static int getSequenceStatus(Context context, String sequenceId) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(STATUS + sequenceId, SEQUENCE_NEVER_STARTED);
    }

    static void setSequenceStatus(Context context, String sequenceId, int status) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(STATUS + sequenceId, status).apply();
    }
}

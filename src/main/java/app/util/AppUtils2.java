/*
 * Small app helpers that detect whether the installed app has been updated, remember in default
 * shared preferences that the free engine was deleted, and open a package's page in the store app.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

public abstract class AppUtils2 {
    static final String PREF_FREE_ENGINE_DELETION_PERFORMED = "ayc_free_engine_deletion_performed";

    public static boolean isUpdated(Context context) {
        boolean updated = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            // True when the last update time differs from the first install time; a missing
            // package leaves the result false.
            updated = packageManager.getPackageInfo("com.example.chess.analyzeyourchess", 0).firstInstallTime !=
                    packageManager.getPackageInfo("com.example.chess.analyzeyourchess", 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return updated;
    }


    public static void markFreeEngineDeleted(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PREF_FREE_ENGINE_DELETION_PERFORMED, true);
        // commit writes synchronously, so isFreeEngineDeleted sees true right after this returns;
        // its result is ignored.
        editor.commit();
    }

    public static void openPlayStore(Context context, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            // This flag is needed when context is not an Activity; failures such as no app
            // handling market links are swallowed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public static boolean isFreeEngineDeleted(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_FREE_ENGINE_DELETION_PERFORMED, false);
    }
}

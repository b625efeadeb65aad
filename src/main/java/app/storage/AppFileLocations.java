/*
 * Builds File paths under the app's external files directory, its internal files directory and its
 * external cache directory, and creates each parent directory on first use. The result of mkdirs
 * is never checked, so callers get the path whether or not the directory could be made.
 */
package app.storage;

import android.content.Context;

import java.io.File;

public class AppFileLocations {

    /**
     * Synchronized on this instance, so two callers that share the object run the exists check and
     * mkdirs one at a time.
     */
    public synchronized File getAppDirectory(Context context) {
        File root = context.getExternalFilesDir(null);
        File appDirectory = new File(root, "AnalyzeYourChess");

        if (!appDirectory.exists()) {
            appDirectory.mkdirs();
        }

        return appDirectory;
    }

    public File getGameShareImageFile(Context context) {
        File imageDir = new File(context.getFilesDir(), "aycfreeimages");

        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }

        return new File(imageDir, "game_share.gif");
    }

    public File getSavedGameFile(Context context) {
        File appDir = getAppDirectory(context);
        return new File(appDir, "lsc.dat");
    }

    public File getPgnCacheDirectory(Context context) {
        File pgnDirectory = new File(context.getExternalCacheDir(), "pgnfiles");

        if (!pgnDirectory.exists()) {
            pgnDirectory.mkdirs();
        }

        return pgnDirectory;
    }

    public File getPositionShareImageFile(Context context) {
        File imageDir = new File(context.getFilesDir(), "aycfreeimages");

        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }

        return new File(imageDir, "position_share.jpeg");
    }
}

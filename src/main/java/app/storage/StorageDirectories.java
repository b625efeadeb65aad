/*
 * Returns a folder at the root of shared external storage, creating it if it is absent, and the
 * savedGames path inside that folder, which this code does not create.
 */
package app.storage;

import android.os.Environment;

import java.io.File;

public class StorageDirectories {

    public synchronized File getAppDirectory() {
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        File appDirectory = new File(externalStorageDirectory, "AnalyzeYourChess");
        if (!appDirectory.exists()) {
            appDirectory.mkdirs();
        }
        return appDirectory;
    }

    public File getSavedGamesDirectory() {
        File appRoot = getAppDirectory();
        return new File(appRoot, "savedGames");
    }
}

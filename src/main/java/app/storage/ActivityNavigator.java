/*
 * Starts the app's screens from a given activity and applies the keep-screen-on preference to that
 * activity's window. Plain screens open with the forward transition and leave the caller on the
 * back stack. The game list gets two extras and also keeps the caller. The main screen is reached
 * with a load action, one extra whose name the caller chooses, CLEAR_TOP and the back transition,
 * and then the caller is finished. Each public method hands off to one private helper that builds
 * the Intent.
 */
package app.storage;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.brarato.musca.chess.analyzeyourchess.AboutActivity;
import com.brarato.musca.chess.analyzeyourchess.EngineManagementActivity;
import com.brarato.musca.chess.analyzeyourchess.GameListActivity;
import com.brarato.musca.chess.analyzeyourchess.HelpActivity;
import com.brarato.musca.chess.analyzeyourchess.MainActivity;
import com.brarato.musca.chess.analyzeyourchess.SettingsActivity;

import java.io.Serializable;

import app.resources2.AttrIds;

public class ActivityNavigator {

    public void applyKeepScreenSetting(Activity activity) {
        applyKeepScreenOn(activity);
    }

    public void openAbout(Activity activity) {
        launchActivity(activity, AboutActivity.class);
    }

    public void openEngineManagement(Activity activity) {
        launchActivity(activity, EngineManagementActivity.class);
    }

    public void openGameList(Activity activity, Integer gameNumber) {
        launchGameListWithNumber(activity, GameListActivity.class, "PGN_GAME_MARKER", "1",
                "PGN_GAME_NUMBER_OF_FILE", gameNumber, false);
    }

    public void openHelp(Activity activity) {
        launchActivity(activity, HelpActivity.class);
    }

    public void openMainWithPgn(Activity activity, String extraName, Serializable gameNumber) {
        launchMainWithPgn(activity, MainActivity.class, extraName, gameNumber);
    }

    public void openSettings(Activity activity) {
        launchActivity(activity, SettingsActivity.class);
    }

    /**
     * Both branches are needed, because clearing the flag when the preference is off undoes an
     * earlier call on the same window. A missing preference counts as off.
     */
    private void applyKeepScreenOn(Activity activity) {
        boolean keepScreenOn = PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("pref_keep_screen_on", false);

        if (keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void launchActivity(Activity activity, Class<?> activityClass) {
        activity.startActivity(new Intent(activity, activityClass));
        // This runs straight after startActivity so that the custom animation applies to this
        // switch.
        activity.overridePendingTransition(AttrIds.forwardEnter, AttrIds.forwardExit);
    }

    private void launchMainWithPgn(Activity activity, Class<?> activityClass,
                                   String extraName, Serializable extraValue) {
        Intent intent = new Intent(activity, activityClass);
        intent.setAction("com.example.chessapp.intent.action.load.pgn");
        // CLEAR_TOP reuses an instance of the target that is already in the task and closes the
        // activities above it, so a second main screen is not stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(extraName, extraValue);
        activity.startActivity(intent);
        activity.overridePendingTransition(AttrIds.backEnter, AttrIds.backExit);
        // The caller is finished as well, so pressing back from the main screen does not return to
        // it.
        activity.finish();
    }

    private void launchGameListWithNumber(Activity activity, Class<?> activityClass,
                                          String extraName, Serializable extraValue,
                                          String numberKey, Integer gameNumber, boolean finishCurrent) {
        Intent intent = new Intent(activity, activityClass);
        // openGameList passes false, so its list opens above the caller with no CLEAR_TOP and the
        // caller stays alive.
        if (finishCurrent) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intent.putExtra(extraName, extraValue);
        intent.putExtra(numberKey, gameNumber);
        activity.startActivity(intent);
        activity.overridePendingTransition(AttrIds.forwardEnter, AttrIds.forwardExit);
        if (finishCurrent) {
            activity.finish();
        }
    }
}

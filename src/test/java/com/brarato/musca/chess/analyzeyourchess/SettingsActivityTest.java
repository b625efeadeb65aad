/*
 * Opens SettingsActivity and checks that each preference the app reads is present. It then changes
 * several of them, through their dialogs or setters, and reads each one back with the app's own
 * helpers (AppUtils, EngineSettings) or the default SharedPreferences. This shows the values land
 * under the keys those helpers read.
 */
package com.brarato.musca.chess.analyzeyourchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.brarato.musca.chess.componentutils.BoardSelectionDialogPreference;
import com.brarato.musca.chess.componentutils.PieceSelectionDialogPreference;
import com.brarato.musca.chess.componentutils.SliderPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.resources2.IdIds;
import app.util.AppUtils;
import settings.EngineSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Depth-first search of a view tree, the view itself included. It returns the first view of
     * the given type, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The most recently shown dialog. The cast fails if that dialog is not an AlertDialog.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void eachPreferenceIsStoredUnderTheKeyTheAppReads() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        String[] keys = {"pref_board", "pref_chess_set", "pref_arrow", "pref_show_legal_moves", "pref_autoplay_seconds",
                "pref_keep_screen_on", "pref_multi_pv", "pref_short_algebraic_notation", "pref_movelist_zoom_level",
                "pref_analysis_zoom_level", "pref_tutorial_show"};
        for (String key : keys) {
            assertNotNull(key, activity.findPreference(key));
        }
        assertTrue(activity.findPreference("pref_chess_set") instanceof PieceSelectionDialogPreference);

        // board colours: the picker's list, tapped at the fifth theme
        BoardSelectionDialogPreference board = (BoardSelectionDialogPreference) activity.findPreference("pref_board");
        ListView rows = activity.getListView();
        // Tapping row 0 opens the board picker, which assumes pref_board is the first row of the
        // settings list.
        rows.performItemClick(null, 0, 0);
        ListView themes = latestDialog().findViewById(IdIds.VallaNorGrid);
        assertEquals(10, themes.getAdapter().getCount());
        // Position 4 is the fifth theme. Its value is stored as the string "4", and getBoardIndex
        // reads it back as the int 4.
        themes.performItemClick(null, 4, 4);
        // Runs the work posted to the main looper, so the choice is stored before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4", board.getValue());
        assertEquals(4, AppUtils.getBoardIndex(activity));

        // autoplay delay: the slider set to 4 and applied gives five seconds between moves
        ((SliderPreference) activity.findPreference("pref_autoplay_seconds")).showDialog(null);
        // Slider progress 4 comes back as 5000 ms; the value applies only after the positive
        // button is pressed.
        find(latestDialog().getWindow().getDecorView(), SeekBar.class).setProgress(4);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, AppUtils.getAutoplayDelayMillis(activity));

        ((CheckBoxPreference) activity.findPreference("pref_arrow")).setChecked(false);
        assertFalse(AppUtils.isArrowEnabled(activity));
        ((CheckBoxPreference) activity.findPreference("pref_short_algebraic_notation")).setChecked(false);
        // A fresh EngineSettings loads its fields from the activity's preferences, so it sees the
        // unchecked box.
        EngineSettings engine = new EngineSettings();
        engine.load(activity);
        assertFalse(engine.shortAlgebraicNotation);
        ((ListPreference) activity.findPreference("pref_movelist_zoom_level")).setValue("150");
        assertEquals("150", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("pref_movelist_zoom_level", null));
    }
}

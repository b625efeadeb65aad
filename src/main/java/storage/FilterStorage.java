/*
 * Keeps one filter string in app-private shared preferences under a fixed key; loading yields null
 * when nothing is stored or reading fails, and saving ignores any failure.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class FilterStorage {

	private static String filterKey = "filtering_string";

	public static String loadFilter(Context context) {
		try {
			// Load and save must use the same file name.
			SharedPreferences prefs = context.getSharedPreferences("pgn_filtering_storage", Context.MODE_PRIVATE);
			return prefs.getString(filterKey, null);
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveFilter(Context context, String value) {
		try {
			SharedPreferences.Editor editor = context.getSharedPreferences("pgn_filtering_storage", Context.MODE_PRIVATE).edit();
			editor.putString(filterKey, value);
			// apply updates the in-memory preferences at once and writes to disk in the
			// background.
			editor.apply();
		} catch (Exception e) {
		}
	}
}

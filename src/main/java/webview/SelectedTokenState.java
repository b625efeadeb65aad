/*
 * Keeps the selected move token id in a volatile field and copies it to or from a private
 * preferences file only when save or restore is called.
 */
package webview;

import android.content.Context;
import android.content.SharedPreferences;

public class SelectedTokenState {
    public volatile String tokenId;

    public SelectedTokenState() {
        this.tokenId = "";
    }

    public void save(Context context) {
        writeToPrefs(context);
    }

    private void writeToPrefs(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("selected_move_state_storage", Context.MODE_PRIVATE).edit();
        editor.putString("token_id_state", this.tokenId);
        editor.apply();
    }

    public void restore(Context context) {
        readFromPrefs(context);
    }

    private void readFromPrefs(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("selected_move_state_storage", Context.MODE_PRIVATE);
        // A missing key yields the empty string the constructor sets, so a stored empty id and no
        // stored id read back alike.
        this.tokenId = sharedPreferences.getString("token_id_state", "");

    }
}

/*
 * Receives calls from the move list page's JavaScript. Two of them post a WebViewMoveTouchEvent
 * through AppUtils, and one asks the activity to load a game.
 */
package webview;

import android.webkit.JavascriptInterface;

import com.brarato.musca.chess.analyzeyourchess.MainActivity;
import com.brarato.musca.chess.webviewmovelist.events.WebViewMoveTouchEvent;

import app.util.AppUtils;

public class MoveListBridge {

    private final MainActivity activity;

    public MoveListBridge(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, not the UI thread, and get
     * their strings unparsed.
     */
    @JavascriptInterface
    public void jumpToSpecificMove(String moveIndex) {
        AppUtils.postEvent(new WebViewMoveTouchEvent(moveIndex));
    }

    @JavascriptInterface
    public void longPressTokenId(String moveIndex, String variationIndex) {
        AppUtils.postEvent(new WebViewMoveTouchEvent(moveIndex, variationIndex));
    }

    @JavascriptInterface
    public void saveSelectedTokenId(String tokenId) {
        this.activity.loadGameFromUrl(tokenId);
    }

}

package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

import app.util.AppUtils;

/**
 * Takes the background analysis service's broadcasts (AppUtils.sendBroadcastIntent puts the event
 * in the extra "data1") and posts the event on the app's event bus, where the activity handles it.
 */
public class AnalysisReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A broadcast without the extra, or with it under another key, gives null and posts
        // nothing.
        final Serializable event = intent.getSerializableExtra("data1");
        if (event != null) {
            AppUtils.postEvent(event);
        }
    }
}

// Stand-in for AndroidX AppCompat's AppCompatSeekBar: the framework SeekBar.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.SeekBar;

public class AppCompatSeekBar extends SeekBar {

    /**
     * Only the Context constructor exists here, unlike AppCompatSeekBar, so inflating it from XML
     * fails.
     */
    public AppCompatSeekBar(Context context) {
        super(context);
    }
}

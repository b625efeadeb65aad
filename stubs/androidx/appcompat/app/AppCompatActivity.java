// Stand-in for AndroidX AppCompat's AppCompatActivity: the framework Activity, with the support
// action bar calls served by the framework's own action bar.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /**
     * Each call builds a new wrapper, unlike AppCompatActivity, which keeps one action bar.
     */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}

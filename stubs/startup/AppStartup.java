// Stand-in for the third-party SDK start-up the application makes when its process starts
// (analytics and crash reporting); those services are not rebuilt here, so it starts nothing.
package startup;

import android.app.Application;

public class AppStartup {

    public static void initialize(Application application) {
    }
}

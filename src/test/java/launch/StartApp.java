package launch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.brarato.musca.chess.analyzeyourchess.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import analysis.variation.EngineLifecycle;

/**
 * Starts the app as the launcher does, or on the PGN file given as -Dpgn=... as a VIEW intent:
 * places the engine in the app's native library folder as the package installer would, lets the
 * main looper run, writes a screenshot of the window to target/screen.png and prints what the
 * screen shows. Run: mvn -B test -Dtest=StartApp [-Dpgn=/path/to/games.pgn]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** The installer's part: the bundled engine in nativeLibraryDir under EngineLifecycle's name. */
    public static void installEngine() throws Exception {
        android.content.pm.ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // The lib folder under dataDir is created and made the nativeLibraryDir, as the
        // installer's folder would be.
        File libDir = new File(info.dataDir, "lib");
        libDir.mkdirs();
        info.nativeLibraryDir = libDir.getAbsolutePath();
        File engine = new File(libDir, EngineLifecycle.getLibraryName());
        // Needs a Stockfish binary at this host path. REPLACE_EXISTING lets a later run in the
        // same data folder overwrite the copy.
        Files.copy(new File("/usr/games/stockfish").toPath(), engine.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Without the execute bit the engine process cannot be started.
        engine.setExecutable(true);
    }

    /**
     * A new default event bus for the next test: activities earlier tests left in this JVM stay
     * registered on the old one, and Robolectric empties the main looper after each test, so a
     * main-thread delivery the old bus had queued would hold back all later ones.
     */
    public static void newBus() throws Exception {
        java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // With the static field cleared, EventBus.getDefault() builds a new instance on its next
        // call.
        bus.set(null, null);
    }

    /** Lets the main looper and the app's background threads run for the given time. */
    public static void run(long millis) throws Exception {
        // Steps of 100 ms: the real sleep lets background threads progress, then the main looper's
        // clock advances by the same amount. A time that is not a multiple of 100 rounds up, so
        // 8000 gives 80 steps.
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void start() throws Exception {
        installEngine();
        // With the choreographer paused, frame callbacks run only as run() advances the main
        // looper.
        ShadowChoreographer.setPaused(true);
        String pgn = System.getProperty("pgn");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (pgn != null && !pgn.isEmpty()) {
            // Made absolute because Uri.fromFile keeps a relative path as given.
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(pgn).getAbsoluteFile()));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs for 8000 ms unless -Dmillis sets another time.
        run(Long.getLong("millis", 8000));

        View root = activity.getWindow().getDecorView().getRootView();
        // createBitmap throws if the root was never laid out and has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Without a basedir property, the path is relative to the working directory.
        File png = new File(System.getProperty("basedir", "."), "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getTitle() + (activity.isFinishing() ? " (finishing)" : ""));
        print(root);
        System.out.println("== screenshot: " + png);
    }

    private static void print(View view) {
        // A hidden or gone view is skipped along with everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            // Only the last loadDataWithBaseURL call is seen. The head with its styles and scripts
            // is stripped, then the tags, then runs of whitespace.
            String page = shadowOf((WebView) view).getLastLoadDataWithBaseURL() == null ? ""
                    : shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
            System.out.println("[move list] " + page.replaceAll("(?s)<head>.*?</head>", "")
                    .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (!(view instanceof ViewGroup) && view.getClass().getName().contains("chess")) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + view.getWidth() + "x" + view.getHeight());
        }
    }
}

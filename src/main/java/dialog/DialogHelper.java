/*
 * Keeps the rating prompt's state in one private preferences file. init writes the install time
 * and launch count, dismiss writes the opt-out flag, and showDialog reads all three through
 * shouldShow before building an alert from the Builder last passed to configure. The Builder and
 * listener are static and shared by every caller, so configure and setListener affect every later
 * prompt in the app. Both criteria advance only when init runs on each launch.
 */
package dialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ContextThemeWrapper;

import app.resources2.Strings;

/**
 * The rating prompt. init counts the app's launches and remembers the first one; showDialog asks
 * the user to rate the app once the install is at least the builder's number of days old or the
 * app was launched its number of times, unless the user already answered (dismiss).
 */
public abstract class DialogHelper {

    public interface Listener {
        void onShown();

        void onPositive();

        void onNegative();
    }

    /**
     * Holds the two thresholds, fixed at construction, and the optional texts. A title or message
     * left at 0 is not set on the dialog, and dismissible becomes the dialog's cancelable flag.
     */
    public static class Builder {
        private final int installDays;
        private final int launchTimes;
        private boolean dismissible = true;
        private int titleRes;
        private int messageRes;

        public Builder(int installDays, int launchTimes) {
            this.installDays = installDays;
            this.launchTimes = launchTimes;
        }

        public void setDismissible(boolean dismissible) {
            this.dismissible = dismissible;
        }

        public void setTitleRes(int titleRes) {
            this.titleRes = titleRes;
        }

        public void setMessageRes(int messageRes) {
            this.messageRes = messageRes;
        }
    }

    private static final String PREFS = "rating_prompt_storage";
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    /**
     * Defaults to 7 days or 10 launches until configure replaces it. It is volatile so that a
     * prompt on another thread sees the latest Builder.
     */
    private static volatile Builder config = new Builder(7, 10);
    private static volatile Listener listener;

    /**
     * Sets the criteria and texts the prompt uses.
     */
    public static void configure(Builder builder) {
        config = builder;
    }

    /**
     * Counts a launch; the first call also stores the install time.
     */
    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // 0 means no time is stored yet, so only the first call records it and later launches keep
        // the original install time.
        if (prefs.getLong("install_time", 0L) == 0L) {
            editor.putLong("install_time", System.currentTimeMillis());
        }
        // Each call adds one; for example, the tenth init reaches 10, which meets the default
        // launch threshold.
        editor.putInt("launch_times", prefs.getInt("launch_times", 0) + 1);
        editor.apply();
    }

    public static void setListener(Listener newListener) {
        listener = newListener;
    }

    /**
     * The user answered: the prompt is not shown again.
     */
    public static void dismiss(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("opt_out", true).apply();
    }

    public static void showDialog(Context context, int theme) {
        if (!shouldShow(context)) {
            return;
        }
        // Read once so that this dialog's texts and cancel flag all come from a single Builder,
        // even if configure runs in the meantime.
        final Builder current = config;
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, theme));
        if (current.titleRes != 0) {
            builder.setTitle(current.titleRes);
        }
        if (current.messageRes != 0) {
            builder.setMessage(current.messageRes);
        }
        builder.setCancelable(current.dismissible);
        // Neither button stores the opt-out. The answer reaches the caller only through the
        // listener, and dismiss must be called to stop later prompts.
        builder.setPositiveButton(Strings.rateDialogRate, (dialog, which) -> {
            openStorePage(context);
            if (listener != null) {
                listener.onPositive();
            }
        });
        builder.setNegativeButton(Strings.rateDialogLater, (dialog, which) -> {
            if (listener != null) {
                listener.onNegative();
            }
        });
        builder.show();
        // onShown fires after show has been called, not from a dialog callback.
        if (listener != null) {
            listener.onShown();
        }
    }

    private static boolean shouldShow(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean("opt_out", false)) {
            return false;
        }
        // Without a stored install time the default is now, which gives 0 days, so only the launch
        // count can trigger the prompt.
        long installTime = prefs.getLong("install_time", System.currentTimeMillis());
        // Counts whole days, rounded down: an install 6.9 days old counts as 6 and misses a 7-day
        // threshold.
        long days = (System.currentTimeMillis() - installTime) / DAY_MILLIS;
        return days >= config.installDays || prefs.getInt("launch_times", 0) >= config.launchTimes;
    }

    private static void openStorePage(Context context) {
        String packageName = context.getPackageName();
        try {
            // The store app's market link is tried first; when no activity can open it, the web
            // page of the same listing opens instead. NEW_TASK lets a context that is not an
            // activity start either one.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}

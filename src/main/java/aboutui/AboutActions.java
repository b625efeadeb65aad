/*
 * Builds the entries of an about screen: a title header, a version entry and action entries that
 * start intents for email, a web page, help, the store page, sharing, an upgrade page and other
 * apps. Every action entry goes through item, which turns a Runnable into the library's click
 * action. The help, review, share and other-apps entries first log a selection event through
 * FirebaseEvents. The two email entries share sendEmail.
 */
package aboutui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.danielstone.materialaboutlibrary.items.MaterialAboutActionItem;
import com.danielstone.materialaboutlibrary.items.MaterialAboutTitleItem;
import com.google.firebase.analytics.FirebaseAnalytics;

import analytics.FirebaseEvents;
import app.resources2.R;
import app.storage.ActivityNavigator;
import app.util.AppUtils;
import app.util.AppUtils2;

/**
 * The about screen's items; each tap starts the intent its name says.
 */
public abstract class AboutActions {

    private static MaterialAboutActionItem item(Drawable icon, CharSequence text, CharSequence subText, Runnable action) {
        // The null check is needed because evaluating action::run on a null reference throws
        // NullPointerException. A null action sets no click action.
        return new MaterialAboutActionItem.Builder()
                .text(text)
                .subText(subText)
                .icon(icon)
                .setOnClickAction(action == null ? null : action::run)
                .build();
    }

    /**
     * The header takes its text from the app name and header description resources, and no icon is
     * set.
     */
    public static MaterialAboutTitleItem createAppHeader(Activity activity) {
        return new MaterialAboutTitleItem.Builder()
                .text(activity.getString(R.string.app_name))
                .desc(activity.getString(R.string.about_header_desc))
                .build();
    }

    /**
     * The version name from the package, with the version code in brackets when asked for.
     */
    public static MaterialAboutActionItem createVersionItem(Activity activity, Drawable icon, CharSequence text,
                                                            boolean includeVersionCode) {
        // Starts empty so that a failed package lookup leaves a blank subtext instead of throwing.
        String version = "";
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package, and the catch
            // below absorbs it.
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // For example, versionName "2.1" with version code 57 gives "2.1 (57)" when the code
            // is included, and "2.1" when it is not.
            version = info.versionName + (includeVersionCode ? " (" + info.getLongVersionCode() + ")" : "");
        } catch (Exception ignored) {
        }
        // The action is null, so tapping the version entry does nothing.
        return item(icon, text, version, null);
    }

    public static MaterialAboutActionItem createEmailItem(Activity activity, Drawable icon, CharSequence text,
                                                          boolean showAddress, String email, String subject,
                                                          String chooserTitle) {
        // When showAddress is false the subtext is null and the address stays hidden, but a tap
        // still writes to it.
        return item(icon, text, showAddress ? email : null, () -> sendEmail(activity, email, subject, chooserTitle));
    }

    public static MaterialAboutActionItem createFeedbackItem(Activity activity, Drawable icon, CharSequence text,
                                                             CharSequence subText) {
        // The subject is the app name, a space and the feedback subject. The chooser is titled
        // with the entry's own text.
        return item(icon, text, subText, () -> sendEmail(activity, activity.getString(R.string.about_feedback_email),
                activity.getString(R.string.app_name) + " " + activity.getString(R.string.about_feedback_subject),
                text.toString()));
    }

    public static MaterialAboutActionItem createWebsiteItem(Activity activity, Drawable icon, CharSequence text,
                                                            CharSequence subText) {
        // Opens the website resource URL with ACTION_VIEW directly, without a chooser.
        return item(icon, text, subText, () -> activity.startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.about_website_url)))));
    }

    public static MaterialAboutActionItem createHelpItem(Activity activity, FirebaseAnalytics analytics, Drawable icon,
                                                         CharSequence text, CharSequence subText) {
        return item(icon, text, subText, () -> {
            // The event is logged before the help screen is opened.
            FirebaseEvents.logItemSelected(analytics, "visit_help");
            new ActivityNavigator().openHelp(activity);
        });
    }

    /**
     * This app's page in the store, where it can be rated.
     */
    public static MaterialAboutActionItem createReviewItem(Activity activity, FirebaseAnalytics analytics, Drawable icon,
                                                           CharSequence text, CharSequence subText) {
        return item(icon, text, subText, () -> {
            FirebaseEvents.logItemSelected(analytics, "rate_app");
            // Passes this app's own package name, so the store page shown is this app's page.
            AppUtils2.openPlayStore(activity, activity.getPackageName());
        });
    }

    /**
     * Shares a text with the app's store link through the chooser.
     */
    public static MaterialAboutActionItem createShareItem(Activity activity, FirebaseAnalytics analytics, Drawable icon,
                                                          CharSequence text, CharSequence subText, String subject,
                                                          String chooserTitle) {
        return item(icon, text, subText, () -> {
            FirebaseEvents.logItemSelected(analytics, "share_app");
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The package name fills the format argument of the share text resource.
            intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.about_share_text, activity.getPackageName()));
            // The chooser lets the user pick the app that receives the plain-text share.
            activity.startActivity(Intent.createChooser(intent, chooserTitle));
        });
    }

    public static MaterialAboutActionItem createAnalyzeProItem(Activity activity, FirebaseAnalytics analytics,
                                                               Drawable icon, CharSequence text, CharSequence subText) {
        // No event is logged here. The analytics object is handed on to openProUpgradePage
        // instead.
        return item(icon, text, subText, () -> AppUtils.openProUpgradePage(analytics, activity));
    }

    public static MaterialAboutActionItem createOurAppsItem(Activity activity, FirebaseAnalytics analytics,
                                                            Drawable icon, CharSequence text, CharSequence subText) {
        return item(icon, text, subText, () -> {
            FirebaseEvents.logItemSelected(analytics, "our_apps");
            // Opens the other-apps URL resource with ACTION_VIEW after logging the event.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.about_our_apps_url))));
        });
    }

    private static void sendEmail(Activity activity, String email, String subject, String chooserTitle) {
        // A SENDTO intent with a mailto: URI is handled by email apps, and the address is appended
        // after the scheme.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The chooser is shown even when only one email app is installed.
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }
}

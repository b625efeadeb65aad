/*
 * Builds the about screen as a list of cards for the material-about library and attaches analytics
 * to some of its items. onCreate first stores the Firebase analytics handle in a field and then
 * sets up the toolbar. The help, review, share, pro and other-apps item factories receive that
 * field, so they see whatever value it holds when the list is built. Each card builder loads its
 * icons by resource id through loadIcon and its labels through getString. getMaterialAboutList
 * fixes the card order as info, email, share, support and help.
 */
package com.brarato.musca.chess.analyzeyourchess;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.danielstone.materialaboutlibrary.MaterialAboutActivity;
import com.danielstone.materialaboutlibrary.R;
import com.danielstone.materialaboutlibrary.model.MaterialAboutCard;
import com.danielstone.materialaboutlibrary.model.MaterialAboutList;

import app.util.AppUtils;

import app.resources2.IdIds;
import app.resources2.StyleIds;

import aboutui.AboutActions;

import analytics.FirebaseEvents;

public class AboutActivity extends MaterialAboutActivity {

    /**
     * Assigned in onCreate. Only the help, review, share, pro and other-apps items receive it; the
     * website, feedback, version and email items do not.
     */
    private FirebaseAnalytics analytics;

    @Override
    protected CharSequence getActivityTitle() {
        // The same string resource is passed to the toolbar in setupToolbar, so the list title and
        // the toolbar title stay the same.
        return getString(StyleIds.aboutTitle);
    }

    private Drawable loadIcon(int resId) {
        // ContextCompat resolves the drawable against this activity's theme.
        return ContextCompat.getDrawable(AboutActivity.this, resId);
    }

    private MaterialAboutCard buildHelpMenu() {
        return new MaterialAboutCard.Builder()
                .addItem(AboutActions.createHelpItem(this, analytics, loadIcon(IdIds.aboutHelpIcon), getString(StyleIds.aboutHelp), null))
                .addItem(AboutActions.createWebsiteItem(this, loadIcon(IdIds.aboutWebsiteIcon), getString(StyleIds.aboutWebsite), null))
                .addItem(AboutActions.createFeedbackItem(this, loadIcon(IdIds.aboutFeedbackIcon), getString(StyleIds.aboutFeedback), null))
                .build();
    }

    private MaterialAboutCard buildShareMenu() {
        return new MaterialAboutCard.Builder()
                .addItem(AboutActions.createReviewItem(this, analytics, loadIcon(IdIds.aboutReviewIcon), getString(StyleIds.aboutReview), null))
                .addItem(AboutActions.createShareItem(this, analytics, loadIcon(IdIds.aboutShareIcon), getString(StyleIds.aboutShare), null,
                        "Analyze Your Chess", "Share App..."))
                .build();
    }

    private MaterialAboutCard buildInfoMenu() {
        return new MaterialAboutCard.Builder()
                .addItem(AboutActions.createAppHeader(this))
                .addItem(AboutActions.createVersionItem(this, loadIcon(IdIds.aboutVersionIcon), getString(StyleIds.aboutVersion), false))
                .build();
    }

    /**
     * The recipient, subject and chooser-title literals are passed as the factory's last three
     * arguments.
     */
    private MaterialAboutCard buildEmailMenu() {
        return new MaterialAboutCard.Builder()
                .addItem(AboutActions.createEmailItem(this, loadIcon(IdIds.aboutEmailIcon), getString(StyleIds.aboutEmail), false,
                        "support@mail.example", "Analyze Your Chess", "Send Email..."))
                .build();
    }

    private MaterialAboutCard buildSupportMenu() {
        return new MaterialAboutCard.Builder()
                .addItem(AboutActions.createAnalyzeProItem(this, analytics, loadIcon(IdIds.aboutProIcon), getString(StyleIds.aboutPro), null))
                .addItem(AboutActions.createOurAppsItem(this, analytics, loadIcon(IdIds.aboutOurAppsIcon), getString(StyleIds.aboutOurApps), null))
                .build();
    }

    @Override
    protected MaterialAboutList getMaterialAboutList(Context context) {
        // The order of addCard calls is the order the cards appear on screen.
        return new MaterialAboutList.Builder()
                .addCard(buildInfoMenu())
                .addCard(buildEmailMenu())
                .addCard(buildShareMenu())
                .addCard(buildSupportMenu())
                .addCard(buildHelpMenu())
                .build();
    }

    private void setupToolbar() {
        // Every exception is swallowed, so a failure in toolbar setup never stops the activity
        // from starting.
        try {
            // R here is the about library's resource class, not the app's, so this id names the
            // toolbar in the library's own layout.
            Toolbar toolbar = findViewById(R.id.mal_toolbar);
            AppUtils.configureToolbar(this, null, getString(StyleIds.aboutTitle), toolbar);
            // The toolbar is configured with the title first, and the no-title setup runs on it
            // after that.
            AppUtils.setupToolbarNoTitle(this, toolbar);
        } catch (Exception e) {}
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field is set before the toolbar setup and before the analytics-aware items are built
        // from it.
        analytics = FirebaseEvents.getFirebaseAnalytics(this);
        setupToolbar();
    }
}

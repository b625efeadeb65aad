package com.brarato.musca.chess.analyzeyourchess;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import i2.a_2;
import i2.c_2;

import app.util.AppUtils;

import app.resources2.IdIds;
import app.resources2.StyleIds;

import aboutui.AboutActions;

import analytics.FirebaseEvents;

public class AboutActivity extends a_2 {

    private FirebaseAnalytics analytics;

    @Override
    protected CharSequence G() {
        return getString(StyleIds.k1);
    }

    private Drawable loadIcon(int resId) {
        return ContextCompat.getDrawable(AboutActivity.this, resId);
    }

    private m2.a_2 buildHelpMenu() {
        return new m2.a_2.b_2()
                .f(AboutActions.createHelpItem(this, analytics, loadIcon(IdIds.a), getString(StyleIds.a), null))
                .f(AboutActions.createWebsiteItem(this, loadIcon(IdIds.k), getString(StyleIds.b), null))
                .f(AboutActions.createFeedbackItem(this, loadIcon(IdIds.i), getString(StyleIds.b1), null))
                .g();
    }

    private m2.a_2 buildShareMenu() {
        return new m2.a_2.b_2()
                .f(AboutActions.createReviewItem(this, analytics, loadIcon(IdIds.l), getString(StyleIds.c), null))
                .f(AboutActions.createShareItem(this, analytics, loadIcon(IdIds.b), getString(StyleIds.Y1), null,
                        "Analyze Your Chess", "Share App..."))
                .g();
    }

    private m2.a_2 buildInfoMenu() {
        return new m2.a_2.b_2()
                .f(AboutActions.createAppHeader(this))
                .f(AboutActions.createVersionItem(this, loadIcon(IdIds.h), getString(StyleIds.d), false))
                .g();
    }

    private m2.a_2 buildEmailMenu() {
        return new m2.a_2.b_2()
                .f(AboutActions.createEmailItem(this, loadIcon(IdIds.f), getString(StyleIds.H), false,
                        "support@mail.example", "Analyze Your Chess", "Send Email..."))
                .g();
    }

    private m2.a_2 buildSupportMenu() {
        return new m2.a_2.b_2()
                .f(AboutActions.createAnalyzeProItem(this, analytics, loadIcon(IdIds.g), getString(StyleIds.n0), null))
                .f(AboutActions.createOurAppsItem(this, analytics, loadIcon(IdIds.j), getString(StyleIds.C1), null))
                .g();
    }

    /**
     * Sections are added in this order, so the list shows info, email, share, support, then help.
     */
    @Override
    protected m2.b_2 H(Context context) {
        return new m2.b_2.b_3()
                .b(buildInfoMenu())
                .b(buildEmailMenu())
                .b(buildShareMenu())
                .b(buildSupportMenu())
                .b(buildHelpMenu())
                .c();
    }

    /**
     * Any failure while finding or configuring the toolbar is swallowed, so the screen still opens
     * without it.
     */
    private void setupToolbar() {
        try {
            Toolbar toolbar = findViewById(c_2.i);
            AppUtils.configureToolbar(this, null, getString(StyleIds.k1), toolbar);
            AppUtils.setupToolbarNoTitle(this, toolbar);
        } catch (Exception e) {}
    }

    /**
     * Analytics is set here, before the toolbar; the help, share, review and support items hand it
     * on.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseEvents.getFirebaseAnalytics(this);
        setupToolbar();
    }
}

/*
 * Runs the about screen under Robolectric. It gathers every TextView under the decor view, checks
 * that the version text is shown, then taps each row by its label and checks the intent that was
 * started. Several rows start a chooser, so the test unwraps EXTRA_INTENT to reach the inner
 * email, share or feedback intent. The help row starts HelpActivity directly, and that intent is
 * then used to build the help screen.
 */
package com.brarato.musca.chess.analyzeyourchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.resources2.R;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * Depth-first walk that appends every TextView under view, in layout order.
     */
    private static void texts(View view, List<TextView> out) {
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Taps the row showing the given text and returns the intent it started.
     */
    private static Intent tap(AboutActivity activity, int text) {
        List<TextView> all = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), all);
        for (TextView view : all) {
            // Rows are matched on their label's resolved string, so the label text must equal the
            // resource exactly.
            if (view.getText().toString().equals(activity.getString(text))) {
                ((View) view.getParent().getParent()).performClick();
                // getNextStartedActivity removes the intent from the shadow's queue, so each tap
                // reads only the one its own click started.
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        // No row with that label fails the test and names the missing text.
        throw new AssertionError("no row " + activity.getString(text));
    }

    @Test
    public void theCardsShowAndEachItemStartsItsIntent() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        List<TextView> all = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), all);
        // The version name "1.0" must appear on one of the cards.
        assertTrue(all.stream().anyMatch(t -> t.getText().toString().equals("1.0")));

        // The email row starts a chooser; its EXTRA_INTENT holds the mailto intent with the app
        // name as subject.
        Intent email = tap(activity, R.string.about_email).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@mail.example", email.getDataString());
        assertEquals("Analyze Your Chess", email.getStringExtra(Intent.EXTRA_SUBJECT));
        Intent share = tap(activity, R.string.about_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with the app's store path, the same id the review row opens.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.example.chess.analyzeyourchess"));
        assertEquals("market://details?id=com.example.chess.analyzeyourchess",
                tap(activity, R.string.about_review).getDataString());
        assertEquals("market://details?id=com.example.chess.analyzeyourchess.pro",
                tap(activity, R.string.about_pro).getDataString());
        assertEquals(activity.getString(R.string.about_our_apps_url), tap(activity, R.string.about_our_apps).getDataString());
        assertEquals(activity.getString(R.string.about_website_url), tap(activity, R.string.about_website).getDataString());
        Intent feedback = tap(activity, R.string.about_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        // Feedback is a SENDTO intent inside a chooser, unlike share, which uses SEND.
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());

        Intent help = tap(activity, R.string.about_help);
        // The help row names HelpActivity as its component rather than going through a chooser.
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // Building HelpActivity from the intent that was started checks that the help text loads
        // from what the row passed on.
        HelpActivity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        TextView text = helpScreen.findViewById(R.id.help_text);
        assertNotNull(text);
        assertTrue(text.getText().toString().startsWith("Analyze your chess shows chess games"));
    }
}

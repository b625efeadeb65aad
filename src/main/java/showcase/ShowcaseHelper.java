/*
 * Builds the main screen's tutorial steps: each build*Target method gives its target view a
 * MaterialShowcaseView with its own text and the shared dismiss text, all through build.
 * addShowcase only appends a step to a sequence, so the order of those calls sets the order of the
 * steps.
 */
package showcase;

import android.app.Activity;
import android.view.View;

import app.resources2.Strings;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * The steps of the main screen's tutorial: each highlights one view with a short explanation.
 */
public abstract class ShowcaseHelper {

    public static void addShowcase(MaterialShowcaseSequence sequence, MaterialShowcaseView showcaseView) {
        sequence.addSequenceItem(showcaseView);
    }

    public static MaterialShowcaseView buildFirstTarget(Activity activity, View target) {
        return build(activity, target, Strings.showcaseFirstText);
    }

    public static MaterialShowcaseView buildBoardTarget(Activity activity, View target) {
        return build(activity, target, Strings.showcaseBoardText);
    }

    public static MaterialShowcaseView buildSecondTarget(Activity activity, View target) {
        return build(activity, target, Strings.showcaseSecondText);
    }

    public static MaterialShowcaseView buildThirdTarget(Activity activity, View target) {
        return build(activity, target, Strings.showcaseThirdText);
    }

    /**
     * Text resources are looked up through the activity when the step is built; the view is not
     * shown here, only returned for a sequence.
     */
    private static MaterialShowcaseView build(Activity activity, View target, int textRes) {
        return new MaterialShowcaseView.Builder(activity)
                .setTarget(target)
                .setContentText(activity.getString(textRes))
                .setDismissText(activity.getString(Strings.showcaseDismiss))
                .build();
    }
}

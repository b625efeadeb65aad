// Stand-in for AndroidX ConstraintLayout's Guideline: an invisible view of no size that marks a
// fraction of the stand-in ConstraintLayout's height (see ConstraintSet.setGuidelinePercent).
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class Guideline extends View {

    public Guideline(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public Guideline(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }
}

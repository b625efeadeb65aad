// Stand-in for AndroidX ConstraintLayout, for the layouts of this app, which stack their children
// from top to bottom: a vertical LinearLayout whose children take percentages of its height
// through their weights (weightSum 1), as ConstraintSet.constrainPercentHeight sets them.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Unlike ConstraintLayout, the children stack top to bottom whatever their constraints.
 */
public class ConstraintLayout extends LinearLayout {

    public ConstraintLayout(Context context) {
        super(context);
        init();
    }

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setWeightSum(1.0F);
    }
}

// Stand-in for AndroidX ConstraintLayout's ConstraintSet, on the stand-in ConstraintLayout: a
// view's height is either its own or, at MATCH_CONSTRAINT, the percentage of the layout's height
// given by constrainPercentHeight; a view connected to the parent's bottom without a percentage
// takes the height the others leave; a Guideline gives the view above it its percentage.
package androidx.constraintlayout.widget;

import android.view.View;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConstraintSet {
    public static final int PARENT_ID = 0;
    public static final int MATCH_CONSTRAINT = 0;
    public static final int BOTTOM = 4;

    private static class Constraint {
        int height;
        float percentHeight = -1.0F;
        boolean bottomToParentBottom;
        float guidePercent = -1.0F;
    }

    private final Map<Integer, Constraint> constraints = new LinkedHashMap<>();

    /**
     * Copies only height and weight, where ConstraintSet copies all of each child's constraints.
     */
    public void clone(ConstraintLayout layout) {
        constraints.clear();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child.getId() == View.NO_ID) {
                continue;
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
            Constraint constraint = new Constraint();
            constraint.height = params.height;
            if (params.height == MATCH_CONSTRAINT && params.weight > 0) {
                constraint.percentHeight = params.weight;
            }
            constraints.put(child.getId(), constraint);
        }
    }

    private Constraint get(int viewId) {
        Constraint constraint = constraints.get(viewId);
        if (constraint == null) {
            constraint = new Constraint();
            constraints.put(viewId, constraint);
        }
        return constraint;
    }

    public void constrainHeight(int viewId, int height) {
        get(viewId).height = height;
    }

    public void constrainPercentHeight(int viewId, float percent) {
        get(viewId).percentHeight = percent;
    }

    /**
     * A guideline at this fraction of the layout's height gives the view just above it that share.
     */
    public void setGuidelinePercent(int guidelineId, float ratio) {
        get(guidelineId).guidePercent = ratio;
    }

    /**
     * Records only a bottom-to-parent-bottom link and drops every other connection and the margin,
     * which ConstraintSet would store.
     */
    public void connect(int startId, int startSide, int endId, int endSide, int margin) {
        if (startSide == BOTTOM && endId == PARENT_ID && endSide == BOTTOM) {
            get(startId).bottomToParentBottom = true;
        }
    }

    /**
     * Clears only the bottom anchor; ConstraintSet clears whichever anchor it is given.
     */
    public void clear(int viewId, int anchor) {
        if (anchor == BOTTOM) {
            get(viewId).bottomToParentBottom = false;
        }
    }

    /**
     * Writes LinearLayout weights, not constraints: percentages become weights, and a
     * bottom-pinned view without one takes what they leave (0.3 and 0.5 leave 0.2).
     */
    public void applyTo(ConstraintLayout layout) {
        float used = 0.0F;
        for (Constraint constraint : constraints.values()) {
            if (constraint.height == MATCH_CONSTRAINT && constraint.percentHeight >= 0) {
                used += constraint.percentHeight;
            }
        }
        for (Map.Entry<Integer, Constraint> entry : constraints.entrySet()) {
            View child = layout.findViewById(entry.getKey());
            if (child == null || child.getParent() != layout) {
                continue;
            }
            Constraint constraint = entry.getValue();
            if (child instanceof Guideline) {
                int index = layout.indexOfChild(child);
                if (constraint.guidePercent >= 0 && index > 0) {
                    View above = layout.getChildAt(index - 1);
                    LinearLayout.LayoutParams aboveParams = (LinearLayout.LayoutParams) above.getLayoutParams();
                    aboveParams.height = MATCH_CONSTRAINT;
                    aboveParams.weight = constraint.guidePercent;
                    above.setLayoutParams(aboveParams);
                }
                continue;
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
            params.height = constraint.height;
            if (constraint.height != MATCH_CONSTRAINT) {
                params.weight = 0.0F;
            } else if (constraint.percentHeight >= 0) {
                params.weight = constraint.percentHeight;
            } else if (constraint.bottomToParentBottom) {
                params.weight = Math.max(0.0F, 1.0F - used);
            }
            child.setLayoutParams(params);
        }
        layout.requestLayout();
    }
}

/*
 * A LayerDrawable that darkens all its layers while pressed or selected, using a grey DARKEN
 * filter that is lighter or darker depending on the constructor flag. isStateful returns true so
 * the host view passes state changes to onStateChange, which sets or clears the filter.
 */
package app.util;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class SelectableDrawable extends LayerDrawable {
    /**
     * These filters are shared by every instance that chooses the same flag.
     */
    public static final PorterDuffColorFilter lightFilter = new PorterDuffColorFilter(Color.argb(155, 185, 185, 185), PorterDuff.Mode.DARKEN);

    public static final PorterDuffColorFilter darkFilter = new PorterDuffColorFilter(Color.argb(155, 100, 100, 100), PorterDuff.Mode.DARKEN);

    private final ColorFilter colorFilter;

    public SelectableDrawable(boolean dark, Drawable[] layers) {
        super(layers);

        colorFilter = dark ? darkFilter : lightFilter;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean matched = false;
        for (int state : states) {
            if (state == android.R.attr.state_selected || state == android.R.attr.state_pressed) {
                // selected or pressed state
                super.setColorFilter(colorFilter);
                matched = true;
                break;
            }
        }

        // neither selected nor pressed: remove the filter
        if (!matched) {
            // Without this, the darkening would stay after the press or selection ends.
            super.clearColorFilter();
        }

        return super.onStateChange(states);
    }
}

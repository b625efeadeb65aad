/*
 * Exposes ready-made TimeInterpolator instances as static constants, each built once when the
 * class loads and then shared by every caller; LINEAR and DECELERATE come from the Android
 * framework, the other three from the d0 package.
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import d0.c_2;

/**
 * A utility class that hosts several commonly-used {@link TimeInterpolator}s.
 */
public abstract class Interpolators {
    public static final TimeInterpolator LINEAR = new LinearInterpolator();

    public static final TimeInterpolator OVERSHOOT = new d0.b_2();

    public static final TimeInterpolator ANTICIPATE = new d0.a_2();

    public static final TimeInterpolator BOUNCE = new c_2();

    /**
     * A fast-slow movement interpolation.
     */
    public static final TimeInterpolator DECELERATE = new DecelerateInterpolator();
}

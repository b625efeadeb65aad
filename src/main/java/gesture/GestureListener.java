package gesture;

import android.view.MotionEvent;

/**
 * Told of the swipes a GestureHandler recognises: toward the top of the view (its begin) or
 * toward the bottom (its end). Returns whether it consumed the touch.
 */
public interface GestureListener {
    boolean onTouchBegin(MotionEvent event);

    boolean onTouchEnd(MotionEvent event);
}

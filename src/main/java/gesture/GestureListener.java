package gesture;

import android.view.MotionEvent;

/**
 * Told of the swipes a GestureHandler recognises: toward the top of the view or toward the
 * bottom. Returns whether it consumed the touch.
 */
public interface GestureListener {
    /**
     * GestureHandler returns this value from handleTouchEvent.
     */
    boolean onSwipeUp(MotionEvent event);

    boolean onSwipeDown(MotionEvent event);
}

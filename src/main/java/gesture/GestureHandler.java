package gesture;

import android.content.res.Resources;
import android.view.MotionEvent;

/**
 * Recognises a vertical swipe in the touch events it is given. A touch that ends at least
 * 80 dp above or below where it went down, and travels further vertically than horizontally, is
 * a swipe; taps and sideways drags are not.
 */
public class GestureHandler {
    /**
     * Scaled by display density: at density 2.0 the minimum is 160 pixels.
     */
    private static final float SWIPE_DP = 80.0f;
    private GestureListener listener;
    private float downX;
    private float downY;
    private boolean tracking;

    public void setListener(GestureListener listener) {
        this.listener = listener;
    }

    public boolean handleTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tracking = true;
                return false;
            // A second finger or a cancel abandons the gesture, so the next up reports nothing.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                return false;
            case MotionEvent.ACTION_UP:
                if (!tracking || listener == null) {
                    return false;
                }
                // Cleared before the distance check, so one down yields at most one swipe.
                tracking = false;
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                float minimum = SWIPE_DP * Resources.getSystem().getDisplayMetrics().density;
                // Equal vertical and horizontal travel is not a swipe.
                if (Math.abs(dy) < minimum || Math.abs(dy) <= Math.abs(dx)) {
                    return false;
                }
                // Screen y grows downward, so a negative dy is a move toward the top.
                return dy < 0 ? listener.onSwipeUp(event) : listener.onSwipeDown(event);
            default:
                return false;
        }
    }
}

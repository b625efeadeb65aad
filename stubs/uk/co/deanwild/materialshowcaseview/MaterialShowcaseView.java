// Stand-in for the MaterialShowcaseView library's MaterialShowcaseView: a dimming overlay over the
// whole window with a frame around the target view, its text and a dismiss text; a tap dismisses
// it.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {

    interface OnDismissListener {
        void onDismissed(MaterialShowcaseView showcaseView);
    }

    private final Activity activity;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View target;
    private final TextView contentView;
    private final TextView dismissView;
    private OnDismissListener dismissListener;

    MaterialShowcaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        setBackgroundColor(Color.argb(200, 0, 0, 0));
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(6.0F);
        framePaint.setColor(Color.WHITE);
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        contentView = new TextView(activity);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(18.0F);
        dismissView = new TextView(activity);
        dismissView.setTextColor(Color.YELLOW);
        dismissView.setTextSize(16.0F);
        texts.addView(contentView);
        texts.addView(dismissView);
        addView(texts, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL));
        texts.setPadding(48, 48, 48, 48);
    }

    public static class Builder {
        private final MaterialShowcaseView showcaseView;

        public Builder(Activity activity) {
            showcaseView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            showcaseView.target = target;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            showcaseView.contentView.setText(text);
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            showcaseView.dismissView.setText(text);
            return this;
        }

        public MaterialShowcaseView build() {
            return showcaseView;
        }
    }

    void setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }

    void show(long delay) {
        postDelayedOnActivity(() -> {
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }, delay);
    }

    private void postDelayedOnActivity(Runnable runnable, long delay) {
        activity.getWindow().getDecorView().postDelayed(runnable, delay);
    }

    /**
     * Any tap dismisses here; the library, by default, dismisses only on its dismiss text unless
     * dismiss on touch is set.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            dismiss();
        }
        return true;
    }

    private void dismiss() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (dismissListener != null) {
            dismissListener.onDismissed(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (target == null || !target.isShown()) {
            return;
        }
        int[] targetLocation = new int[2];
        int[] ownLocation = new int[2];
        target.getLocationInWindow(targetLocation);
        getLocationInWindow(ownLocation);
        float left = targetLocation[0] - ownLocation[0];
        float top = targetLocation[1] - ownLocation[1];
        // Only a rectangle frame is drawn; the library cuts a shaped hole in the overlay, a circle
        // by default.
        canvas.drawRect(left, top, left + target.getWidth(), top + target.getHeight(), framePaint);
    }
}

// Stand-in for the MaterialShowcaseView library's MaterialShowcaseSequence: shows its showcases
// one after the other, each after the previous one is dismissed, telling the listener which one
// is shown, and remembers in PrefsManager how far the sequence got.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {

    public interface OnSequenceItemShownListener {
        void onShow(MaterialShowcaseView itemView, int position);
    }

    private final Activity activity;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config;
    private OnSequenceItemShownListener onItemShownListener;
    private int position;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView showcaseView) {
        items.add(showcaseView);
        return this;
    }

    public void setOnItemShownListener(OnSequenceItemShownListener listener) {
        this.onItemShownListener = listener;
    }

    public void start() {
        int status = PrefsManager.getSequenceStatus(activity, sequenceId);
        if (status == PrefsManager.SEQUENCE_FINISHED) {
            return;
        }
        position = status;
        showNext();
    }

    private void showNext() {
        if (activity.isFinishing() || position >= items.size()) {
            PrefsManager.setSequenceStatus(activity, sequenceId, PrefsManager.SEQUENCE_FINISHED);
            return;
        }
        MaterialShowcaseView item = items.get(position);
        item.setOnDismissListener(dismissed -> {
            position++;
            PrefsManager.setSequenceStatus(activity, sequenceId, position);
            showNext();
        });
        item.show(config == null ? 0L : config.getDelay());
        if (onItemShownListener != null) {
            onItemShownListener.onShow(item, position);
        }
    }
}

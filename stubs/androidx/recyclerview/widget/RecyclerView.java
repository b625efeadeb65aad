// Stand-in for AndroidX RecyclerView: a ViewGroup that creates and binds a view for each of its
// adapter's items, asks its item decorations for their offsets, and lays the items out in a
// vertical list. It recycles nothing.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {
    private Adapter adapter;
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<Rect> offsets = new ArrayList<>();

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Binds all items at once; this Adapter has no notify methods, so later data changes are not
     * shown as RecyclerView's notifyDataSetChanged would show them.
     */
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        bindAll();
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        requestLayout();
    }

    /**
     * Returns null for a view it did not bind, where RecyclerView throws for a view that is not
     * its direct child.
     */
    public ViewHolder getChildViewHolder(View child) {
        for (ViewHolder holder : holders) {
            if (holder.itemView == child) {
                return holder;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void bindAll() {
        removeAllViews();
        holders.clear();
        if (adapter == null) {
            return;
        }
        for (int position = 0; position < adapter.getItemCount(); position++) {
            // viewType is always 0; RecyclerView passes the adapter's getItemViewType(position).
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            holders.add(holder);
            addView(holder.itemView);
        }
    }

    /**
     * Needs no LayoutManager, unlike RecyclerView.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        offsets.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Rect offset = new Rect();
            for (ItemDecoration decoration : decorations) {
                decoration.getItemOffsets(offset, child, this, new State());
            }
            offsets.add(offset);
            child.measure(MeasureSpec.makeMeasureSpec(width - offset.left - offset.right, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height += offset.top + child.getMeasuredHeight() + offset.bottom;
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = 0;
        for (int i = 0; i < getChildCount() && i < offsets.size(); i++) {
            View child = getChildAt(i);
            Rect offset = offsets.get(i);
            top += offset.top;
            child.layout(offset.left, top, offset.left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            top += child.getMeasuredHeight() + offset.bottom;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    public static class State {
    }
}

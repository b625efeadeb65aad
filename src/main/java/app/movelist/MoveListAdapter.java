/*
 * Shows a list of MoveItem in a RecyclerView and leaves layout choice, holder creation and binding
 * to an ItemDelegate, keyed by each item's view type. The adapter keeps its own list, which
 * updateItems replaces after diffing old against new with NodeDiffCallback, so only changed rows
 * are redrawn. Stable ids come from each item's UUID string.
 */
package app.movelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.UUID;

import holder.MoveViewHolder;
import item.MoveItem;
import delegate.ItemDelegate;

public class MoveListAdapter extends RecyclerView.Adapter<MoveViewHolder> {
    private Context context;
    private ArrayList<MoveItem> items = new ArrayList<>();
    private ItemDelegate listener;

    MoveListAdapter(ArrayList<MoveItem> items, ItemDelegate listener) {
        setHasStableIds(true);
        this.items.clear();
        this.items.addAll(items);
        this.listener = listener;
    }

    public void updateItems(ArrayList<MoveItem> newItems) {
        // The diff must be computed before the list is cleared, because NodeDiffCallback reads
        // this same items list as its old side.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new NodeDiffCallback(items, newItems));
        items.clear();
        items.addAll(newItems);
        result.dispatchUpdatesTo(MoveListAdapter.this);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        UUID uuid = UUID.fromString(items.get(position).getUuid());
        // Keeps the UUID's high 64 bits with the sign bit cleared, so the stable id is never
        // negative; two UUIDs that share those bits would get the same id.
        return uuid.getMostSignificantBits() & 0x7fffffffffffffffL;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder(MoveViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void bindItem(MoveViewHolder holder, int position) {
        listener.bindViewHolder(getItemViewType(position), holder, items.get(position), context);
    }

    @Override
    public MoveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The Context is saved here for bindItem, which relies on a holder having been created
        // first.
        context = parent.getContext();

        if (!(parent instanceof RecyclerView)) {
            throw new RuntimeException("Not bound to RecyclerView");
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(listener.getLayoutId(viewType), parent, false);
        view.setFocusable(true);
        return listener.createViewHolder(viewType, view);
    }
}

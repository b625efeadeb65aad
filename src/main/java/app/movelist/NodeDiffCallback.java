/*
 * Tells DiffUtil how two MoveItem lists relate: two items are the same when their UUIDs are equal,
 * and keep the same contents when their ids are equal. The lists are held by reference, not
 * copied.
 */
package app.movelist;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import item.MoveItem;

public class NodeDiffCallback extends DiffUtil.Callback {
    List<MoveItem> oldItems;
    List<MoveItem> newItems;

    public NodeDiffCallback(List<MoveItem> oldItems, List<MoveItem> newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
            final MoveItem oldProduct = oldItems.get(oldPosition);
            final MoveItem newProduct = newItems.get(newPosition);
            // Only the id is compared, so an item whose other fields change under the same id is
            // not reported as changed.
            return oldProduct.getId().equals(newProduct.getId());
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
            final MoveItem oldProduct = oldItems.get(oldPosition);
            final MoveItem newProduct = newItems.get(newPosition);
            return oldProduct.getUuid().equals(newProduct.getUuid());
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }
}

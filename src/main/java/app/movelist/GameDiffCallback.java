/*
 * Tells DiffUtil how two lists of MaterialAboutCard relate. Two cards are the same item when their
 * UUIDs are equal. They keep the same contents only when their toString results match and their
 * item lists hold equal ids in the same order. Both lists are kept by reference, so the diff sees
 * whatever they hold when DiffUtil queries them.
 */
package app.movelist;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import materialabout.MaterialAboutCard;

public class GameDiffCallback extends DiffUtil.Callback {
    List<MaterialAboutCard> oldItems;
    List<MaterialAboutCard> newItems;

    public GameDiffCallback(List<MaterialAboutCard> oldItems, List<MaterialAboutCard> newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        final MaterialAboutCard oldCard = oldItems.get(oldPosition);
        final MaterialAboutCard newCard = newItems.get(newPosition);
        boolean theSame = oldCard.toString().equals(newCard.toString());

        // A different item count, or any index whose ids differ, means changed contents even when
        // toString matched; item ids a,b against b,a gives false.
        if (oldCard.getItems().size() == newCard.getItems().size()) {
            for (int i = 0; i < oldCard.getItems().size(); i++) {
                if (!oldCard.getItems().get(i).getId().equals(newCard.getItems().get(i).getId())) {
                    return false;
                }
            }
        } else {
            return false;
        }

        return theSame;
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        final MaterialAboutCard oldCard = oldItems.get(oldPosition);
        final MaterialAboutCard newCard = newItems.get(newPosition);
        return oldCard.getUuid().equals(newCard.getUuid());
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

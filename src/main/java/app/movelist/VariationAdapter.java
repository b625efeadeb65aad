/*
 * Shows MaterialAboutCard objects as cards in a RecyclerView, and each card holds its own nested
 * RecyclerView of moves driven by a MoveListAdapter. bindCard applies the card's background and
 * title, falling back to defaults when a color is 0. It then hands the card's items to the nested
 * adapter, which diffs them itself. updateItems diffs whole cards with GameDiffCallback and stores
 * clones of the new cards. Stable ids come from each card's UUID.
 */
package app.movelist;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.UUID;

import resources.Ids;
import resources.Layouts;
import materialabout.MaterialAboutCard;
import materialabout.MaterialAboutList;
import delegate.ItemDelegate;

public class VariationAdapter extends RecyclerView.Adapter<VariationAdapter.VariationViewHolder> {

    private Context context;
    private ArrayList<MaterialAboutCard> items = new ArrayList<>();
    private ItemDelegate listener;

    /**
     * The initial cards are taken from the MaterialAboutList as they are, without the cloning that
     * updateItems does.
     */
    public VariationAdapter(MaterialAboutList list, ItemDelegate listener) {
        setHasStableIds(true);
        this.items.clear();
        this.items.addAll(list.getCards());
        this.listener = listener;
    }

    public void bindCard(VariationViewHolder holder, int position) {
        MaterialAboutCard card = items.get(position);

        View root = holder.root;
        if (root instanceof CardView) {
            CardView cardView = (CardView) root;
            int backgroundColor = card.getCardColor();
            // A card color of 0 means none was set, so the CardView's own default background color
            // is used instead.
            if (backgroundColor != 0) {
                cardView.setBackgroundColor(backgroundColor);
            } else {
                cardView.setBackgroundColor(cardView.getCardBackgroundColor().getDefaultColor());
            }
        }
        CharSequence title = card.getTitle();
        int titleRes = card.getTitleRes();
        // Visibility is reset first because a recycled holder may still have its title hidden from
        // an earlier card.
        holder.title.setVisibility(View.VISIBLE);
        if (title != null) {
            holder.title.setText(title);
        } else if (titleRes != 0) {
            holder.title.setText(titleRes);
        } else {
            holder.title.setVisibility(View.GONE);
        }
        int titleColor = card.getTitleColor();
        // The color is only applied while the title is shown; a 0 color falls back to the text
        // colors the title had when its holder was built.
        if (holder.title.getVisibility() == View.VISIBLE) {
            if (titleColor != 0) {
                holder.title.setTextColor(titleColor);
            } else {
                holder.title.setTextColor(holder.defaultTitleColors);
            }
        }
        // The nested adapter diffs against its own list of moves, so rebinding a card only redraws
        // the moves that changed.
        holder.nestedAdapter.updateItems(card.getItems());
    }

    @Override
    public VariationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context must be set before the holder is built, because the holder's constructor
        // passes it to its LinearLayoutManager.
        context = parent.getContext();

        if (!(parent instanceof RecyclerView)) {
            throw new RuntimeException("Not bound to RecyclerView");
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(Layouts.card, parent, false);
        view.setFocusable(true);
        return new VariationViewHolder(view);
    }

    public void updateItems(ArrayList<MaterialAboutCard> newItems) {
        // Diffing comes first because GameDiffCallback holds this items list as its old side; the
        // new cards are then stored as clones rather than the caller's objects.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new GameDiffCallback(items, newItems));
        items.clear();
        for (MaterialAboutCard item: newItems) {
            items.add(item.clone());
        }
        result.dispatchUpdatesTo(VariationAdapter.this);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        UUID uuid = UUID.fromString(items.get(position).getUuid());
        // Uses the same scheme as MoveListAdapter: the UUID's high 64 bits with the sign bit
        // cleared.
        return uuid.getMostSignificantBits() & 0x7fffffffffffffffL;
    }

    @Override
    public void onBindViewHolder(VariationViewHolder holder, int position) {
        bindCard(holder, position);
    }

    /**
     * The holder is not static, because its constructor reads the adapter's listener and context.
     */
    class VariationViewHolder extends RecyclerView.ViewHolder {
        final View root;
        final RecyclerView movesList;
        final TextView title;
        final ColorStateList defaultTitleColors;
        MoveListAdapter nestedAdapter;

        VariationViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(Ids.card);
            title = itemView.findViewById(Ids.card_title);
            // Captured before any color is applied, so bindCard can restore the title's original
            // colors.
            defaultTitleColors = title.getTextColors();
            movesList = itemView.findViewById(Ids.card_recycler_view);
            nestedAdapter = new MoveListAdapter(new ArrayList<>(), listener);
            movesList.setLayoutManager(new LinearLayoutManager(context));
            movesList.setAdapter(nestedAdapter);
            // Nested scrolling is turned off so the inner move list does not scroll on its own
            // inside the outer list.
            movesList.setNestedScrollingEnabled(false);
        }
    }
}

/*
 * Shows GameListItem rows in a RecyclerView, styling each row with cached Roboto fonts and a
 * ripple background whose base shade alternates by row. Binding, item counts, positions passed to
 * the click listener and findSelectedPosition all index visibleGames, which filter replaces with a
 * subset of games. filter does not notify observers, so the shown rows change only once observers
 * are notified elsewhere. Selection is kept as a game number rather than a position, so it still
 * finds the right row after filtering.
 */
package app.moves;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import fonts.FontLoader;
import app.resources2.DrawableIds;
import app.resources2.StringIds;
import text.StringUtils;

/**
 * Adapter over GameListItem rows: games holds every item, visibleGames the filtered subset
 * actually shown.
 */
public class MoveListAdapter extends RecyclerView.Adapter<MoveListAdapter.MoveViewHolder> {
    /**
     * Loaded once per process by getTypeface and shared by every adapter and by
     * HighlightDecoration.
     */
    private static Typeface blackTypeface;
    private static Typeface mediumTypeface;
    public static final int highlightColor = Color.parseColor("#B2DFDB");
    public static final int plainColor = Color.parseColor("#E0E0E0");

    /**
     * The full, unfiltered list; filter always rebuilds from it, and the adapter never replaces
     * it.
     */
    private ArrayList games;
    /**
     * filter replaces this list wholesale rather than changing it in place, so a reader holding
     * the old list never sees it half built.
     */
    private volatile ArrayList visibleGames;
    /**
     * Null means no game is selected; otherwise it is compared with GameListItem.getGameNumber.
     */
    private Integer selectedGameNumber;
    private OnItemClickListener listener;

    public MoveListAdapter(ArrayList games, Integer selectedGameNumber, OnItemClickListener listener) {
        this.games = games;
        // Separate copy, so the visible list can be replaced without touching games.
        this.visibleGames = new ArrayList(this.games);
        this.selectedGameNumber = selectedGameNumber;
        this.listener = listener;
    }

    @Override
    public MoveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        View itemView = LayoutInflater.
                from(context).
                inflate(DrawableIds.moveListItem, parent, false);

        MoveViewHolder viewHolder = new MoveViewHolder(itemView, listener);

        TextView tv = viewHolder.primaryText;
        Typeface selectedTypeface = getTypeface(context, "Roboto-Black.ttf");
        tv.setTypeface(selectedTypeface);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

        TextView tv2 = viewHolder.secondaryText;
        selectedTypeface = getTypeface(context, "Roboto-Medium.ttf");
        tv2.setTypeface(selectedTypeface);
        tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        return viewHolder;
    }

    /**
     * Any name other than Roboto-Black.ttf, compared ignoring case, yields the medium font. The
     * first caller's context does the load, and synchronization keeps two threads from loading the
     * same font twice.
     */
    public synchronized static Typeface getTypeface(Context context, String typefaceToLoad) {
        if ("Roboto-Black.ttf".equalsIgnoreCase(typefaceToLoad)) {
            if (blackTypeface == null) {
                blackTypeface = FontLoader.load(context, "Roboto-Black.ttf");
            }
            return blackTypeface;
        }

        if (mediumTypeface == null) {
            mediumTypeface = FontLoader.load(context, "Roboto-Medium.ttf");
        }
        return mediumTypeface;
    }

    private void applyRipple(View view, int bgColor, int rippleColor) {
        try {
            // A single enabled state maps to rippleColor, and the plain GradientDrawable with
            // square corners paints bgColor beneath the ripple.
            ColorStateList colorStateList =  new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}}, new int[]{rippleColor});
            Drawable contentDrawable = new GradientDrawable();
            ((GradientDrawable) contentDrawable).setCornerRadius(0);
            ((GradientDrawable) contentDrawable).setColor(bgColor);
            RippleDrawable rippleDrawable = new RippleDrawable(colorStateList, contentDrawable, null);

            view.setBackground(rippleDrawable);
        } catch (Exception ignored) {
        }
    }

    /**
     * Index in visibleGames of the item whose game number equals selectedGameNumber, or -1 when
     * nothing is selected or the item is filtered out.
     */
    public int findSelectedPosition() {
        if (selectedGameNumber == null) {
            return -1;
        }

        int length = visibleGames.size();
        for (int i = 0; i < length; i++) {
            GameListItem item = (GameListItem) visibleGames.get(i);

            // Example: visible game numbers 4, 7, 9 with selectedGameNumber 7 return 1.
            if (item.getGameNumber() == selectedGameNumber) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void onBindViewHolder(MoveViewHolder holder, int position) {
        bindMoveViewHolder(holder, position);
    }

    public void bindMoveViewHolder(MoveViewHolder holder, int position) {
        try {
            GameListItem listItem = (GameListItem) visibleGames.get(position);
            holder.primaryText.setText(listItem.getFirstName());
            holder.secondaryText.setText(listItem.getSecondName());
            // This is the same rule findSelectedPosition uses; HighlightDecoration reads this flag
            // to color the row.
            holder.selected = (selectedGameNumber != null && listItem.getGameNumber() == selectedGameNumber);

            // Shading follows the visible position: rows 0, 2 and 4 are white and rows 1 and 3 use
            // highlightColor, so filtering reshuffles the stripes. An out-of-range position throws
            // before this point, and the catch leaves the holder's old content.
            applyRipple(holder.itemView, position % 2 == 1 ? highlightColor : Color.WHITE, plainColor);
        } catch (Exception ignored) {
        }
    }

    @Override
    public int getItemCount() {
        return visibleGames.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public static class MoveViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private OnItemClickListener clickListener;
        public TextView primaryText;
        public TextView secondaryText;
        public boolean selected;

        public MoveViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            // These ids are the reverse of HighlightDecoration's naming: here primaryText is
            // titleText and secondaryText is detailText.
            primaryText = (TextView) itemView.findViewById(StringIds.titleText);
            secondaryText = (TextView) itemView.findViewById(StringIds.detailText);
            this.clickListener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            try {
                // The position can be RecyclerView.NO_POSITION when the holder is no longer bound;
                // it is passed on as is, and a null listener's exception is swallowed.
                clickListener.onItemClick(getAdapterPosition());
            } catch (Exception ignored) {
            }
        }
    }

    public void filter(String charSequence) {
        // An empty query restores every game as a fresh copy.
        if (StringUtils.isEmpty(charSequence)) {
            try {
                visibleGames = new ArrayList(games);
            } catch (Exception ignored) {
            }
            return;
        }

        String newSequence = charSequence;
        // Result shorthands, in any case, are rewritten to a spaced form before matching. For
        // example, 0-1 becomes 0 - 1 and 1/2-1/2 becomes ½ - ½.
        if (StringUtils.equalsIgnoreCase(charSequence, "1-0")) {
            newSequence = "1 - 0";
        } else if (StringUtils.equalsIgnoreCase(charSequence, "0-1")) {
            newSequence = "0 - 1";
        } else if (StringUtils.equalsIgnoreCase(charSequence, "1/2-1/2")) {
            newSequence = Character.toString('½') + " - " + Character.toString('½');
        }

        ArrayList filteredList = new ArrayList();
        GameListItem gameListItem;

        for (Object obj : games) {
            gameListItem = (GameListItem) obj;

            // Each game is added at most once, even when both names match, and the filtered list
            // keeps the order of games.
            if (StringUtils.containsIgnoreCase(gameListItem.getSecondName(), newSequence)) {
                filteredList.add(gameListItem);
            } else if (StringUtils.containsIgnoreCase(gameListItem.getFirstName(), newSequence)) {
                filteredList.add(gameListItem);
            }
        }

        visibleGames = filteredList;
    }

    public ArrayList getVisibleGames() {
        return visibleGames;
    }
}

/*
 * Restyles each row of the move list whenever RecyclerView asks this decoration for item offsets.
 * The offsets stay as the base class sets them, and the call serves as a hook to rewrite the row's
 * texts with spans. Rows whose MoveListAdapter holder is marked selected get an accent color on
 * both texts. On every row, the detail text up to PgnListLoader.separator is hidden and set in
 * Roboto Black at 17sp.
 */
package app.moves;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.brarato.musca.chess.fonts.CustomTypefaceSpan;

import analysis.annotation.PgnListLoader;

import app.resources2.StringIds;
import app.util.AppUtils;

public class HighlightDecoration extends RecyclerView.ItemDecoration {
    private static final int accentColor = Color.parseColor("#C2185B");

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        try {
            super.getItemOffsets(outRect, view, parent, state);

            // Any failure here, such as a holder of another type, is swallowed by the catch and
            // the row keeps its current text.
            MoveListAdapter.MoveViewHolder viewHolder = (MoveListAdapter.MoveViewHolder) parent.getChildViewHolder(view);

            applyHighlight(viewHolder != null && viewHolder.selected, view);
        } catch (Exception ignored) {
        }
    }

    private void applyHighlight(boolean selected, View view) {
        try {
            // This is the view with id detailText, which MoveViewHolder exposes as secondaryText;
            // copying its text into a builder keeps any spans already on it.
            final AppCompatTextView primaryText = view.findViewById(StringIds.detailText);
            CharSequence primaryTextCS = primaryText.getText();
            SpannableStringBuilder primaryTextSSB = new SpannableStringBuilder(primaryTextCS);
            if (selected) {
                AppCompatTextView secondaryText = view.findViewById(StringIds.titleText);
                SpannableStringBuilder secondarySSB = new SpannableStringBuilder(secondaryText.getText());
                secondarySSB.setSpan(new ForegroundColorSpan(accentColor), 0, secondarySSB.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                secondaryText.setText(secondarySSB);

                primaryTextSSB.setSpan(new ForegroundColorSpan(accentColor), 0, primaryTextSSB.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            // When the separator is absent, indexOf returns -1 and the next setSpan throws. The
            // catch then leaves detailText unchanged, while titleText may already carry the accent
            // color.
            int separatorIndex = TextUtils.indexOf(primaryTextSSB, PgnListLoader.separator);
            primaryTextSSB.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, separatorIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            Typeface selectedTypeface = MoveListAdapter.getTypeface(view.getContext(), "Roboto-Black.ttf");
            primaryTextSSB.setSpan(new CustomTypefaceSpan(selectedTypeface), 0, separatorIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            int primarySpSize = (int) AppUtils.spToPx(view.getResources(), 17);
            primaryTextSSB.setSpan(new AbsoluteSizeSpan(primarySpSize), 0, separatorIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            primaryText.setText(primaryTextSSB);
        } catch (Exception ignored) {
        }
    }
}

/*
 * Supplies the tag editor's list rows from a list of TagPair items, showing each row's name and
 * value in a medium font. The list is held by reference and never copied. Edits the dialogs make
 * to its items therefore show after notifyDataSetChanged, and saveTagPairs reads those same
 * objects through getItems.
 */
package app.tagpairs.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import androidx.appcompat.widget.AppCompatTextView;

import app.resources2.DrawableIds;
import app.resources2.StringIds;

import fonts.FontLoader;

import java.util.List;

public class TagPairAdapter extends BaseAdapter implements ListAdapter
{
    private Context context;
    private List items;
    private final Typeface typeface;
    
    /**
     * The font is loaded once here. If that load returns null, getTypeface tries again on each
     * row.
     */
    public TagPairAdapter(final Context context, final List items) {
        this.context = context;
        this.items = items;
        this.typeface = FontLoader.load(context, "Roboto-Medium.ttf");
    }
    
    private Typeface getTypeface() {
        if (this.typeface == null) {
            return FontLoader.load(this.context, "Roboto-Medium.ttf");
        }
        return this.typeface;
    }
    
    /**
     * Returns the live backing list and not a copy.
     */
    public List getItems() {
        return this.items;
    }
    
    @Override
    public int getCount() {
        return this.items.size();
    }
    
    @Override
    public Object getItem(final int position) {
        return this.items.get(position);
    }
    
    @Override
    public long getItemId(final int position) {
        // Rows have no stable ids of their own, so an item's id is its position.
        return position;
    }
    
    @Override
    public View getView(final int position, final View view, final ViewGroup viewGroup) {
        // A new row is inflated from the layout on every call, and the recycled view argument is
        // not used.
        final View row = ((LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(DrawableIds.tagPairItem, viewGroup, false);
        final TagPair tagPair = (TagPair)this.items.get(position);
        final AppCompatTextView nameView = row.findViewById(StringIds.tagNameText);
        final AppCompatTextView valueView = row.findViewById(StringIds.tagValueText);
        final Typeface typeface = this.getTypeface();
        nameView.setTypeface(typeface);
        valueView.setTypeface(typeface);
        // The value view is tagged with its row position as an Integer.
        valueView.setTag(position);
        nameView.setText(tagPair.getTagName());
        valueView.setText(tagPair.getTagValue());
        return row;
    }
}

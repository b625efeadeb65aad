/*
 * Fills a list of board styles, one row per name, each row showing a title, a preview image and a
 * check mark on the selected row. Previews come from the drawables array when it is non-null,
 * drawn on the dark square color of the board theme chosen in shared preferences; otherwise they
 * come from the bitmaps array. The theme is read once, in the constructor.
 */
package app.vallanor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources2.R;
import app.theme.BoardTheme;

/**
 * List adapter for choosing a boardIndex style; it shows drawables when given, otherwise bitmaps.
 */
public class BoardStyleAdapter extends BaseAdapter {

    /**
     * names sets the row count; drawables or bitmaps must hold at least as many entries, indexed
     * by row.
     */
    private CharSequence[] names;
    private Drawable[] drawables;
    private Bitmap[] bitmaps;
    private BoardTheme style;
    private Context context;
    private int selectedIndex;

    public BoardStyleAdapter(Context context, CharSequence[] names, Drawable[] drawables, Bitmap[] bitmaps, int index) {
        this.names = names;
        this.context = context;
        this.drawables = drawables;
        this.bitmaps = bitmaps;
        selectedIndex = index;
        applyBoardTheme(context);
    }

    private int readBoardPreference(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored as a string; a value that is not a number leaves index 0.
        String boardValue = prefs.getString(
                "pref_board", context.getResources().getString(R.string.pref_board_default));
        int boardIndex = 0;
        try {
            boardIndex = Integer.parseInt(boardValue);
        } catch (NumberFormatException nfe) {
        }
        return boardIndex;
    }

    private void applyBoardTheme(Context context) {
        int i = readBoardPreference(context);
        BoardTheme[] styles = BoardTheme.values();
        // The modulo wraps an index past the end; with 5 themes, a stored 7 picks theme 2.
        style = styles[i % styles.length];
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int i) {
        // Rows carry no separate data object, so the row index serves as both item and id.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused, and only its contents are rebound.
        if (view == null) {
            view = inflater.inflate(R.layout.board_style_list_item, null);
        }

        TextView txtTitle = view.findViewById(R.id.txtVallaNorName);
        ImageView imgIcon = view.findViewById(R.id.img);
        CheckedTextView txtCheck = view.findViewById(R.id.checkTxt);

        txtTitle.setText(names[i]);

        // The background behind the drawable takes the theme's dark square color; bitmap rows get
        // no background set.
        if (drawables != null) {
            imgIcon.setBackgroundColor(style.getDarkSquare());
            imgIcon.setImageDrawable(drawables[i]);
        } else {
            imgIcon.setImageBitmap(bitmaps[i]);
        }

        txtCheck.setChecked(selectedIndex == i);

        return view;
    }

}

/*
 * Supplies the piece-set picker's data to the shared dialog preference: labels and values come
 * from array resources, fixed piece-set drawables serve as previews, and the starting value is the
 * stored string or else a resource default.
 */
package com.brarato.musca.chess.componentutils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import app.resources2.ArrayIds;
import app.resources2.DrawableIds;
import app.resources2.StringIds;
import app.theme.BoardTheme;

public class PieceSelectionDialogPreference extends CustomDialogPreference {

    public PieceSelectionDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PieceSelectionDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Drawable loadDrawable(Context context, int drawableId) {
        Resources res = context.getResources();
        return res.getDrawable(drawableId);
    }

    private void loadDrawables(Context context) {
        // The array is sized by the board theme count, and slots 0 to 3 are filled in this order;
        // the adapter receives it alongside entries.
        drawables = new Drawable[BoardTheme.values().length];
        drawables[0] = loadDrawable(context, DrawableIds.ic_piece_bw_staunton);
        drawables[1] = loadDrawable(context, DrawableIds.ic_piece_skomer);
        drawables[2] = loadDrawable(context, DrawableIds.ic_piece_icy_sea);
        drawables[3] = loadDrawable(context, DrawableIds.ic_piece_magnetic);
    }

    @Override
    public void initEntries(Context context, AttributeSet attrs) {
        Resources res = context.getResources();
        entries = res.getTextArray(ArrayIds.piece_set_entries);
        entryValues = res.getTextArray(ArrayIds.piece_set_values);
        loadDrawables(context);
        // Runs from the superclass constructor; a null or empty stored string falls back to the
        // index held in the default_piece_set string, which must parse as an int within
        // entryValues bounds.
        String persistedValue = getPersistedString(null);
        if (persistedValue == null || persistedValue.isEmpty()) {
            int defaultValueIndex = Integer.parseInt(res.getString(StringIds.default_piece_set));
            value = entryValues[defaultValueIndex].toString();
        } else {
            value = persistedValue;
        }
    }
}

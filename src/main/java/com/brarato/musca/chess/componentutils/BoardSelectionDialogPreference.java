/*
 * Supplies the board-theme picker's data to the shared dialog preference: labels and values come
 * from array resources, each board theme gets a rendered preview bitmap, and the starting value is
 * the stored string or else a resource default.
 */
package com.brarato.musca.chess.componentutils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import app.resources2.ArrayIds;
import app.resources2.StringIds;
import app.theme.BoardTheme;
import app.util.AppUtils;

public class BoardSelectionDialogPreference extends CustomDialogPreference {

    public BoardSelectionDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BoardSelectionDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Renders a square 80 dp preview for each theme in BoardTheme.values() order, so bitmaps[i] is
     * the picture for theme i.
     */
    private void loadBitmaps(Context context) {
        Resources res = context.getResources();
        int boardSize = (int) AppUtils.dpToPx(res, 80);
        int len = BoardTheme.values().length;
        bitmaps = new Bitmap[len];
        BoardTheme[] boardThemes = BoardTheme.values();
        for (int i = 0; i < len; i++) {
            bitmaps[i] = AppUtils.createBoardBitmap(res, boardSize, boardSize, boardThemes[i]);
        }
    }


    @Override
    public void initEntries(Context context, AttributeSet attrs) {
        Resources res = context.getResources();
        entries = res.getTextArray(ArrayIds.board_entries);
        entryValues = res.getTextArray(ArrayIds.board_values);
        loadBitmaps(context);
        // Runs from the superclass constructor; a null or empty stored string falls back to the
        // index held in the default_board string, which must parse as an int within entryValues
        // bounds or this throws.
        String persistedValue = getPersistedString(null);
        if (persistedValue == null || persistedValue.isEmpty()) {
            int defaultValueIndex = Integer.parseInt(res.getString(StringIds.default_board));
            value = entryValues[defaultValueIndex].toString();
        } else {
            value = persistedValue;
        }
    }
}

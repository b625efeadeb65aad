/*
 * Image button whose background is built from a color layer and a drawable resource, and which
 * measures square.
 */
package com.brarato.musca.chess.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import app.util.SelectableDrawable;

public class StateListButton extends AppCompatImageButton {

    /**
     * Grey with alpha 155 of 255 and every color channel at 185.
     */
    public final static int DISABLED_COLOR = Color.argb(155, 185, 185, 185);

    public StateListButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStateBackground(boolean stateful, int color, int resource) {
        // mutate() gives this drawable its own state, so changing it does not alter other
        // drawables loaded from the same resource.
        Drawable drawable = getResources().getDrawable(resource);
        drawable.mutate();

        ColorDrawable drawableColor = new ColorDrawable(color);
        drawableColor.mutate();

        // Puts the color layer first, then the resource drawable.
        SelectableDrawable d = new SelectableDrawable(stateful, new Drawable[] {drawableColor, drawable});
        d.mutate();

        setBackgroundDrawable(d);
    }

    /**
     * Ignores the width spec and skips super, so the image plays no part in sizing; a 48 px height
     * spec yields 48 by 48.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square button, both sides taken from the height spec
        setMeasuredDimension(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }
}

/*
 * Text span that draws and measures text in a given Typeface, faking bold or italic when the
 * paint's previous style has them but the new face does not.
 */
package com.brarato.musca.chess.fonts;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;
    public CustomTypefaceSpan(Typeface type) {
        super("serif");
        this.typeface = type;
    }
    private static void applyTypeface(Paint paint, Typeface tf) {
        Typeface lastTypeface = paint.getTypeface();
        int lastStyle = lastTypeface == null ? 0 : lastTypeface.getStyle();

        // Keeps the bits set in the old style but not in the new one: an old BOLD_ITALIC (3) with
        // a BOLD face (1) gives ~1 & 3 = 2, so only the skew is faked.
        int actualStyle =  ~tf.getStyle() & lastStyle;
        if ((actualStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((actualStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }
    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds, typeface);
    }
    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }
}

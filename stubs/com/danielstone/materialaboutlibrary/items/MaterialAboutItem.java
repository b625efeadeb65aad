// Stand-in for the material-about-library's item base class: one row of a card, with its text,
// optional sub text and icon, and the action a tap runs.
package com.danielstone.materialaboutlibrary.items;

import android.graphics.drawable.Drawable;

public abstract class MaterialAboutItem {
    CharSequence text;
    CharSequence subText;
    Drawable icon;
    int iconRes;
    MaterialAboutItemOnClickAction onClickAction;

    public CharSequence getText() {
        return text;
    }

    public CharSequence getSubText() {
        return subText;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getIconRes() {
        return iconRes;
    }

    public MaterialAboutItemOnClickAction getOnClickAction() {
        return onClickAction;
    }
}

// Stand-in for the material-about-library's action item: a row with an icon, a text and a sub
// text that runs its click action when tapped.
package com.danielstone.materialaboutlibrary.items;

import android.graphics.drawable.Drawable;

public class MaterialAboutActionItem extends MaterialAboutItem {

    public static class Builder {
        private final MaterialAboutActionItem item = new MaterialAboutActionItem();

        public Builder text(CharSequence text) {
            item.text = text;
            return this;
        }

        public Builder subText(CharSequence subText) {
            item.subText = subText;
            return this;
        }

        public Builder icon(Drawable icon) {
            item.icon = icon;
            return this;
        }

        public Builder setOnClickAction(MaterialAboutItemOnClickAction action) {
            item.onClickAction = action;
            return this;
        }

        public MaterialAboutActionItem build() {
            return item;
        }
    }
}

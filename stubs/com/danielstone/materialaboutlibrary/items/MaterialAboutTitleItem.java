// Stand-in for the material-about-library's title item: the app's icon, name and description at
// the top of a card.
package com.danielstone.materialaboutlibrary.items;

public class MaterialAboutTitleItem extends MaterialAboutItem {

    public static class Builder {
        private final MaterialAboutTitleItem item = new MaterialAboutTitleItem();

        public Builder text(CharSequence text) {
            item.text = text;
            return this;
        }

        public Builder desc(CharSequence desc) {
            item.subText = desc;
            return this;
        }

        public Builder icon(int iconRes) {
            item.iconRes = iconRes;
            return this;
        }

        public MaterialAboutTitleItem build() {
            return item;
        }
    }
}

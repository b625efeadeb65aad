// Stand-in for the material-about-library's card: a list of items shown together.
package com.danielstone.materialaboutlibrary.model;

import com.danielstone.materialaboutlibrary.items.MaterialAboutItem;

import java.util.ArrayList;

public class MaterialAboutCard {
    private final ArrayList<MaterialAboutItem> items = new ArrayList<>();

    public ArrayList<MaterialAboutItem> getItems() {
        return items;
    }

    public static class Builder {
        private final MaterialAboutCard card = new MaterialAboutCard();

        public Builder addItem(MaterialAboutItem item) {
            card.items.add(item);
            return this;
        }

        public MaterialAboutCard build() {
            return card;
        }
    }
}

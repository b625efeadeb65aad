// Stand-in for the material-about-library's list: the cards of an about screen, in order.
package com.danielstone.materialaboutlibrary.model;

import java.util.ArrayList;

public class MaterialAboutList {
    private final ArrayList<MaterialAboutCard> cards = new ArrayList<>();

    public ArrayList<MaterialAboutCard> getCards() {
        return cards;
    }

    public static class Builder {
        private final MaterialAboutList list = new MaterialAboutList();

        public Builder addCard(MaterialAboutCard card) {
            list.cards.add(card);
            return this;
        }

        public MaterialAboutList build() {
            return list;
        }
    }
}

// Stand-in for the material-about-library's resource ids: the id its MaterialAboutActivity
// stand-in gives the screen's toolbar.
package com.danielstone.materialaboutlibrary;

public final class R {
    public static final class id {
        public static final int mal_toolbar = 0x01ff0101;
    }
}

// Stand-in for the Material Components library's resource ids: the ids its Snackbar stand-in
// gives its views.
package com.google.android.material;

public final class R {
    public static final class id {
        public static final int snackbar_text = 0x01ff0001;
    }
}

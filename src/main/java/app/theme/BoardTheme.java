/*
 * Defines the colour sets a chess board can be drawn in. Each constant passes six packed ARGB ints
 * to the constructor in this order: light square, dark square, text, accent, highlight, border.
 * The ints are built with Color.rgb and so are fully opaque, and the getters return them
 * unchanged.
 */
package app.theme;

import android.graphics.Color;

public enum BoardTheme {
    /**
     * Every constant passes Color.WHITE as its fourth, accent argument, so only the other five
     * colours differ between themes.
     */
    COMBO_STANDARD(
            Color.rgb(248, 221, 184),
            Color.rgb(205, 114, 59),
            Color.rgb(107,  24,  24),
            Color.WHITE,
            Color.rgb(0, 153, 76),
            Color.rgb(132, 69, 31)
    ),
    COMBO_AQUA(
            Color.rgb(238,238,238),
            Color.rgb(125, 145, 190),
            Color.rgb(110, 110, 185),
            Color.WHITE,
            Color.rgb(79, 54, 247),
            Color.rgb(94, 109, 142)
    ),
    /**
     * Its inline labels show the argument order the constructor expects; the unlabelled fourth
     * value is the accent colour.
     */
    COMBO_BLUE (
            Color.WHITE, //light
            Color.rgb(158, 207, 236), //dark
            Color.rgb(160, 74, 8), //text
            Color.WHITE,
            Color.rgb(229, 123, 103), //lit square
            Color.rgb(119, 153, 173) //border
    ),
    COMBO_MODERN (
            Color.rgb(232, 231, 235),
            Color.rgb(0, 130, 65),
            Color.rgb(89, 54, 39),
            Color.WHITE,
            Color.rgb(242, 38, 38),
            Color.rgb(4, 84, 44)
    ),
    COMBO_ROUGE(
            Color.rgb(248, 200, 191),
            Color.rgb(211, 112, 119),
            Color.rgb(186, 106, 91),
            Color.WHITE,
            Color.rgb(39, 178, 120),
            Color.rgb(150, 76, 81)
    ),COMBO_TURQUOISE(
            Color.rgb(230, 247, 230),
            Color.rgb(90, 170, 173),
            Color.rgb(186, 106, 91),
            Color.WHITE,
            Color.rgb(244, 92, 10),
            Color.rgb(75, 142, 145)
    ),
    COMBO_GREEN(
            Color.rgb(230, 243, 222),
            Color.rgb(115, 150, 82),
            Color.rgb(186, 106, 91),
            Color.WHITE,
            Color.rgb(229, 34, 98),
            Color.rgb(48, 66, 31)
    ),
    COMBO_GRAY(
            Color.rgb(222, 228, 222),
            Color.rgb(133, 130, 133),
            Color.rgb(186, 106, 91),
            Color.WHITE,
            Color.rgb(33, 126, 209),
            Color.rgb(66, 62, 66)
    ),
    COMBO_BROWN(
            Color.rgb(231, 141, 101),
            Color.rgb(179, 55, 0),
            Color.rgb(186, 106, 91),
            Color.WHITE,
            Color.rgb(20, 138, 28),
            Color.rgb(81, 27, 3)
    ),
    COMBO_LILAC(
            Color.rgb(70, 234, 223),
            Color.rgb(52, 84, 219),
            Color.rgb(186, 106, 91),
            Color.WHITE,
            Color.rgb(214, 19, 19),
            Color.rgb(22, 37, 99)
    );

    /**
     * Each field holds an Android colour int in 0xAARRGGBB form; Color.WHITE, for example, is
     * 0xFFFFFFFF.
     */
    private final int lightSquare;
    private final int darkSquare;
    private final int textColor;
    private final int accentColor;

    private final int highlight;

    private final int border;

    /**
     * Values are stored as given with no checks; Color.rgb itself takes each channel in the range
     * 0 to 255.
     */
    BoardTheme(int lightSquare, int darkSquare, int textColor, int accentColor, int highlight, int border) {
        this.lightSquare = lightSquare;
        this.darkSquare = darkSquare;
        this.textColor = textColor;
        this.accentColor = accentColor;
        this.highlight = highlight;
        this.border = border;
    }

    /**
     * For COMBO_STANDARD this returns Color.rgb(205, 114, 59), its second constructor argument.
     */
    public int getDarkSquare() {
        return darkSquare;
    }

    public int getHighlight() {
        return highlight;
    }

    public int getBorder() {
        return border;
    }

    public int getLightSquare() {
        return lightSquare;
    }
}

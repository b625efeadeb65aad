/*
 * Holds arrays of attribute resource ids for styleable groups, together with index constants
 * running from none at 0 to tenth at 10. Each array is in ascending order, which the platform's
 * styled-attribute lookup expects. The arrays range from two entries (dividerAttrs, cardAttrs) to
 * twelve (marginAttrs). Some fields get their values in the static block rather than at
 * declaration.
 */
package app.res.ids;

public abstract class StyleableAttrs {
    public static int eighth;
    public static int fifth;
    public static int first = 1;
    public static int fourth = 4;
    public static int ninth;
    public static int none = 0;
    public static int second = 2;
    public static int seventh;
    public static int sixth;
    public static int tenth;
    public static int third;
    public static int[] toolbarAttrs;
    public static int[] dividerAttrs;
    public static int[] checkableAttrs;
    public static int[] paddingAttrs;
    public static int[] textAttrs;
    public static int[] marginAttrs;
    public static int[] cardAttrs;
    public static int[] frameAttrs;

    static {
        // These fields are set here rather than where they are declared, and the resulting values
        // still run 3 and 5 to 10 without gaps.
        third = 3;
        fifth = 5;
        sixth = 6;
        seventh = 7;
        eighth = 8;
        ninth = 9;
        tenth = 10;
        // The platform ids (below 2130000000) come before the app-defined ids in every array,
        // keeping each array sorted.
        toolbarAttrs = new int[]{16843173, 16843551, 16844359, 2130968620, 2130968876};
        dividerAttrs = new int[]{2130968875, 2130969053};
        checkableAttrs = new int[]{16842931, 2130968882, 2130968883, 2130968884, 2130968928, 2130968940, 2130968941};
        paddingAttrs = new int[]{2130968819, 2130968820, 2130968821, 2130968822, 2130968823, 2130968824, 2130968825};
        textAttrs = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968817, 2130968826, 2130968827, 2130968828, 2130969151};
        marginAttrs = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        cardAttrs = new int[]{16843173, 16844052};
        frameAttrs = new int[]{16842948, 16842993, 2130968799, 2130968800, 2130968801, 2130968811, 2130968812, 2130968880, 2130969015, 2130969041, 2130969047};
    }
}

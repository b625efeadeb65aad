/*
 * Holds integer resource ids for the dialog's height, padding and width dimensions.
 */
package app.res.ids;

public abstract class SizeIds {
    public static int dialogHeight = 2131165321;
    public static int dialogPadding = 2131165322;
    public static int dialogWidth = 2131165323;
}

/*
 * Exposes five mutable static int ids taken from R.id at class initialization.
 */
package app.resources;

public abstract class ResourceIds {
    public static int titleId = R.id.textView2;
    public static int subtitleId = R.id.textView;
    public static int messageId = R.id.textView3;
    public static int buttonId = R.id.button;
	public static int labelId = R.id.label;

}

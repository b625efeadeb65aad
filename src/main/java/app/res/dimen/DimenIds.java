/*
 * Holds integer resource ids for the large and small icon size dimensions.
 */
package app.res.dimen;

public abstract class DimenIds {
    public static int largeIconSize = 2131165262;
    public static int smallIconSize = 2131165263;
}

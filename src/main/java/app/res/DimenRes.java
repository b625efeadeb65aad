/*
 * Declares dimension ids as static int fields; 2131165206 is 0x7f070016, the hex in the first
 * field's name.
 */
package app.res;

/*
 * Dimension resource ids
 */
public abstract class DimenRes {

  public static int dimen7f070016 = 2131165206;
  public static int dimen7f070017 = 2131165207;
  public static int dimen7f070029 = 2131165225;
  public static int dimen7f07002a = 2131165226;
  public static int dimen7f070033 = 2131165235;
  public static int dimen7f070034 = 2131165236;
}

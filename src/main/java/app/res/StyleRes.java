/*
 * Declares two style ids as static int fields, read by name.
 */
package app.res;

/*
 * Style resource ids
 */
public abstract class StyleRes {

  public static int style7f120142 = 2131886402;
  public static int style7f12014e = 2131886414;
}

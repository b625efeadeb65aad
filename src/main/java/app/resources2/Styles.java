package app.resources2;

// Resource ids by the names the code reads.
public abstract class Styles {
  /**
   * Not a constant expression, so it cannot be used as a switch case label.
   */
  public static int rateDialogTheme = R.style.dialog_theme;
}

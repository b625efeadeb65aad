package app.resources2;

// Resource ids by the names the code reads.
public abstract class ViewIds {
  /**
   * Not a constant expression, so it cannot be used as a switch case label.
   */
  public static int message_text = R.id.message_text;
  public static int toolbar = R.id.toolbar;
}

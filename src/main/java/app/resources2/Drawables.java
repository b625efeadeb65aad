package app.resources2;

// Resource ids by the names the code reads.
public abstract class Drawables {
  /**
   * Not a constant expression, so it cannot be used as a switch case label.
   */
  public static int analysisInactiveIcon = R.drawable.ic_analyze_inactive;
  public static int analysisActiveIcon = R.drawable.ic_analyze;
}

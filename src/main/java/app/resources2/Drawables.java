package app.resources2;

// Resource ids by the names the code reads.
public abstract class Drawables {
  public static int iconActive = R.drawable.ic_analyze_inactive;
  public static int iconInactive = R.drawable.ic_analyze;
}

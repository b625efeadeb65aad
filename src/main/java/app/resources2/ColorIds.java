package app.resources2;

// Resource ids; each field name carries the entry index within the resource type.
public abstract class ColorIds {
  /**
   * Entries start at index zero: 0x7F0F0000 = 2131623936.
   */
  public static int entry0000 = 2131623936;
  public static int entry0001 = 2131623937;
  public static int entry0002 = 2131623938;
  public static int entry0003 = 2131623939;
  public static int entry0004 = 2131623940;
  public static int snackbar_background = R.color.snackbar_background;
  public static int engineManagementMenu = R.menu.engine_management;
}

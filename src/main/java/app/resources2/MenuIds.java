package app.resources2;

// Resource ids; each field name carries the entry index within the resource type.
public abstract class MenuIds {
  /**
   * 0x7F070000 + 0x8C (140) = 2131165324, so the value follows from the field name.
   */
  public static int entry008c = 2131165324;
  public static int stop = R.menu.stop;
}

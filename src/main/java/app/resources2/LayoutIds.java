package app.resources2;

// Resource ids; each field name carries the entry index within the resource type.
public abstract class LayoutIds {
  /**
   * Entry 0x0000 of type 0x03 gives 0x7F030000 = 2130903040; each following entry adds one.
   */
  public static int entry0000 = 2130903040;
  public static int entry0001 = 2130903041;
  public static int entry0002 = 2130903042;
  public static int entry0003 = 2130903043;
  public static int message_dialog = R.layout.message_dialog;
  public static int message_dialog_alternate = R.layout.message_dialog_alternate;
  public static int background_analysis_dialog = R.layout.background_analysis_dialog;
}

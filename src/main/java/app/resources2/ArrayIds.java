package app.resources2;

// Resource ids; each field name carries the entry index within the resource type.
public abstract class ArrayIds {
  /**
   * 0x7F150000 + 0xCA (202) = 2131886282.
   */
  public static int entry00ca = 2131886282;
  public static int entry00cb = 2131886283;
  public static int entry00db = 2131886299;
  public static int dialogTheme = R.style.dialog_theme;
  public static int dialog_theme = R.style.dialog_theme;
  public static int board_entries = R.array.board_entries;
  public static int board_values = R.array.board_values;
  public static int piece_set_entries = R.array.piece_set_entries;
  public static int piece_set_values = R.array.piece_set_values;
  public static int dialogStyle = R.style.dialog_theme;
}

package app.resources2;

// Resource ids; each field name carries the entry index within the resource type.
public abstract class DimenIds {
  /**
   * The suffix matches the low bits: 0x7F060000 + 0x30 = 2131099696. Gaps in the suffixes are
   * simply absent entries.
   */
  public static int entry0030 = 2131099696;
  public static int entry0034 = 2131099700;
  public static int engineStoreLinkColor = R.color.engine_store_link;
}

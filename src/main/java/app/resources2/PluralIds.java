package app.resources2;

// Resource ids; each field name carries the entry index within the resource type.
public abstract class PluralIds {
  /**
   * 0x7F180000 + 0x02 = 2132017154.
   */
  public static int entry0002 = 2132017154;
  public static int entry0003 = 2132017155;
}

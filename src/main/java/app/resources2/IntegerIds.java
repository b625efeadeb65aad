package app.resources2;

// Resource ids; each field name carries the entry index within the resource type.
public abstract class IntegerIds {
  /**
   * 0x7F110000 = 2131755008; entry 0x0001 has no field.
   */
  public static int entry0000 = 2131755008;
  public static int entry0002 = 2131755010;
  public static int entry0003 = 2131755011;
  public static int ecoOpenings = R.raw.eco_openings;
  public static int sampleGames = R.raw.sample_games;
}

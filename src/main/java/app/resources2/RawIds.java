package app.resources2;

// Resource ids by the names the code reads.
public abstract class RawIds {
  /**
   * Not a constant expression, so it cannot be used as a switch case label.
   */
  public static int sampleGames = R.raw.sample_games;
}

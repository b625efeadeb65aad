package resources;

import app.resources2.R;

// Resource ids by the names the code reads.
public abstract class Strings {
  public static int ongoing_title = R.string.analysis_ongoing_title;
  public static int complete_title = R.string.analysis_complete_title;
}

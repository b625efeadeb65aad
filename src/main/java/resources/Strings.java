package resources;

import app.resources2.R;

// Resource ids by the names the code reads.
public abstract class Strings {
  public static int ongoing_title = R.string.analysis_ongoing_title;
  public static int complete_title = R.string.analysis_complete_title;
  public static int labelTimeMin = R.string.label_time_min;
  public static int labelTimeMax = R.string.label_time_max;
  public static int labelDepthMin = R.string.label_depth_min;
  public static int labelDepthMax = R.string.label_depth_max;
  public static int errorPreparingAnalysis = R.string.error_preparing_analysis;
  public static int engine_not_ready = R.string.engine_not_ready;
}

package resources;

import app.resources2.R;

// Resource ids by the names the code reads.
public abstract class Ids {
  public static int analysisModeGroup = R.id.analysis_mode_group;
  public static int radioTimeMode = R.id.radio_time_mode;
  public static int radioDepthMode = R.id.radio_depth_mode;
  public static int timeMinInput = R.id.time_min_input;
  public static int timeMaxInput = R.id.time_max_input;
  public static int depthMinInput = R.id.depth_min_input;
  public static int depthMaxInput = R.id.depth_max_input;
  public static int timeModeTitle = R.id.time_mode_title;
  public static int timeModeLayout = R.id.time_mode_layout;
  public static int depthModeTitle = R.id.depth_mode_title;
  public static int depthModeLayout = R.id.depth_mode_layout;
}

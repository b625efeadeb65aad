package app.resources2;

// Resource ids by the names the code reads.
public abstract class Strings {
  public static int autoplayBusy = R.string.autoplayBusy;
  public static int autoplay_in_progress = R.string.autoplay_in_progress;
  public static int consentDialogMessage = R.string.consentDialogMessage;
  public static int consentDialogTitle = R.string.consentDialogTitle;
  public static int consentRetryButton = R.string.consentRetryButton;
  public static int consentUnavailable = R.string.consentUnavailable;
  public static int engine_not_ready = R.string.engine_not_ready;
  public static int errorPreparingAnalysis = R.string.errorPreparingAnalysis;
  public static int errorServiceUnavailable = R.string.errorServiceUnavailable;
  public static int errorStartingAnalysis = R.string.errorStartingAnalysis;
  public static int exit_confirmation = R.string.exit_confirmation;
  public static int gameLoadError = R.string.gameLoadError;
  public static int game_has_no_moves = R.string.game_has_no_moves;
  public static int generic_error = R.string.generic_error;
  public static int hide_coordinates = R.string.hide_coordinates;
  public static int hide_engine_view = R.string.hide_engine_view;
  public static int labelDepthMax = R.string.labelDepthMax;
  public static int labelDepthMin = R.string.labelDepthMin;
  public static int labelTimeMax = R.string.labelTimeMax;
  public static int labelTimeMin = R.string.labelTimeMin;
  public static int no_game_loaded = R.string.no_game_loaded;
  public static int no_next_game = R.string.no_next_game;
  public static int no_previous_game = R.string.no_previous_game;
  public static int notifications_disabled_message = R.string.notifications_disabled_message;
  public static int notifications_disabled_title = R.string.notifications_disabled_title;
  public static int rateDialogMessage = R.string.rateDialogMessage;
  public static int rateDialogTitle = R.string.rateDialogTitle;
  public static int show_coordinates = R.string.show_coordinates;
  public static int show_engine_view = R.string.show_engine_view;
  public static int title_game_number = R.string.title_game_number;
  public static int upgradeButton = R.string.upgradeButton;
  public static int watch_video_title = R.string.watch_video_title;
  public static int watch_video_message = R.string.watch_video_message;
  public static int watch_video_button = R.string.watch_video_button;
  public static int rateDialogRate = R.string.rateDialogRate;
  public static int rateDialogLater = R.string.rateDialogLater;
  public static int showcaseFirstText = R.string.showcaseFirstText;
  public static int showcaseBoardText = R.string.showcaseBoardText;
  public static int showcaseSecondText = R.string.showcaseSecondText;
  public static int showcaseThirdText = R.string.showcaseThirdText;
  public static int showcaseDismiss = R.string.showcaseDismiss;
  public static int errorNoGameLoaded = R.string.no_game_loaded;
  public static int errorUnknown = R.string.generic_error;
  public static int errorWithMessage = R.string.error_with_details;
}

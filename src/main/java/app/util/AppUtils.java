/*
 * Static helpers shared by the app's Android screens: reading preferences with fallback values,
 * building Paint objects and board or piece bitmaps, creating dialogs, snackbars and toolbars, and
 * wrapping platform calls such as EventBus, executors, threads and streams so that their
 * exceptions are swallowed. The only shared state is a processor count that getProcessorCount
 * fills in on first use. Bitmaps load through loadThemedBitmap, then decodeSampledBitmap, then
 * calculateInSampleSize: the image bounds are read first and a downsampled image is decoded
 * second. The dialog factories return dialogs without showing them, so the caller must call
 * show(). Game saving hands off to GameRepository, with a new GameFileStore created on each call.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.greenrobot.eventbus.EventBus;

import java.io.Closeable;
import java.io.InputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import app.storage.GameRepository;
import app.storage.GameFileStore;
import app.theme.BoardTheme;
import analytics.AnalyticsTracker;
import analytics.FirebaseEvents;
import thresholds.ThresholdTable;
import model.GameListMetadata;
import chess.GameResult;
import text.StringUtils;
import pgn.PgnDatabase;
import game.Game;
import pgn.PgnGame;
import actions.MoveListActionRunner;

import app.resources2.ColorIds;
import app.resources2.StringIds;
import app.resources2.LayoutIds;
import app.resources2.ViewIds;
import app.resources2.StyleIds;

/**
 * Abstract and made up only of static members, so it is used through the class name and never
 * instantiated.
 */
public abstract class AppUtils {
	/**
	 * Holds 0 until getProcessorCount stores its clamped result, and 0 is read there as not yet
	 * computed.
	 */
	public static int cachedProcessorCount;

	// --------------------------------------------------
	public static String formatTwoDecimals(String value) {
		// Locale.ENGLISH keeps the decimal separator a dot on every device. For example, "3.14159"
		// gives "3.14" and "2" gives "2.00"; text that does not parse is returned unchanged.
		try {
			value = String.format(Locale.ENGLISH, "%.02f",
					Float.parseFloat(value));
		} catch (NumberFormatException e) {
		}
		return value;
	}

	public static boolean isArrowEnabled(final Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_arrow", true);
	}

	public static long getAutoplayDelayMillis(final Context context) {
		try {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			int value = prefs.getInt("pref_autoplay_seconds", 1);
			// The stored value is shifted up by one second, so the default 1 gives 2000 ms and 0
			// gives 1000 ms. The fallback in the catch matches the default.
			return (value + 1) * 1000L;
		} catch (Exception e) {
			return 2000L;
		}
	}

	// --------------------------------------------------
	public static Bitmap createBoardBitmap(Resources resources, int width,
			int height, BoardTheme theme) {
		// Draws a 2x2 checker: light squares at top-left and bottom-right, dark squares at the
		// other two corners. Odd sizes give the right and bottom cells one extra pixel.
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		Paint paintLight = createFillPaint(theme.getLightSquare());
		Paint paintDark = createFillPaint(theme.getDarkSquare());

		Paint paintBorder = createFillPaint(theme.getBorder());
		paintBorder.setStyle(Paint.Style.STROKE);
		final float borderWidth = AppUtils.dpToPx(resources, 1.5f);
		paintBorder.setStrokeWidth(borderWidth);
		// A stroke is centred on its rectangle's edge, so the border is inset by half its width to
		// keep it inside the bitmap. For example, 1.5 dp at density 2 is a 3 px stroke, which
		// truncates to an inset of 1 px.
		final int borderColumn = (int) (borderWidth / 2f);

		int halfWidth = width / 2;
		int halfHeight = height / 2;
		canvas.drawRect(0, 0, halfWidth, halfHeight, paintLight);
		canvas.drawRect(halfWidth, 0, width, halfHeight, paintDark);
		canvas.drawRect(0, halfHeight, halfWidth, height, paintDark);
		canvas.drawRect(halfWidth, halfHeight, width, height, paintLight);

		canvas.drawRect(borderColumn, borderColumn, width - borderColumn,
				height - borderColumn, paintBorder);

		return result;
	}

	public static String getCancelText(Context context) {
		try {
			return context.getResources().getString(StringIds.cancel);
		} catch (Exception e) {
			return "Cancel";
		}
	}

	public static int getBoardIndex(Context context) {
		int result = 0;
		SharedPreferences appPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The fallback comes from a string resource, and any value that is not an integer leaves
		// the index at 0.
		String boardValue = appPreferences.getString("pref_board",
				context.getString(StringIds.pref_board_default));
		try {
			result = Integer.parseInt(boardValue);
		} catch (NumberFormatException e) {
		}
		return result;
	}

	public static int getChessSetIndex(Context context) {
		// Starts at 3, so the result is 3 when the stored or default string is not an integer.
		int result = 3;
		SharedPreferences appPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		String chess_set_value = appPreferences.getString("pref_chess_set",
				context.getResources().getString(StringIds.pref_chess_set_default));
		try {
			result = Integer.parseInt(chess_set_value);
		} catch (NumberFormatException e) {
		}
		return result;
	}

	public static int[] cloneIntArray(int[] value) {
		// Returns a new array, so later writes to the copy do not reach the caller's array.
		return value == null ? null : Arrays.copyOf(value, value.length);
	}

	public static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	/**
	 * Any result other than a white win, a black win or a draw, including null, maps to the
	 * generic result_other text.
	 */
	public static String getResultText(Resources resources, GameResult result) {
		if (result == GameResult.WHITE_WIN) {
			return resources.getString(StringIds.result_white_win);
		} else if (result == GameResult.BLACK_WIN) {
			return resources.getString(StringIds.result_black_win);
		} else if (result == GameResult.DRAW) {
			return resources.getString(StringIds.result_draw);
		} else {
			return resources.getString(StringIds.result_other);
		}
	}

	public static int getProcessorCount() {
		int result = cachedProcessorCount;
		// A non-zero cache returns at once, so the runtime is queried only once per process.
		if (result != 0) {
			return result;
		}
		try {
			result = Runtime.getRuntime().availableProcessors();
		} catch (Exception e) {
			result = 1;
		}
		// The count is clamped to the range 2 to 8. For example, 1 core gives 2 and 12 cores give
		// 8.
		if (result > 8) {
			result = 8;
		}
		if (result <= 1) {
			result = 2;
		}
		cachedProcessorCount = result;
		return result;
	}

	public static String formatSeconds(int value) {
		// Calendar is lenient, so setting SECOND past 59 carries into the minute fields. For
		// example, 125 formats as "02:05". Since the pattern has no hour field, 3661 shows as
		// "01:01".
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, value);
		DateFormat sdf = new SimpleDateFormat("mm:ss", Locale.US);
		return sdf.format(cal.getTime());
	}

	public static boolean isLegalMovesShown(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_show_legal_moves", true);
	}

	// --------------------------------------------------
	private static String getOkText(Context context) {
		try {
			return context.getResources().getString(StringIds.ok);
		} catch (Exception e) {
			return "OK";
		}
	}

	// --------------------------------------------------
	public static float dpToPx(Resources resources, float dp) {
		// For example, 1.5 dp on a display with density 2 gives 3.0 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				resources.getDisplayMetrics());
	}

	public static Paint createBitmapPaint() {
		Paint result = new Paint();
		result.setDither(true);
		result.setFilterBitmap(true);
		result.setAntiAlias(true);
		return result;
	}

	// --------------------------------------------------
	public static int parseIntOr(String value, int defaultValue) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static String getTextOrEmpty(EditText em) {
		try {
			// Any failure, including a null EditText or null text, gives the empty string.
			return em.getText().toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getFen(PgnGame game) {
		// Uses the FEN of the wrapped Game, with the same default as getFenOrDefault.
		return getFenOrDefault(game.getGame());
	}

	public static String getFenOrDefault(Game game) {
		String result = game.getFen();
		if (StringUtils.isEmpty(result)) {
			// This is the standard starting position in FEN notation, used whenever the game
			// reports no FEN.
			result = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
		}
		return result;
	}

	public static String getEditTextString(EditText textbox) {
		String text = "";
		// Checks for nulls explicitly and returns "" when either the box or its Editable is
		// missing, with no exception handling.
		if (textbox != null) {
			Editable et = textbox.getText();
			if (et != null) {
				text = et.toString();
			}
		}
		return text;
	}

	public static int getWindowBackgroundColor(Context context) {
		TypedValue tv = new TypedValue();
		int result = Color.WHITE;
		try {
			// Passing true resolves references, so a theme attribute that points to a color still
			// ends up as a color value.
			context.getTheme().resolveAttribute(
					android.R.attr.windowBackground, tv, true);
			// Only a plain color value is used. A drawable background, such as a gradient or
			// image, leaves the result white.
			if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT
					&& tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
				result = tv.data;
			}
		} catch (Exception e) {
		}
		return result;
	}

	public static Paint createFillPaint(int color) {
		Paint result = new Paint();
		result.setTextAlign(Paint.Align.LEFT);
		result.setSubpixelText(true);
		result.setAntiAlias(true);
		result.setFilterBitmap(true);
		result.setDither(true);
		result.setStyle(Paint.Style.FILL);
		result.setColor(color);
		return result;
	}

	/**
	 * Sets up the same fill, antialias and alignment as createFillPaint and adds a typeface,
	 * returned as a TextPaint for text layout.
	 */
	public static TextPaint createTextPaint(int color, Typeface typeface) {
		TextPaint result = new TextPaint();
		result.setTextAlign(Paint.Align.LEFT);
		result.setSubpixelText(true);
		result.setAntiAlias(true);
		result.setFilterBitmap(true);
		result.setDither(true);
		result.setStyle(Paint.Style.FILL);
		result.setColor(color);
		result.setTypeface(typeface);
		return result;
	}

	public static void hideKeyboard(Activity activity) {
		try {
			View view = activity.getCurrentFocus();
			// The keyboard is hidden through the focused view's window token, so nothing happens
			// when no view has focus.
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		} catch (Exception e) {
		}
	}

	public static Toolbar setupActivityToolbar(AppCompatActivity activity,
			CharSequence title, CharSequence headTitle) {
		Toolbar toolbar = activity.findViewById(ViewIds.toolbar);
		// Looks up the toolbar by the shared toolbar id, so the activity's layout must contain
		// that view for configureToolbar to receive it.
		return configureToolbar(activity, title, headTitle, toolbar);
	}

	public static Paint createStrokePaint(Resources resources, int color,
			Paint.Style style, float strokeWidth) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		paint.setColor(color);
		paint.setStyle(style);
		// The stroke width is given in dp and converted to pixels here, while the color and style
		// are used as passed.
		paint.setStrokeWidth(dpToPx(resources, strokeWidth));
		return paint;
	}

	public static boolean isServiceRunning(Context context,
			Class<?> serviceClass) {
		try {
			ActivityManager manager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			// Matches by fully qualified class name among the services the system reports. Any
			// exception, such as a missing manager, gives false.
			for (ActivityManager.RunningServiceInfo service : manager
					.getRunningServices(Integer.MAX_VALUE)) {
				if (serviceClass.getName().equals(
						service.service.getClassName())) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	public static void stopThread(Thread thread) {
		// Sends an interrupt, then waits at most 500 ms. The method can return while the thread is
		// still running.
		if (thread != null && thread.isAlive()) {
			try {
				thread.interrupt();
			} catch (Exception e) {
			}
			try {
				thread.join(500);
			} catch (Exception e) {
			}
		}
	}

	private static void dismissDialogClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	public static void saveGameList(Context context, PgnDatabase settings,
			Integer gameNumber, boolean bodiesInMemory) {
		final GameFileStore fileStore = new GameFileStore();
		final GameRepository repository = new GameRepository();
		// Headers are saved first, then the game list, then the metadata, all through the same
		// file store instance. The metadata takes its path and game count from settings as they
		// stand after the first two saves.
		repository.saveHeaders(context, settings, fileStore);
		repository.saveGameList(context, settings, fileStore, bodiesInMemory);
		GameListMetadata metadata = new GameListMetadata();
		metadata.setFilePath(settings.getFilePath());
		metadata.setGameCount(settings.getGameCount());
		// A game number of -1 records that none was given.
		metadata.setGameNumber(gameNumber == null ? -1
				: gameNumber);
		repository.saveMetadata(context, metadata, fileStore);
	}

	private static void dismissDialogOk(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	public static void saveGame(Context context, final PgnGame pgngame) {
		final GameFileStore fileStore = new GameFileStore();
		final GameRepository repository = new GameRepository();
		// Saves a single game through the repository's report-producing save path, with a new file
		// store for this call.
		repository.saveLatestGameWithReport(context, pgngame, fileStore);
	}

	private static void dismissDialogCancel(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Finds the largest power of two that keeps both halved dimensions above the request. For
		// example, 2000x1000 with a 300x300 request: 1000/1 and 500/1 both exceed 300, so the size
		// becomes 2; then 250 is not above 300, so it stops at 2. Images already within the
		// request keep 1.
		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	private static void bindDialogButton(AlertDialog alertDialog,
			View.OnClickListener onClickListener, DialogInterface dlg) {
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				onClickListener);
	}

	public static void triggerGc(int times) {
		for (int i = 0; i < times; i++) {
			try {
				// Runs up to times calls and stops at the first exception. A count of zero or less
				// makes no call.
				System.gc();
			} catch (Exception e) {
				break;
			}
		}
	}

	public static Bitmap loadThemedBitmap(Resources resources,
			ThresholdTable drawableBySize, int squareSize) {
		// The table maps a square size to a drawable resource id, and the bitmap is decoded as a
		// square of that size. Passing -1 turns off the raw-resource fallback in
		// decodeSampledBitmap.
		int resId = drawableBySize.valueAt(squareSize);
		return decodeSampledBitmap(resources, resId, squareSize, squareSize,
				-1);
	}

	public static void clearErrors(AppCompatEditText... editTextList) {
		for (TextView tv : editTextList) {
			try {
				// Setting the error to null removes any error icon and message. A failure on one
				// field does not stop the loop over the rest.
				tv.setError(null);
			} catch (Exception e) {
			}
		}
	}

	public static void postEvent(Object object) {
		try {
			EventBus.getDefault().post(object);
		} catch (Exception e) {
		}
	}

	public static void clearUndoHistory(Context context) {
		try {
			new MoveListActionRunner().clearHistory(context);
		} catch (Exception e) {
		}
	}

	public static void registerBusIfNeeded(Object object) {
		try {
			// EventBus rejects a second registration of the same subscriber, so the check makes
			// repeated calls harmless.
			if (!EventBus.getDefault().isRegistered(object)) {
				EventBus.getDefault().register(object);
			}
		} catch (Exception e) {
		}
	}

	public static void closeQuietly(Closeable t) {
		// Null input returns early, and a failing close is ignored.
		if (t == null) {
			return;
		}
		try {
			t.close();
		} catch (Exception e) {
		}
	}

	public static void requestFocusQuietly(AppCompatEditText editText) {
		try {
			editText.requestFocus();
		} catch (Exception e) {
		}
	}

	public static void dismissQuietly(DialogInterface dialog) {
		try {
			dialog.dismiss();
		} catch (Exception e) {
		}
	}

	public static void sendBroadcastIntent(Context context, String action,
			String category, Serializable data) {
		try {
			Intent intent = new Intent();
			intent.setAction(action);
			intent.addCategory(category);
			// The payload travels under the extra key "data1". setPackage limits delivery to
			// receivers in that one application package.
			intent.putExtra("data1", data);
			intent.setPackage("com.example.chess.analyzeyourchess");
			context.sendBroadcast(intent);
		} catch (Exception e) {
		}
	}

	public static byte[] concatArrays(byte[] result, byte[] temp) {
		// Returns a new array with temp appended, and both inputs stay unchanged. For example,
		// [1,2] and [3] give [1,2,3].
		final int originalLength = result.length;
		result = Arrays.copyOf(result, originalLength + temp.length);
		System.arraycopy(temp, 0, result, originalLength, temp.length);
		return result;
	}

	private static void tintOverflowIcon(Toolbar toolbar, int color) {
		try {
			final Drawable overflow = toolbar.getOverflowIcon();
			if (overflow != null) {
				// The icon is wrapped for tint support and mutated, so the tint stays on this
				// toolbar's drawable and does not spread to other users of the same drawable
				// state.
				final Drawable wrapped = DrawableCompat.wrap(
						overflow);
				DrawableCompat.setTint(wrapped.mutate(),
						color);
				toolbar.setOverflowIcon(wrapped);
			}
		} catch (Exception e) {
		}
	}

	public static Dialog createDialog(Context context, int resource,
			int style_theme) {
		Dialog result = new Dialog(context, style_theme);
		// The dialog cannot be dismissed with back or an outside touch. The window size is set
		// after the content view so it wraps that content.
		result.setCancelable(false);
		result.requestWindowFeature(Window.FEATURE_NO_TITLE);
		result.setContentView(resource);
		result.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		return result;
	}

	public static void setBackgroundThreadPriority() {
		try {
			// Changes the priority of the calling thread only, so it must run on the worker thread
			// it is meant to affect.
			android.os.Process.setThreadPriority(
					android.os.Process.THREAD_PRIORITY_BACKGROUND);
		} catch (Exception e) {
		}
	}

	public static void setThreadPriorityHigh() {
		try {
			android.os.Process.setThreadPriority(
					android.os.Process.THREAD_PRIORITY_DISPLAY);
		} catch (Exception e) {
		}
	}

	public static Dialog createMessageDialog(Context context,
			int style_theme, String message, boolean layoutType) {
		// Buttons are given null text, so no buttons appear. The dialog holds only the inflated
		// message view, set with zero spacing.
		AlertDialog.Builder result = new AlertDialog.Builder(
				new ContextThemeWrapper(context, style_theme))
				.setPositiveButton(null, null).setNegativeButton(null, null);
		result.setCancelable(false);
		View layout = inflateMessageView(context, message, layoutType);
		AlertDialog alertResult = result.create();
		if (layout != null) {
			alertResult.setView(layout, 0, 0, 0, 0);
		}
		// Called before the dialog is shown, so the title area is left out when the window is
		// built.
		alertResult.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return alertResult;
	}

	public static Toolbar configureToolbar(AppCompatActivity activity,
			CharSequence title, CharSequence headTitle, Toolbar toolbar) {
		// Sets the action bar first, because every getSupportActionBar call below depends on it.
		activity.setSupportActionBar(toolbar);
		try {
			// A null headTitle falls back to the default title string and is shown as the
			// subtitle. The main title is set only when it is not null.
			if (headTitle == null) {
				headTitle = activity.getString(StringIds.default_title);
			}
			activity.getSupportActionBar().setSubtitle(headTitle);
		} catch (Exception e) {
		}
		if (title != null) {
			try {
				activity.getSupportActionBar().setTitle(title);
			} catch (Exception e) {
			}
		}
		// Each action bar call sits in its own try, so one failure does not skip the settings
		// after it.
		try {
			activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
		} catch (Exception e) {
		}
		try {
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		} catch (Exception e) {
		}
		try {
			activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
		} catch (Exception e) {
		}
		try {
			activity.getSupportActionBar().setDisplayShowCustomEnabled(true);
		} catch (Exception e) {
		}
		tintOverflowIcon(toolbar, Color.WHITE);
		return toolbar;
	}

	public static float spToPx(Resources resources, float value) {
		// Unlike dpToPx, this also applies the user's font scale, so the same value can give more
		// pixels when larger text is selected.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
				resources.getDisplayMetrics());
	}

	public static void showSnackbarById(Activity activity, int length,
			String message, int viewId) {
		try {
			View view = activity.findViewById(viewId);
			// Any failure, including a missing view id, ends without showing anything.
			showSnackbar(activity, length, message, view);
		} catch (Exception e) {
		}
	}

	protected static View inflateMessageView(Context context, String message,
																					 boolean layoutType) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater
				.inflate(
						layoutType ? LayoutIds.message_dialog : LayoutIds.message_dialog_alternate,
						null);
		AppCompatTextView mainTextView = layout
				.findViewById(ViewIds.message_text);
		mainTextView.setText(message);
		return layout;
	}

	public static void showSnackbar(Activity activity, int length,
								 String message, View view) {
		try {
			final Snackbar snackbar = Snackbar.make(view,
					message, length);
			// Styling has its own try, so the snackbar is still shown if its text view cannot be
			// found.
			try {
				snackbar.getView().setBackgroundColor(ContextCompat
						.getColor(activity, ColorIds.snackbar_background));
				TextView tv = snackbar.getView().findViewById(
						com.google.android.material.R.id.snackbar_text);
				tv.setMaxLines(5);
				tv.setTextColor(Color.WHITE);
			} catch (Exception e) {
			}
			// The duration is set to LENGTH_SHORT here, after make, and replaces the length passed
			// in.
			snackbar.setDuration(Snackbar.LENGTH_SHORT).show();
		} catch (Exception e) {
		}
	}

	public static Dialog createConfirmDialog(Context context, String message,
																					 DialogInterface.OnClickListener yesListener) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(
				new ContextThemeWrapper(context, StyleIds.dialog_theme))
				.setTitle(null)
				.setMessage(message)
				.setNegativeButton(getCancelText(context), (dialog, which) -> {
					dismissDialogClick(dialog, which);
				});
		// With no listener, the dialog offers only the cancel button, which dismisses it.
		if (yesListener != null) {
			builder1.setPositiveButton(getOkText(context), yesListener);
		}
		return builder1.create();
	}

	public static void showGoProSnackbar(FirebaseAnalytics firebaseAnalytics,
			final Activity activity, int length, String message, int viewId) {
		try {
			final View view = activity.findViewById(viewId);
			Snackbar snackbar = Snackbar.make(view,
					message, length);
			try {
				snackbar.getView().setBackgroundColor(ContextCompat
						.getColor(activity, ColorIds.snackbar_background));
				TextView tv = snackbar.getView().findViewById(
						com.google.android.material.R.id.snackbar_text);
				tv.setMaxLines(5);
				tv.setTextColor(Color.WHITE);
			} catch (Exception e) {
			}
			// The action button opens the upgrade page, which logs the analytics event before it
			// launches the store.
			snackbar.setDuration(Snackbar.LENGTH_SHORT)
					.setAction(activity.getString(StringIds.go_pro), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openProUpgradePage(firebaseAnalytics, activity);
				}
			}).show();
		} catch (Exception e) {
		}
	}

	public static Dialog createChoiceDialog(Context context, String title,
																					String message, String yesText,
																					DialogInterface.OnClickListener yesListener, String noText,
																					DialogInterface.OnClickListener noListener) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(
				new ContextThemeWrapper(context, StyleIds.dialog_theme))
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setNegativeButton(yesText, yesListener)
				.setPositiveButton(noText, noListener);

		return builder1.create();
	}

	public static void shutdownExecutor(ExecutorService executor) {
		try {
			// Stops new tasks from being accepted and lets queued ones finish. Unlike shutdownNow,
			// it does not interrupt running tasks.
			executor.shutdown();
		} catch (Exception e) {
		}
	}

	public static Dialog createInfoDialog(Context context, String title,
			String message) {
		// The single positive button dismisses the dialog. Back and outside taps can also close
		// it, since cancelable is left at its default.
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(context, StyleIds.dialog_theme))
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(
						context.getString(StringIds.dialog_positive),
						(dialog, which) -> {
							dismissDialogOk(dialog, which);
						});
		return builder.create();
	}

	public static void shutdownExecutorNow(ExecutorService executor) {
		try {
			executor.shutdownNow();
		} catch (Exception e) {
		}
	}

	public static Dialog createOkDialog(Context context, String title,
			String message, DialogInterface.OnClickListener yesListener) {
		// Cannot be cancelled, so the only way out is the positive button, whose listener is
		// passed in by the caller.
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(context, StyleIds.dialog_theme))
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(
						context.getString(StringIds.dialog_positive), yesListener);
		return builder.create();
	}

	public static void sleepQuietly(long millis) {
		try {
			// An interrupt ends the sleep early, and the thread's interrupt status is left
			// cleared.
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
		}
	}

	public static Dialog createOptionsDialog(String title, String positiveText,
			Context context, View layout,
			final View.OnClickListener onClickListener, int themeSetting) {
		final AlertDialog alertDialog = new AlertDialog.Builder(
				new ContextThemeWrapper(context, themeSetting))
				.setTitle(title)
				.setView(layout)
				.setNegativeButton(
						getCancelText(context),
						(dialog, which) -> {
							dismissDialogCancel(dialog, which);
						})
				.setPositiveButton(positiveText, null).create();
		alertDialog.setOnShowListener(dlg -> {
			bindDialogButton(alertDialog, onClickListener, dlg);
		});
		return alertDialog;
	}

	public static void unregisterBus(Object object) {
		try {
			EventBus.getDefault().unregister(object);
		} catch (Exception e) {
		}
	}

	public static Bitmap decodeSampledBitmap(Resources resources, int resId,
			int reqWidth, int reqHeight, int failedToLoadResId) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, resId, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		Bitmap result = BitmapFactory.decodeResource(resources, resId, options);
		if (result != null) {
			return result;
		}
		
		// A second try uses default options and no sampling, so the image comes back at full
		// resolution.
		result = BitmapFactory.decodeResource(resources, resId);
		
		// Fall back to the raw resource, scaled to the requested size
		if (result == null && failedToLoadResId != -1) {
			InputStream stream = null;
			try {
				stream = resources.openRawResource(failedToLoadResId);
				Bitmap temp = BitmapFactory.decodeStream(stream);
				try {
					if (temp != null) {
						if (temp.getWidth() != reqWidth
								|| temp.getHeight() != reqHeight) {
							result = Bitmap.createScaledBitmap(temp, reqWidth,
									reqHeight, true);
						} else {
							result = temp;
						}
						// The unscaled source is recycled only when a separate scaled copy was
						// made. The bitmap being returned is never recycled.
						if (result != temp) {
							try {
								temp.recycle();
								System.gc();
							} catch (Exception e) {
							}
						}
					}
				} catch (Exception e) {
				}
				
			} catch (Exception e) {
			} finally {
				// The stream is closed on every path, including when decoding throws.
				AppUtils.closeQuietly(stream);
			}
		}

		return result;
	}

	public static void openProUpgradePage(FirebaseAnalytics firebaseAnalytics,
			Activity activity) {
		// The selection is logged to both analytics back ends before the store page opens, so it
		// is recorded even if the launch then fails.
		FirebaseEvents.logItemSelected(firebaseAnalytics,
				"analyze_your_chess_go_pro");
		AnalyticsTracker.trackEvent("analyze_your_chess_go_pro");
		Uri marketUri = Uri
				.parse("market://details?id=com.example.chess.analyzeyourchess.pro");
		Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_NEW_DOCUMENT
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
			activity.startActivity(myIntent);
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=com.example.chess.analyzeyourchess.pro")));
		}
	}

	public static float toRadians(float d) {
		// For example, 180 gives about 3.14159.
		return (float) (d * Math.PI / 180);
	}

	public static void fitTextSize(Paint mPaint, String text, float sWidth,
			float sHeight, Rect rect, float tWidth, float tHeight) {
		int i = 1;
		int len = text.length();
		// The caller's rect is overwritten with the measured text bounds. It must start smaller
		// than both targets, or the loop never runs and the size ends at 1. The targets are
		// tHeight*sHeight and tWidth*sWidth.
		while (rect.height() < (tHeight * sHeight)
				&& rect.width() < (tWidth * sWidth)) {
			mPaint.setTextSize(i);
			mPaint.getTextBounds(text, 0, len, rect);
			i++;
		}
		// The last size tried, i - 1, is the first one that reached the target, so one step back,
		// i - 2, is the largest size that fit. The size is never allowed below 1.
		i = i > 2 ? (i - 2) : 1;
		mPaint.setTextSize(i);
	}

	public static Toolbar setupToolbarNoTitle(AppCompatActivity activity,
			Toolbar toolbar) {
		try {
			// Only turns off the up arrow. The toolbar is returned without being set as the action
			// bar.
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		} catch (Exception e) {
		}
		return toolbar;
	}

}

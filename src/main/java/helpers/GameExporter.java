package helpers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import analysis.annotation.AnnotatedGameUtils;
import analytics.AnalyticsTracker;
import analytics.FirebaseEvents;
import app.resources2.StringIds;
import app.storage.AppFileLocations;
import pgn.PgnGame;
import text.StringUtils;

/**
 * Shares the shown game: its PGN text and the FEN of the shown position, with a picture of the
 * board when the board has been laid out.
 */
public abstract class GameExporter {
    /**
     * The authority of the app's ShareFileProvider in the manifest.
     */
    public static final String AUTHORITY = "com.example.chess.analyzeyourchess.fileprovider";

    /**
     * What to share: the FEN of the shown position, the game and the board view to picture.
     */
    public static class ExportParams {
        public String fen;
        public PgnGame game;
        public View board;
    }

    public static void export(Activity activity, ExportParams params, FirebaseAnalytics firebaseAnalytics)
            throws IOException {
        FirebaseEvents.logItemSelected(firebaseAnalytics, "export_game");
        AnalyticsTracker.trackEvent("export_game");
        String text = AnnotatedGameUtils.toPgnTextFormatted(params.game);
        // The FEN goes on its own line after the PGN text; an empty or missing FEN adds nothing.
        if (StringUtils.isNotEmpty(params.fen)) {
            text = text + "\n" + params.fen;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The text is sent either way; the picture is added only when the board has been laid out.
        Uri picture = writeBoardPicture(activity, params.board);
        if (picture != null) {
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, picture);
            // Lets the app picked in the chooser read the picture through its content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        activity.startActivity(Intent.createChooser(intent, activity.getString(StringIds.export_game_title)));
    }

    /**
     * Draws the board into the position share image and returns its content URI, or null when the
     * board has no size yet.
     */
    private static Uri writeBoardPicture(Activity activity, View board) throws IOException {
        if (board == null || board.getWidth() <= 0 || board.getHeight() <= 0) {
            return null;
        }
        // Full board size in ARGB_8888, four bytes per pixel: a 1000 by 1000 board takes about 4
        // MB.
        Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(bitmap));
        File file = new AppFileLocations().getPositionShareImageFile(activity);
        // Each export overwrites the same file.
        try (OutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        } finally {
            // Recycled even when writing fails; nothing uses the bitmap after this.
            bitmap.recycle();
        }
        // The authority must match the provider entry in the manifest, and the file must lie in a
        // path that provider shares.
        return FileProvider.getUriForFile(activity, AUTHORITY, file);
    }
}

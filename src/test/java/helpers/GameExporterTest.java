package helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

import analysis.annotation.AnnotatedGameUtils;

@RunWith(RobolectricTestRunner.class)
public class GameExporterTest {

    @Test
    public void exportSharesThePgnTheFenAndABoardPictureThroughTheProvider() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View board = new View(activity);
        board.setBackgroundColor(Color.BLUE);
        board.layout(0, 0, 64, 48);
        GameExporter.ExportParams params = new GameExporter.ExportParams();
        params.game = AnnotatedGameUtils.parseGame("[White \"Morphy\"]\n[Black \"Duke\"]\n\n1. e4 e5 2. Nf3 *");
        params.fen = "rnbqkbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq - 1 2";
        params.board = board;

        GameExporter.export(activity, params, null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("[White \"Morphy\"]") && text.contains("2. Nf3") && text.endsWith(params.fen));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", picture.getScheme());
        assertEquals(GameExporter.AUTHORITY, picture.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(picture)) {
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, size);
            assertEquals(64, size.outWidth);
            assertEquals(48, size.outHeight);
        }
    }
}

package documents;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PickedDocumentTest {

    @Test
    public void onlyADocumentThatCanBeWrittenIsWritable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "game.pgn");
        assertTrue(file.createNewFile());
        assertTrue(PickedDocument.fromUri(context, Uri.fromFile(file)).isWritable());
        assertFalse(PickedDocument.fromUri(context, Uri.fromFile(new File(file, "game.pgn"))).isWritable());
        assertFalse(PickedDocument.fromUri(context,
                Uri.parse("content://com.example.chess.analyzeyourchess.fileprovider/share_images/game_share.gif")).isWritable());
    }
}

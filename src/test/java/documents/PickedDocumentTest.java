package documents;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PickedDocumentTest {

    /** The main screen's save tests cover file documents; a content document needs a write grant. */
    @Test
    public void aContentDocumentWithoutAWriteGrantIsNotWritable() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing grants this app write access to the URI, so isWritable must report false.
        assertFalse(PickedDocument.fromUri(context,
                Uri.parse("content://com.example.chess.analyzeyourchess.fileprovider/share_images/game_share.gif")).isWritable());
    }
}

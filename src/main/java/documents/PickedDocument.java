package documents;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * A document the user picked in the system's document picker, to write a game into.
 */
public class PickedDocument {
    private final Context context;
    private final Uri uri;

    private PickedDocument(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public static PickedDocument fromUri(Context context, Uri uri) {
        return new PickedDocument(context, uri);
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * A file must be writable; a document must have been granted for writing and its provider must
     * support writing it.
     */
    public boolean isWritable() {
        // A file: URI has no grants or provider flags, so the file system alone decides.
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath()).canWrite();
        }
        // Without a write grant the provider's flags do not matter.
        if (context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{DocumentsContract.Document.COLUMN_FLAGS}, null, null, null)) {
            // A null cursor, no row or a failed query all count as not writable; writing is
            // allowed only when the FLAG_SUPPORTS_WRITE bit is set in the flags.
            return cursor != null && cursor.moveToFirst()
                    && (cursor.getInt(0) & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0;
        } catch (Exception e) {
            return false;
        }
    }
}

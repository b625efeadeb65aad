/*
 * Writes six bytes to the game's share image file and gets a content URI for it through
 * FileProvider under GameExporter's authority. It then reads the URI back through the
 * ContentResolver: path, MIME type, display name, size and bytes. Finally, it checks that a file
 * in the app's files folder, outside the share folder, is refused a URI.
 */
package com.brarato.musca.chess.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.storage.AppFileLocations;
import helpers.GameExporter;

@RunWith(RobolectricTestRunner.class)
public class ShareFileProviderTest {

    @Test
    public void servesTheShareFolderAndNothingOutsideIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new AppFileLocations().getGameShareImageFile(context);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Six ASCII bytes, which is what the SIZE column is expected to report.
            out.write("GIF89a".getBytes(StandardCharsets.US_ASCII));
        }
        Uri uri = FileProvider.getUriForFile(context, GameExporter.AUTHORITY, file);
        // The file is exposed under the share_images path with its own file name.
        assertEquals("content://" + GameExporter.AUTHORITY + "/share_images/game_share.gif", uri.toString());
        assertEquals("image/gif", context.getContentResolver().getType(uri));
        // A null projection returns the provider's default columns, display name and size among
        // them.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("game_share.gif", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(6, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertEquals("GIF89a", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
        }
        try {
            // getUriForFile throws IllegalArgumentException for a file under no configured root.
            // Catching it passes the test; a URI coming back fails it.
            FileProvider.getUriForFile(context, GameExporter.AUTHORITY, new File(context.getFilesDir(), "undo_stack.json"));
            throw new AssertionError("a file outside the share folder got a URI");
        } catch (IllegalArgumentException expected) {
        }
    }
}

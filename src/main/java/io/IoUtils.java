package io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers.
 */
public abstract class IoUtils {

    /**
     * Reads the whole stream as UTF-8 text; the stream stays open.
     */
    public static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copy(in, bytes);
        // Decoding waits until the whole stream is read, so a multi-byte character split across
        // two buffer reads stays whole.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Writes the whole stream into the file, replacing it, and closes the stream.
     */
    public static void copyToFile(InputStream in, File file) throws IOException {
        // Declaring the caller's stream here closes it too, even when the copy fails.
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            copy(source, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 only at end of stream; only the bytes it filled are written.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}

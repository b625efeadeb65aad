/*
 * Reads and writes UTF-8 text files in the app's private internal storage through
 * Context.openFileInput and openFileOutput. The work is done either on a whole string or list of
 * lines, or handed to a caller's callback. Each method closes its stream in finally and catches
 * I/O failures instead of throwing them, so a failed open leaves the callback uncalled and the
 * caller uninformed.
 */
package app.storage;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

import app.util.AppUtils;
import io.IoUtils;
import text.StringUtils;

public class GameFileStore {

    private void writeLines(boolean addLastEmptyLine, Context context,
                           String fileName, List<String> lines, String endingSeparator, boolean append) {
        FileOutputStream outputStream = null;
        try {
            // MODE_PRIVATE truncates an existing file, while MODE_APPEND writes after its current
            // end.
            int modeFlag = append ? Context.MODE_APPEND : Context.MODE_PRIVATE;
            outputStream = context.openFileOutput(fileName, modeFlag);

            PrintWriter p = new PrintWriter(new BufferedWriter(
                    new OutputStreamWriter(outputStream, "UTF-8")));

            for (String line : lines) {
                p.println(line);
            }
            // When asked, the block ends with one extra line: the separator, or a blank line if
            // the separator is empty. Example: lines [a, b] with separator M give a, b, M.
            if (addLastEmptyLine) {
                if (StringUtils.isEmpty(endingSeparator)) {
                    p.println();
                } else {
                    p.println(endingSeparator);
                }
            }

            // This flush is needed because finally closes only outputStream; without it, text
            // still held in the BufferedWriter would be lost.
            p.flush();

        } catch (IOException e) {

        } finally {
            AppUtils.closeQuietly(outputStream);
        }
    }
    
    /**
     * Existence is tested by opening the file, so any exception, not only a missing file, gives
     * false.
     */
    public boolean fileExists(final Context context, final String fileName) {
        boolean exists = false;
        FileInputStream stream = null;

        try {
            stream = context.openFileInput(fileName);
            exists = true;
        } catch (final Exception exception) {
            exists = false;
        } finally {
            AppUtils.closeQuietly(stream);
        }

        return exists;
    }

    public void readFile(Context context, String fileName, ReaderCallback callback) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
            // The callback does all the reading, and the reader is closed after it returns, so the
            // callback must not keep the reader.
            callback.read(reader);
        } catch (IOException e) {

        } finally {
            AppUtils.closeQuietly(reader);
        }
    }

    public String readFileText(Context context, String fileName) {
        FileInputStream inputStream = null;

        try {
            inputStream = context.openFileInput(fileName);
            return IoUtils.readText(inputStream);
        } catch (IOException e) {
            // A missing or unreadable file gives an empty string, so callers cannot tell it apart
            // from an empty file.
            return "";
        } finally {
            AppUtils.closeQuietly(inputStream);
        }
    }

    /**
     * The lines always end with the separator line, so repeated appends leave one marker after
     * each block.
     */
    public void saveLatestPgnBody(Context context, List<String> lines, String endingSeparator, boolean append) {
        writeLines(true, context, "latest_pgn_body.dat", lines, endingSeparator, append);
    }

    public void writeText(Context context, String fileName, String text) {
        FileOutputStream outputStream = null;

        try {
            outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(text);
            writer.flush();

        } catch (IOException e) {

        } finally {
            AppUtils.closeQuietly(outputStream);
        }
    }

    public void writeWith(Context context, String fileName, WriterCallback callback, boolean append) {
        int modeFlag = append ? Context.MODE_APPEND : Context.MODE_PRIVATE;
        FileOutputStream outputStream = null;
        try {
            outputStream = context.openFileOutput(fileName, modeFlag);

            PrintWriter p = new PrintWriter(new BufferedWriter(
                    new OutputStreamWriter(outputStream, "UTF-8")));

            // PrintWriter does not throw IOException, so write errors inside the callback are not
            // reported. A runtime exception from the callback propagates after the stream is
            // closed.
            callback.write(p);

            p.flush();

        } catch (IOException e) {

        } finally {
            AppUtils.closeQuietly(outputStream);
        }
    }

    public interface ReaderCallback {
        void read(BufferedReader reader);
    }

    public interface WriterCallback {
        void write(PrintWriter writer);
    }
}

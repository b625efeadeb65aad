/*
 * Builds and reads PGN tag-pair lines of the form [Tag "value"]. formatHeader writes one tag and
 * escapes quotes in its value. defaultHeaders and templateHeaders give the standard seven tags:
 * the first dated today, the second with an unknown date plus SetUp. isHeaderLine recognises tag
 * lines, and parseHeaders turns a list of them into a Game through parseHeader. A leading byte
 * order mark is stripped before a line is tested or parsed.
 */
package app.pgn;

import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import common.Pair;
import text.StringUtils;
import game.Game;

public abstract class PgnHeaders {

    /**
     * Matches a bracket, a tag with no spaces or quotes, whitespace, and then a quoted value up to
     * the last quote before the closing bracket.
     */
    private static final Pattern HEADER_PATTERN = Pattern.compile(
            "\\[\\s*[^ \"]+" + "\\s+\"(.*)\"\\s*]",
            Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE
    );

    private static String createDateHeader() {
        Date current = new Date();
        // Formats the device's current date as year.month.day with zero-padded fields, the layout
        // PGN dates use.
        CharSequence date = DateFormat.format("yyyy.MM.dd", current);
        return "[Date \"" + date.toString() + "\"]";
    }

    public static String formatHeader(String id, String value) {
        if (!StringUtils.contains(value, "\"")) {
            return "[" + id + " \"" + value + "\"]";
        } else {
            // Each quote gains a backslash, so the value He said "hi" is written as [Event "He
            // said \"hi\""]; parseHeader reverses this.
            return "[" + id + " \"" + value.replace("\"", "\\\"") + "\"]";
        }
    }

    public static List defaultHeaders() {
        List<String> headers = new ArrayList<>();
        Collections.addAll(headers,
                "[Event \"?\"]",
                "[Site \"?\"]",
                createDateHeader(),
                "[Round \"?\"]",
                "[White \"?\"]",
                "[Black \"?\"]",
                "[Result \"*\"]");
        return headers;
    }

    public static List templateHeaders() {
        List<String> headers = new ArrayList<>();
        Collections.addAll(headers,
                "[Event \"?\"]",
                "[Site \"?\"]",
                "[Date \"????.??.??\"]",
                "[Round \"?\"]",
                "[White \"?\"]",
                "[Black \"?\"]",
                "[Result \"*\"]",
                "[SetUp \"1\"]");
        return headers;
    }

    /**
     * @param line the input line
     * @return true if the line is part of the headers
     */
    public static boolean isHeaderLine(String line) {
        line = stripBom(line.trim());
        // && binds tighter than ||, so a line passes either by its bracket and quote ends or by
        // the full pattern.
        return line.startsWith("[") && line.endsWith("\"]") || HEADER_PATTERN.matcher(line).matches();
    }

    /**
     * The tag is the text between "[" and the first quote, and the value lies between the first
     * and the last quote, with the quotes that formatHeader escaped unescaped; a line with no
     * quote throws.
     */
    private static Pair<String, String> parseHeader(String header) {
        String line = stripBom(header.trim());
        final int openingBracketLength = 1;
        int firstQuote = line.indexOf('\"');
        int secondQuote = line.lastIndexOf('\"');
        return Pair.of(line.substring(openingBracketLength, firstQuote).trim(), line.substring(firstQuote + 1, secondQuote).replace("\\\"", "\""));
    }

    public static Game parseHeaders(List<String> headers) {
        Game game = new Game();
        for (String headerLine : headers) {
            // Each line goes through parseHeader, which throws on a line without a quote, so one
            // bad line aborts the whole call.
            game.addHeader(parseHeader(headerLine));
        }
        return game;
    }

    private static String stripBom(String s) {
        if (s.startsWith("\ufeff")) {
            return s.substring(1);
        }
        return s;
    }
}

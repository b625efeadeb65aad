/*
 * Recognises numeric annotation glyph tokens such as $14 and turns assessment glyphs into display
 * symbols. isNagToken accepts a dollar sign followed by one to three digits with a value up to
 * 255. parseNagNumber reads the number and assumes the token already passed that check.
 * nagToSymbol covers glyphs 1 to 7 only.
 */
package app.pgn;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import movetree.AssessmentNag;

/**
 * Short language descriptor codes, NAGs can be used to annotate a game.
 */
public abstract class PgnNags {

    /**
     * The largest accepted numeric annotation glyph (NAG) value.
     */
    private static final BigInteger MAX_NAG = new BigInteger("255", 10);

    private static final Pattern NAG_PATTERN = Pattern.compile(
            "\\$(\\d" + "{1,3})", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

    public static int parseNagNumber(String nag) {
        Matcher m = NAG_PATTERN.matcher(nag);
        // Precondition: the token must match the pattern, or group(1) throws
        // IllegalStateException.
        m.matches();
        String str = m.group(1);
        BigInteger value = new BigInteger(str);
        return value.intValue();
    }

    public static String nagToSymbol(AssessmentNag nag) {
        int value = nag.getValue();
        if (value == 1) {
            return "!";
        } else if (value == 2) {
            return "?";
        } else if (value == 3) {
            return "!!";
        } else if (value == 4) {
            return "??";
        } else if (value == 5) {
            return "!?";
        } else if (value == 6) {
            return "?!";
        } else if (value == 7) {
            return Character.toString('\u25A1');
        }

        // Glyphs above 7, and 0, give an empty string, so no symbol is shown.
        return "";
    }


    public static boolean isNagToken(String s) {
        Matcher m = NAG_PATTERN.matcher(s);
        if (m.matches()) {
            BigInteger value = new BigInteger(m.group(1), 10);
            // Three digits can reach 999, so the value is checked too: $255 is accepted, $256 is
            // rejected, and $1000 already fails the pattern.
            if (value.compareTo(MAX_NAG) <= 0) {
                return true;
            }
        }
        return false;
    }
}

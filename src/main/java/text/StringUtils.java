package text;

import java.util.Iterator;

/**
 * Null-safe string helpers.
 */
public abstract class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /**
     * True when the text holds at least one character that is not whitespace.
     */
    public static boolean hasText(CharSequence s) {
        if (s == null) {
            return false;
        }
        // Character.isWhitespace does not count a non-breaking space, so text made only of those
        // counts as text.
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two nulls are equal; a null and any string are not.
     */
    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean contains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    public static boolean containsIgnoreCase(String s, String part) {
        return s != null && part != null && s.toLowerCase().contains(part.toLowerCase());
    }

    public static boolean startsWith(String s, String prefix) {
        return s != null && prefix != null && s.startsWith(prefix);
    }

    public static boolean endsWith(String s, String suffix) {
        return s != null && suffix != null && s.endsWith(suffix);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Puts the separator only between parts: "a", "b", "c" with ", " give "a, b, c". An empty
     * iterator gives "".
     */
    public static String join(Iterator<String> parts, String separator) {
        StringBuilder sb = new StringBuilder();
        while (parts.hasNext()) {
            sb.append(parts.next());
            if (parts.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /**
     * Splits on the literal separator; trailing empty parts are dropped, as String.split does.
     */
    public static String[] split(String s, String separator) {
        // Pattern.quote keeps "." or "|" literal: split("1|2||", "|") gives ["1", "2"]. A null
        // separator throws.
        return s == null ? null : s.split(java.util.regex.Pattern.quote(separator));
    }

    /**
     * Trims the text and folds each run of whitespace, line breaks included, into one space.
     */
    public static String normalize(String s) {
        // For example, "  1. e4\n  e5 " gives "1. e4 e5".
        return s == null ? null : s.trim().replaceAll("\\s+", " ");
    }

    /**
     * Whether a move-list touch was a long press: the page's script sends press info only then.
     */
    public static boolean isLongPress(String pressInfo) {
        return isNotEmpty(pressInfo);
    }
}

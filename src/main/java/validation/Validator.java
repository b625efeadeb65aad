package validation;

import android.content.Context;

import app.resources2.Strings;

/**
 * Checks the numbers typed into the background analysis options. Each check returns the message
 * to show at the field, or the empty string when the value is fine.
 */
public abstract class Validator {

    /**
     * The value must be a whole number from min to max.
     */
    public static String validateLength(Context context, String label, String value, int min, int max) {
        Integer number = parse(value);
        if (number == null) {
            return context.getString(Strings.validationNotANumber, label);
        }
        if (number < min || number > max) {
            return context.getString(Strings.validationOutOfRange, label, min, max);
        }
        return "";
    }

    /**
     * The larger value must be at least gap percent of the smaller one (125: a quarter more; 100:
     * not less).
     */
    public static String validateOrder(Context context, String largerLabel, String smallerLabel, String largerValue,
                                       String smallerValue, int gap) {
        Integer larger = parse(largerValue);
        Integer smaller = parse(smallerValue);
        if (larger == null || smaller == null) {
            return context.getString(Strings.validationNotANumber, larger == null ? largerLabel : smallerLabel);
        }
        if (larger * 100L < (long) smaller * gap) {
            return context.getString(Strings.validationOrder, largerLabel, gap, smallerLabel);
        }
        return "";
    }

    /**
     * Both messages, one per line; an empty one is left out.
     */
    public static String combineErrors(String first, String second) {
        boolean hasFirst = first != null && !first.isEmpty();
        boolean hasSecond = second != null && !second.isEmpty();
        if (hasFirst && hasSecond) {
            return first + "\n" + second;
        }
        return hasFirst ? first : hasSecond ? second : "";
    }

    private static Integer parse(String value) {
        try {
            return Integer.valueOf(value == null ? "" : value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

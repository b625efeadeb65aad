/*
 * Builds localized warning strings for numeric form input and merges them. Every check returns an
 * empty string when nothing is wrong, so joinMessages can combine the results of several checks
 * without adding blank lines.
 */
package app.analysis;

import android.content.Context;

import java.math.BigInteger;

import app.resources2.R;
import text.StringUtils;

/**
 * Utility class for generating warning messages
 */
public abstract class AnalysisMessages {

  /**
   * Checks if a numeric value is within the specified range
   */
  public static String rangeError(Context context, String message, String value, int min, int max) {
    // Values that don't fit an int fall to the catch. A digit string such as "99999999999" still
    // parses as a BigInteger there and is reported by its sign: above max if positive, below min
    // otherwise.
    try {
      int intValue = Integer.parseInt(value);
      if (intValue < min) {
        return context.getString(R.string.warning_value_to_low, message, String.valueOf(min));
      }
      if (intValue > max) {
        return context.getString(R.string.warning_value_to_high, message, String.valueOf(max));
      }
      // An empty result means the value is in range; min and max are both inclusive.
      return "";
    }catch (NumberFormatException e) {
      try{
        BigInteger bigInteger = new BigInteger(value);
        return bigInteger.compareTo(BigInteger.ZERO) > 0  ?
                context.getString(R.string.warning_value_to_high, message, String.valueOf(max)) :
                context.getString(R.string.warning_value_to_low, message, String.valueOf(min));
      }catch (Exception ignore) {
        // Reached for text that is not an integer at all, such as "12a" or "1.5".
        return context.getString(R.string.warning_value_is_not_number, message);
      }
    }
  }

  /**
   * Checks if a numeric value meets the minimum percentage of a total value
   */
  public static String percentageWarning(Context context, String label, String otherLabel, String value, String total, int percentage) {
    try {
      int intValue = Integer.parseInt(value);
      int intTotal = Integer.parseInt(total);
      // The threshold uses integer division, so a total of 7 at 50 percent gives 7*50/100 = 3, and
      // a value of 3 passes. At 100 percent the value must reach the full total.
      if (intValue < (percentage != 100 ? (intTotal * percentage / 100) : intTotal)) {
        return percentage == 100 ? context.getString(R.string.warning_value_must_be_same_as, label, otherLabel) :
                context.getString(R.string.warning_value_must_be_at_least, label, otherLabel);
      }
    }catch (NumberFormatException ignore) {
      // Unparsable values produce no warning
    }
    return "";
  }

  /**
   * Joins two messages, handling empty cases appropriately
   */
  public static String joinMessages(String left, String right) {
    // When both are empty, right is returned unchanged. When both are set, they are separated by a
    // newline, so "a" and "b" become "a", a newline, then "b".
    if (StringUtils.isEmpty(left)) {
      return right;
    } else if (StringUtils.isEmpty(right)) {
      return left;
    } else {
      return left + "\n" + right;
    }
  }
}

package text;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shows a PGN date ("1858.11.02") in the device's medium date format. A date with unknown parts
 * ("1858.??.??") or in another form is shown as written.
 */
public abstract class DateFormatter {

    public static String format(String pgnDate) {
        if (StringUtils.isEmpty(pgnDate)) {
            return "";
        }
        // Locale.US keeps the digits and the pattern the same on every device.
        SimpleDateFormat pgnFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.US);
        // Strict parsing also rejects out-of-range parts like month 13, so they reach the catch
        // and are shown as written.
        pgnFormat.setLenient(false);
        try {
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format(pgnFormat.parse(pgnDate));
        } catch (ParseException e) {
            return pgnDate;
        }
    }
}

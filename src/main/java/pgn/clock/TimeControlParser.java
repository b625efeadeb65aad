/*
 * Reads a PGN TimeControl tag into a TimeControl and builds the move-to-time table that the clock
 * arithmetic relies on. parseTimeControl classifies each ':'-separated field as a moves/seconds
 * period, a plain base time or a base+increment pair, and feeds it to TimeControlBuilder. The
 * builder's build calls buildTimeByMove.
 */
package pgn.clock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import common.Pair;
import text.StringUtils;

public abstract class TimeControlParser
{
    private static final Pattern periodPattern = Pattern.compile("(\\d+)/(\\d+)");
    private static final Pattern numberPattern = Pattern.compile("\\d+");
    private static final Pattern incrementPattern = Pattern.compile("(\\d+)\\+(\\d+)");

    // Maps the move at which each period starts to its time; the base time follows the last period.
    public static Map buildTimeByMove(List periods, int baseTime)
    {
        Map timeByMove = new HashMap();
        // Periods (40,7200) and (20,3600) with base 1800 give {0:7200, 40:3600, 60:1800}, and no
        // periods give {0:base}. A zero-move period shares its key with the next entry, which
        // overwrites it.
        int firstMove = 0;
        for (Iterator i = periods.iterator(); i.hasNext(); ) {
            Pair period = (Pair)i.next();

            timeByMove.put(firstMove, period.getSecond());

            firstMove += ((Integer)period.getFirst()).intValue();
        }
        timeByMove.put(firstMove, baseTime);
        return timeByMove;
    }

    public static TimeControl parseTimeControl(String timeControl) {
        // Missing or "?" values mark the time as unknown, while "-" marks an untimed game.
        if (StringUtils.isEmpty(timeControl)) {
            return new TimeControl.TimeControlBuilder().setUnknownTime(true).build();
        }

        if (StringUtils.areEqual("?", timeControl)) {
            return new TimeControl.TimeControlBuilder().setUnknownTime(true).build();
        }

        if (StringUtils.areEqual("-", timeControl)) {
            return new TimeControl.TimeControlBuilder().setUntimed(true).build();
        }

        String[] tokens = timeControl.split(":");
        TimeControl.TimeControlBuilder builder = new TimeControl.TimeControlBuilder();
        // Fields matching no pattern are skipped, and later base or increment fields overwrite
        // earlier ones; "40/7200:3600" gives one period and base 3600.
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];

            Matcher periodM = periodPattern.matcher(token);
            Matcher numberM = numberPattern.matcher(token);
            Matcher incrementM = incrementPattern.matcher(token);
            // matches() needs the whole field, so "180+2" fits only incrementPattern.
            if (periodM.matches()) {
                int moves = parseInt(periodM.group(1));
                int seconds = parseInt(periodM.group(2));
                builder.addPeriod(moves, seconds);
            } else if (numberM.matches()) {
                builder.setBaseTime(parseInt(numberM.group()));
            } else if (incrementM.matches()) {
                builder.setBaseTime(parseInt(incrementM.group(1)));
                builder.setIncrement(parseInt(incrementM.group(2)));
            }
        }

        return builder.build();
    }

    private static int parseInt(String value) {
        // Digit runs too long for an int throw NumberFormatException.
        return Integer.parseInt(value);
    }
}

/*
 * Turns PGN clock readings into per-move thinking time and formats seconds as short text.
 * computeMoveTime parses the previous and current clocks with parseClockTime, takes the start time
 * from the TimeControl for the first move, and removes time the clock gained from the increment or
 * a new period. It returns the difference, or -1 when no time can be worked out, and
 * formatDuration renders -1 as empty text.
 */
package pgn.clock;

import java.util.Map;

public abstract class ClockUtils
{
    public static int computeMoveTime(TimeControl timeControl, int moveNumber, String prevClock, String currentClock)
    {
        if (currentClock == null) {
            return -1;
        }
        // Single-period control: with base 300, increment 2 and current "0:04:58" on the first
        // move, 298 - 2 = 296, so the move took 300 - 296 = 4 seconds.
        if ((timeControl != null) && (isTimed(timeControl)) && (timeControl.getPeriods().isEmpty()))
        {
            // After the first move a previous reading is required; without it there is nothing to
            // subtract from.
            if ((prevClock == null) && (moveNumber > 1)) {
                return -1;
            }

            int prevMoveTime;

            if (prevClock == null) {
                prevMoveTime = timeControl.getBaseTime();
            } else {
                prevMoveTime = parseClockTime(prevClock);
            }
            int currentMoveTime = parseClockTime(currentClock);

            currentMoveTime -= timeControl.getIncrement();

            // A negative difference means the readings disagree, reported as -1.
            if (prevMoveTime >= currentMoveTime) {
                return prevMoveTime - currentMoveTime;
            }

            return -1;
        }
        if ((timeControl != null) && (isTimed(timeControl)))
        {
            if ((prevClock == null) && (moveNumber > 1)) {
                return -1;
            }

            Map timeByMove = timeControl.getTimeByMove();

            int prevMoveTime;

            if (prevClock == null) {
                // Move 1 starts from the first period's time, stored at key 0.
                prevMoveTime = ((Integer)timeByMove.get(0)).intValue();
            } else {
                prevMoveTime = parseClockTime(prevClock);
            }
            int currentMoveTime = parseClockTime(currentClock);

            currentMoveTime -= timeControl.getIncrement();

            // At the first move of a new period the clock jumps by that period's time; with
            // {0:7200, 40:1800}, move 40 subtracts 1800.
            currentMoveTime -= getTimeForMove(timeByMove, moveNumber);

            if (prevMoveTime >= currentMoveTime) {
                return prevMoveTime - currentMoveTime;
            }

            return -1;
        }

        // Null, unknown or untimed controls give no reference time.
        return -1;
    }

    /**
     * Accepts h:m:s, m:s or plain seconds: "1:02:03" is 3723, "2:05" is 125, and more than three
     * fields give 0.
     */
    public static int parseClockTime(String clock)
    {
        String[] parts = clock.split(":");
        if (parts.length == 3)
            return parseSafeInt(parts[0]) * 3600 + parseSafeInt(parts[1]) * 60 + parseSafeInt(parts[2]);
        if (parts.length == 2) {
            return parseSafeInt(parts[0]) * 60 + parseSafeInt(parts[1]);
        }
        if (parts.length == 1) {
            return parseSafeInt(parts[0]);
        }
        return 0;
    }

    private static int getTimeForMove(Map timeByMove, int moveNumber) {
        if (timeByMove.containsKey(Integer.valueOf(moveNumber))) {
            return ((Integer)timeByMove.get(Integer.valueOf(moveNumber))).intValue();
        }
        return 0;
    }

    private static boolean isTimed(TimeControl timeControl) {
        return (!timeControl.isUnknownTime()) && (!timeControl.isUntimed());
    }

    private static int parseSafeInt(String val) {
        try {
            // Unparseable fields count as 0 and signs are dropped, so "-5" reads as 5.
            return Math.abs(Integer.parseInt(val)); } catch (Exception e) {
        }
        return 0;
    }

    /**
     * 3725 gives "1h2m5s", 3600 gives "1h" and 0 gives "0s"; zero units are skipped unless nothing
     * else was written.
     */
    public static String formatDuration(int seconds)
    {
        if (seconds < 0) {
            return "";
        }
        int hours = seconds / 3600;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append("h");
        }
        seconds -= hours * 3600;
        int minutes = seconds / 60;
        if (minutes > 0) {
            sb.append(minutes).append("m");
        }
        seconds -= minutes * 60;
        if (seconds > 0) {
            sb.append(seconds).append("s");
        }
        else if ((seconds == 0) && (sb.length() == 0)) {
            sb.append(seconds).append("s");
        }

        return sb.toString();
    }
}

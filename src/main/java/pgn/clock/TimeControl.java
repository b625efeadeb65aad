/*
 * Describes a parsed PGN time control: optional move periods, a base time and an increment in
 * seconds, plus flags for unknown or untimed games. Instances come only from
 * TimeControlBuilder.build, which derives the timeByMove map from the periods and base time before
 * copying the builder's fields. ClockUtils reads these values back to compute move times. The
 * getters hand out unmodifiable views, not copies.
 */
package pgn.clock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import common.Pair;

public class TimeControl
{
    /**
     * Each entry is a Pair of move count and seconds, in the order added.
     */
    private final List periods;
    private final int baseTime;
    private final int increment;
    private final boolean unknownTime;
    private final boolean untimed;
    /**
     * Maps the move number at which each period starts to the seconds granted then, for example
     * {0:7200, 40:1800}.
     */
    private Map timeByMove;

    private TimeControl(TimeControlBuilder timeControl)
    {
        this.periods = timeControl.periods;
        this.baseTime = timeControl.baseTime;
        this.increment = timeControl.increment;
        this.unknownTime = timeControl.unknownTime;
        this.untimed = timeControl.untimed;
        this.timeByMove = timeControl.timeByMove;
    }

    public int getIncrement() {
        return this.increment;
    }

    public List getPeriods() {
        return Collections.unmodifiableList(this.periods);
    }

    public Map getTimeByMove() {
        return Collections.unmodifiableMap(this.timeByMove);
    }

    public int getBaseTime() {
        return this.baseTime;
    }

    public boolean isUnknownTime() {
        return this.unknownTime;
    }

    public boolean isUntimed() {
        return this.untimed;
    }

    public static class TimeControlBuilder {
        /**
         * Builder defaults are no periods, zero times and both flags false.
         */
        private List periods = new ArrayList();
        private int baseTime;
        private int increment;
        private boolean unknownTime;
        private boolean untimed;
        private Map timeByMove;

        public TimeControlBuilder addPeriod(int moves, int seconds) {
            this.periods.add(Pair.of(Integer.valueOf(moves), Integer.valueOf(seconds)));
            return this;
        }

        public TimeControl build()
        {
            // The map reflects the periods and base time present at this call, so set them before
            // building.
            this.timeByMove = TimeControlParser.buildTimeByMove(this.periods, this.baseTime);
            return new TimeControl(this);
        }

        public TimeControlBuilder setIncrement(int increment) {
            this.increment = increment;
            return this;
        }

        public TimeControlBuilder setBaseTime(int baseTime) {
            this.baseTime = baseTime;
            return this;
        }

        public TimeControlBuilder setUnknownTime(boolean unknownTime) {
            this.unknownTime = unknownTime;
            return this;
        }

        public TimeControlBuilder setUntimed(boolean untimed) {
            this.untimed = untimed;
            return this;
        }
    }
}

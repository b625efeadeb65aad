/*
 * Covers how PGN clock comments become time spent per move. CommentParser splits a comment into
 * nodes, finds the [%clk] node and rebuilds the text with that node replaced by a duration. The
 * time control comes from TimeControlParser, and the previous clock of the same player is needed
 * past move 1. ClockUtils.computeMoveTime does the arithmetic. Both builders return a Pair of the
 * new text and a flag telling whether a time was written.
 */
package pgn.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import common.Pair;

public class ClockCommentTest {

    @Test
    public void clockCommentsBecomeTheTimeSpentOnTheMove() {
        List nodes = CommentParser.parseComment("Sharp. [%clk 0:04:52] [%egt 1:00]");
        TaggedElement clock = CommentParser.findClockNode(nodes);
        // 5 minutes plus 3 seconds a move: 300 - (292 - 3) = 11 seconds on the first move
        Pair text = CommentParser.buildClockText(nodes, clock, TimeControlParser.parseTimeControl("300+3"), 1, null);
        assertEquals("Sharp. 11s [%egt 1:00]", text.getFirst());
        assertEquals(Boolean.TRUE, text.getSecond());
        // At move 12 the previous clock 0:06:05 is 365 s, giving 365 - (292 - 3) = 76 s, shown as
        // 1m16s.
        text = CommentParser.buildClockText(nodes, clock, TimeControlParser.parseTimeControl("300+3"), 12, "0:06:05");
        assertEquals("Sharp. 1m16s [%egt 1:00]", text.getFirst());
        // without the previous clock, or without a known time control, the time can't be told
        assertEquals("Sharp.  [%egt 1:00]", CommentParser.buildClockText(nodes, clock,
                TimeControlParser.parseTimeControl("300+3"), 12, null).getFirst());
        assertEquals("Sharp.  [%egt 1:00]", CommentParser.buildClockText(nodes, clock,
                TimeControlParser.parseTimeControl("?"), 1, null).getFirst());

        // A comment without a clock gives null text and FALSE, so the caller keeps the original
        // comment.
        Pair none = CommentParser.buildClockText(CommentParser.parseComment("no clock"), null, null, 1, null);
        assertNull(none.getFirst());
        assertEquals(Boolean.FALSE, none.getSecond());

        // [%emt] holds the elapsed time directly: 1:02:05 is written as 1h2m5s.
        Pair emt = CommentParser.buildEmtText(CommentParser.parseComment("[%emt 1:02:05]"));
        assertEquals("1h2m5s", emt.getFirst());
        assertEquals(Boolean.TRUE, emt.getSecond());
        // An empty emt value is not read as a time, so the flag is FALSE.
        assertEquals(Boolean.FALSE, CommentParser.buildEmtText(CommentParser.parseComment("[%emt ]x")).getSecond());
    }

    @Test
    public void timeControlTagsAreRead() {
        // "40/7200:3600" gives 7200 s from the start and 3600 s at move 40. The base time reads
        // back as 3600.
        TimeControl periods = TimeControlParser.parseTimeControl("40/7200:3600");
        assertEquals(1, periods.getPeriods().size());
        assertEquals(3600, periods.getBaseTime());
        assertEquals(7200, periods.getTimeByMove().get(0));
        assertEquals(3600, periods.getTimeByMove().get(40));
        // at move 40 the second period's hour is added to the clock and not counted as time spent
        assertEquals(60, ClockUtils.computeMoveTime(periods, 40, "0:10:00", "1:09:00"));
        // At move 39 nothing is added, yet the clock rose from 600 s to 660 s. The result is -1,
        // meaning no time can be given.
        assertEquals(-1, ClockUtils.computeMoveTime(periods, 39, "0:10:00", "0:11:00"));

        TimeControl increment = TimeControlParser.parseTimeControl("300+5");
        assertEquals(300, increment.getBaseTime());
        assertEquals(5, increment.getIncrement());
        assertTrue(TimeControlParser.parseTimeControl("?").isUnknownTime());
        assertTrue(TimeControlParser.parseTimeControl("").isUnknownTime());
        assertTrue(TimeControlParser.parseTimeControl("-").isUntimed());
        assertFalse(increment.isUntimed());
        // An untimed game gives -1 even though a current clock is present.
        assertEquals(-1, ClockUtils.computeMoveTime(TimeControlParser.parseTimeControl("-"), 1, null, "0:01:00"));
    }
}

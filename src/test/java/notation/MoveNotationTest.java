/*
 * Checks how MoveNotation turns UCI engine output into text for display, running as plain JUnit
 * without the Android runtime. parseInfo reads one info line into an EvaluationResult.
 * formatMovesWithCheck and formatMovePairs replay coordinate moves from a FEN and write them in
 * SAN, adding check and mate marks.
 */
package notation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

import chess.MoveCodec;
import common.Pair;
import engine.EvaluationResult;

public class MoveNotationTest {
    private static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    @Test
    public void uciInfoLinesAreRead() {
        EvaluationResult result = MoveNotation.parseInfo(
                "info depth 20 seldepth 31 multipv 1 score cp -32 nodes 1234567 nps 890 time 1500 pv e2e4 e7e5 g1f3");
        assertEquals(20, result.depth);
        // The centipawn score -32 is shown in pawns with two decimals: -32 / 100 gives "-0.32".
        assertEquals("-0.32", result.score);
        assertEquals(1234567L, result.nodes);
        assertEquals(890L, result.nps);
        assertEquals(1500L, result.time);
        assertArrayEquals(new String[] {"e2e4", "e7e5", "g1f3"}, result.pv);
        assertEquals("Mate in 3", MoveNotation.parseInfo("info depth 9 score mate 3 pv h5f7").score);
        assertEquals("Mated in 2", MoveNotation.parseInfo("info depth 9 score mate -2 pv e1e2").score);
        // A bounded score, a bestmove line and an empty string all give null instead of a result.
        assertNull(MoveNotation.parseInfo("info depth 9 score cp 10 upperbound pv e2e4"));
        assertNull(MoveNotation.parseInfo("bestmove e2e4 ponder e7e5"));
        assertNull(MoveNotation.parseInfo(""));
    }

    @Test
    public void engineMovesBecomeSanWithChecksAndMate() {
        assertEquals("f3 e5 g4 Qh4#", MoveNotation.formatMovesWithCheck(START, new String[] {"f2f3", "e7e5", "g2g4", "d8h4"}));
        assertEquals("e4 f6 Qh5+", MoveNotation.formatMovesWithCheck(START, new String[] {"e2e4", "f7f6", "d1h5"}));
        // two knights reach d3: the file tells them apart; a move that isn't legal ends the line
        String knights = "4k3/8/8/8/8/8/1N3N2/4K2R w K - 0 1";
        // b2d3 becomes Nbd3 because the f2 knight could also reach d3. e1g1 is written as O-O.
        // a1a2 has no white piece to move and it is Black's turn, so the line stops before it.
        assertEquals("Nbd3 Kd7 O-O", MoveNotation.formatMovesWithCheck(knights, new String[] {"b2d3", "e8d7", "e1g1", "a1a2"}));
        // The trailing n is the promotion piece, so the capture on d8 is written exd8=N.
        assertEquals("exd8=N", MoveNotation.formatMovesWithCheck("3r3k/4P3/8/8/8/8/8/K7 w - - 0 1", new String[] {"e7d8n"}));

        // The illegal x9x9 ends the list at two pairs, each holding the encoded move and its SAN.
        List pairs = MoveNotation.formatMovePairs(START, new String[] {"g1f3", "g8f6", "x9x9"});
        assertEquals(2, pairs.size());
        Pair second = (Pair) pairs.get(1);
        assertEquals("g8f6", MoveCodec.toUci((Integer) second.getFirst()));
        assertEquals("Nf6", second.getSecond());
    }
}

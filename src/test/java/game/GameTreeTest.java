/*
 * Checks that setting a result on the game tree replaces the main line's existing result, leaves a
 * variation's own "*" ending untouched, and adds a result to a game that had none. The added
 * result must also survive being written out and parsed again.
 */
package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import analysis.annotation.AnnotatedGameUtils;
import chess.GameResult;
import pgn.PgnGame;

@RunWith(RobolectricTestRunner.class)
public class GameTreeTest {

    @Test
    public void setResultReplacesTheMainLineResultOrAddsOne() {
        PgnGame finished = AnnotatedGameUtils.parseGame("[White \"A\"]\n\n1. e4 e5 (1... c5 *) 2. Nf3 1-0");
        finished.getTree().setResult(GameResult.parse("1/2-1/2"));
        String text = AnnotatedGameUtils.toPgnText(finished).trim();
        assertTrue(text, text.endsWith("2. Nf3 1/2-1/2") && text.contains("c5 *") && !text.contains("1-0"));

        PgnGame open = AnnotatedGameUtils.parseGame("[White \"A\"]\n\n1. d4 d5");
        open.getTree().setResult(GameResult.BLACK_WIN);
        // Writing, parsing and writing again shows the result set on the tree ends up in the PGN
        // text itself, not only in the in-memory object.
        String reread = AnnotatedGameUtils.toPgnText(AnnotatedGameUtils.parseGame(AnnotatedGameUtils.toPgnText(open)));
        assertTrue(reread, reread.trim().endsWith("1. d4 d5 0-1"));
    }
}

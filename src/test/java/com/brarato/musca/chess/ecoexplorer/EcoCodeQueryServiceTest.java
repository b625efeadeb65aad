/*
 * Checks that EcoCodeQueryService, taken from the application, names an opening from a parsed
 * game's move list. findOpening returns a pair of ECO code and name, both empty when no position
 * is known. getEcoName looks up names by code.
 */
package com.brarato.musca.chess.ecoexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.brarato.musca.chess.application.CoolMoveListApplication;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import analysis.annotation.AnnotatedGameUtils;
import common.Pair;
import movetree.GameMove;
import pgn.PgnGame;

@RunWith(RobolectricTestRunner.class)
public class EcoCodeQueryServiceTest {

    @Test
    public void openingsAreNamedFromTheDeepestKnownPosition() {
        Context context = RuntimeEnvironment.getApplication();
        EcoCodeQueryService service = CoolMoveListApplication.getEcoCodeQueryService();
        PgnGame game = AnnotatedGameUtils.parseGame("1. e4 e5 2. Nf3 Nc6 3. Bb5 a6 4. Ba4 h5 5. h4 *");
        List<GameMove> line = game.getTree().getMoves();
        // The full line, with 4...h5 and 5.h4 after 4.Ba4, still resolves to C70, named exactly as
        // getEcoName names it.
        Pair opening = service.findOpening(game.getGame(), line, context);
        assertEquals("C70", opening.getFirst());
        assertEquals(service.getEcoName("C70", context), opening.getSecond());
        // 3...a6 alone names nothing, so the line up to it keeps the Ruy Lopez of 3.Bb5
        assertEquals("C60", service.findOpening(game.getGame(), line.subList(0, 6), context).getFirst());
        // An empty line names nothing and yields an empty code.
        assertEquals("", service.findOpening(game.getGame(), line.subList(0, 0), context).getFirst());
        PgnGame unknown = AnnotatedGameUtils.parseGame("1. h4 h5 *");
        Pair none = service.findOpening(unknown.getGame(), unknown.getTree().getMoves(), context);
        assertEquals("", none.getFirst());
        assertEquals("", none.getSecond());

        // A code with a trailing letter gets the same name as its base code. An unknown code gives
        // null, while a null code gives "".
        assertEquals(service.getEcoName("E99", context), service.getEcoName("E99b", context));
        assertNull(service.getEcoName("Z99", context));
        assertEquals("", service.getEcoName(null, context));
    }
}

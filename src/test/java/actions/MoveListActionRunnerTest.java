/*
 * Checks that MoveListActionRunner's undo history outlives the runner that recorded it. Each
 * execute stores the game's PGN as it was before that action. prepareUndoState pops those
 * snapshots newest first and returns null once none are left. clearHistory drops anything still
 * recorded.
 */
package actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.brarato.musca.chess.undoedit.EditActionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import analysis.annotation.AnnotatedGameUtils;
import movetree.CommentNode;
import pgn.PgnGame;

@RunWith(RobolectricTestRunner.class)
public class MoveListActionRunnerTest {

    @Test
    public void editsAreUndoneNewestFirstAndANewGameForgetsThem() {
        Context context = RuntimeEnvironment.getApplication();
        PgnGame game = AnnotatedGameUtils.parseGame("[White \"A\"]\n\n1. e4 e5 *");
        String original = AnnotatedGameUtils.toPgnText(game);
        // The snapshot is taken here, before the comment is inserted, so it holds the original
        // text.
        new MoveListActionRunner().execute(context, game, MoveListAction.EDIT_COMMENT);
        // Index 3 in the root follows number 1, "." and e4, so the comment lands right after e4.
        game.getTree().getRoot().getNodes().add(3, new CommentNode("best by test"));
        String commented = AnnotatedGameUtils.toPgnText(game);
        new MoveListActionRunner().execute(context, game, MoveListAction.DELETE_COMMENTARY);

        // Every call uses a new runner, so the history cannot live in a runner instance.
        EditActionState undo = new MoveListActionRunner().prepareUndoState(context);
        assertEquals("DELETE_COMMENTARY", undo.getEditOperationType());
        assertEquals(commented, undo.getBeforeOperationGame());
        // The older snapshot is normalized through parseGame and toPgnText before being compared
        // with the original text.
        assertEquals(original, AnnotatedGameUtils.toPgnText(
                AnnotatedGameUtils.parseGame(new MoveListActionRunner().prepareUndoState(context).getBeforeOperationGame())));
        assertNull(new MoveListActionRunner().prepareUndoState(context));

        new MoveListActionRunner().execute(context, game, MoveListAction.MAKE_HUMAN_MOVE);
        new MoveListActionRunner().clearHistory(context);
        assertNull(new MoveListActionRunner().prepareUndoState(context));
    }
}

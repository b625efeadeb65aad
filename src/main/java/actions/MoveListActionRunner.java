package actions;

import android.content.Context;

import com.brarato.musca.chess.undoedit.EditActionState;
import com.brarato.musca.chess.undoedit.UndoStackFullState;

import analysis.annotation.AnnotatedGameUtils;
import app.storage.GameFileStore;
import json.ReportJsonWriter;
import pgn.PgnGame;
import text.StringUtils;

/**
 * Keeps the undo history of game edits in a private file: each edit first saves the game as PGN
 * text, and an undo takes the newest saved text back.
 */
public class MoveListActionRunner {
    /**
     * One file holds the whole history; every change reads it and writes it back in full.
     */
    private static final String UNDO_FILE = "undo_stack.json";

    /**
     * Saves the game as it stands before the given edit.
     */
    public void execute(Context context, PgnGame game, MoveListAction action) {
        EditActionState state = new EditActionState();
        state.setBeforeOperationGame(AnnotatedGameUtils.toPgnText(game));
        state.setEditOperationType(action.name());
        // The lock is on the class, so read, change and write never interleave across runner
        // instances and no entry is lost.
        synchronized (MoveListActionRunner.class) {
            UndoStackFullState stack = load(context);
            stack.addAction(state);
            save(context, stack);
        }
    }

    /**
     * Forgets the undo history; a newly loaded game starts its own.
     */
    public void clearHistory(Context context) {
        synchronized (MoveListActionRunner.class) {
            save(context, new UndoStackFullState());
        }
    }

    /**
     * Takes the newest saved state off the history, or returns null when there is none.
     */
    public EditActionState prepareUndoState(Context context) {
        synchronized (MoveListActionRunner.class) {
            UndoStackFullState stack = load(context);
            EditActionState state = stack.undo();
            // The file is written back even when no state was taken.
            save(context, stack);
            return state;
        }
    }

    private static UndoStackFullState load(Context context) {
        String text = new GameFileStore().readFileText(context, UNDO_FILE);
        // A missing or empty file means an empty history.
        return StringUtils.isEmpty(text) ? new UndoStackFullState()
                : new ReportJsonWriter().create().fromJson(text, UndoStackFullState.class);
    }

    private static void save(Context context, UndoStackFullState stack) {
        new GameFileStore().writeText(context, UNDO_FILE, new ReportJsonWriter().create().toJson(stack));
    }
}

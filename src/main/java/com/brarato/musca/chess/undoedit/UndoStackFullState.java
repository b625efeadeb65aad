/*
 * Bounded undo stack of edit states: the newest sits at the head, and the oldest is evicted from
 * the tail once the stack is full.
 */
package com.brarato.musca.chess.undoedit;

import java.util.ArrayDeque;
import java.util.Deque;

public class UndoStackFullState {

    private static final int MAX_UNDO = 100;

    private Deque<EditActionState> actionsStack = new ArrayDeque<>();

    public UndoStackFullState() {
    }

    public void addAction(EditActionState action) {
        // Caps the size at 99: at size 99 the test 99 + 1 < 100 fails, so the oldest entry is
        // removed before the push.
        if (actionsStack.size() + 1 < MAX_UNDO) {
            actionsStack.push(action);
        } else {
            actionsStack.removeLast();
            actionsStack.push(action);
        }
    }

    public Deque<EditActionState> getActionsStack() {
        return actionsStack;
    }

    public void setActionsStack(Deque<EditActionState> actionsStack) {
        this.actionsStack = actionsStack;
    }

    public EditActionState undo() {
        // Returns null when empty instead of throwing.
        return actionsStack.isEmpty() ? null : actionsStack.pop();
    }
}

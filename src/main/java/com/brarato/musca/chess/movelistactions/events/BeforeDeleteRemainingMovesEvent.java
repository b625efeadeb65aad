/*
 * Wraps one dialog reference, fixed at construction and readable only through its getter; null is
 * accepted.
 */
package com.brarato.musca.chess.movelistactions.events;

import android.content.DialogInterface;

public class BeforeDeleteRemainingMovesEvent {

    private DialogInterface dialog;

    public BeforeDeleteRemainingMovesEvent(DialogInterface dialog) {
        this.dialog = dialog;
    }

    public DialogInterface getDialog() {
        return dialog;
    }
}

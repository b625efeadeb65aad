/*
 * Pairs a dialog with an integer position in public fields set by the constructor; nothing checks
 * either value.
 */
package com.brarato.musca.chess.movelistactions.events;

import android.content.DialogInterface;

public class BeforeDeleteAllCommentaryEvent {

    public DialogInterface dialog;
    public int position;

    public BeforeDeleteAllCommentaryEvent(DialogInterface dialog, int position) {
        this.dialog = dialog;
        this.position = position;
    }

}

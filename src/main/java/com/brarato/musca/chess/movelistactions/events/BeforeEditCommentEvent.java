/*
 * Holds one dialog reference in a public field set by the constructor.
 */
package com.brarato.musca.chess.movelistactions.events;

import android.content.DialogInterface;

public class BeforeEditCommentEvent {

    public DialogInterface dialog;

    public BeforeEditCommentEvent(DialogInterface dialog) {
        this.dialog = dialog;
    }

}

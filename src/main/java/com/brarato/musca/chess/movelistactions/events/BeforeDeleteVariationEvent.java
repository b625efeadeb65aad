/*
 * Pairs a dialog with an integer position in public, reassignable fields; the constructor stores
 * both without validation.
 */
package com.brarato.musca.chess.movelistactions.events;

import android.content.DialogInterface;

public class BeforeDeleteVariationEvent {

    public DialogInterface dialog;
    public int position;

    public BeforeDeleteVariationEvent(DialogInterface dialog, int position) {
        this.dialog = dialog;
        this.position = position;
    }

}

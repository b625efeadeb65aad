/*
 * Holds one dialog in a public field, set by the constructor and reassignable.
 */
package com.brarato.musca.chess.movelistactions.events;

import android.content.DialogInterface;

public class BeforeEditMoveAssessmentEvent {

    public DialogInterface dialog;

    public BeforeEditMoveAssessmentEvent(DialogInterface dialog) {
        this.dialog = dialog;
    }

}

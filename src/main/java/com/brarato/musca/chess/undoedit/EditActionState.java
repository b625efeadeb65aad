/*
 * Mutable holder for two strings, the game before an operation and the operation type; both stay
 * null until their setters run, since the no-argument constructor sets nothing.
 */
package com.brarato.musca.chess.undoedit;

public class EditActionState {

    private String beforeOperationGame;
    private String editOperationType;

    public EditActionState() {
    }

    public String getBeforeOperationGame() {
        return beforeOperationGame;
    }

    public String getEditOperationType() {
        return editOperationType;
    }

    public void setBeforeOperationGame(String beforeOperationGame) {
        this.beforeOperationGame = beforeOperationGame;
    }

    public void setEditOperationType(String editOperationType) {
        this.editOperationType = editOperationType;
    }
}

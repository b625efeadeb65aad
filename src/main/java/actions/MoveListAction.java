package actions;

/**
 * The edits of a game that can be undone.
 */
public enum MoveListAction {
    /**
     * Saved in the undo history by name(), so renaming a constant changes what stored entries say.
     */
    DELETE_COMMENTARY,
    DELETE_REMAINING_MOVES,
    DELETE_VARIATION,
    EDIT_COMMENT,
    EDIT_MOVE_ASSESSMENT,
    EDIT_THE_TAG_PAIRS,
    MAKE_HUMAN_MOVE
}

package movetree;

/**
 * A numeric annotation glyph, $n, such as $1 (good move) or $4 (blunder).
 */
public class AssessmentNag extends MoveNode {
    /**
     * Zero until set; any int is accepted, known glyph or not.
     */
    private int value;

    public AssessmentNag() {
    }

    public AssessmentNag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}

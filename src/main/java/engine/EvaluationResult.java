package engine;

/**
 * One principal variation from a UCI info line.
 */
public class EvaluationResult {
    public int depth;
    /**
     * "0.32" in pawns, or "Mate in 3" / "Mated in 3".
     */
    public String score;
    public long nodes;
    public long nps;
    /**
     * In milliseconds, as UCI reports time; nps is nodes per second.
     */
    public long time;
    /**
     * The moves of the line in UCI notation.
     */
    public String[] pv;

    /** A copy that shares nothing changeable with the original. */
    public static EvaluationResult copyOf(EvaluationResult source) {
        EvaluationResult copy = new EvaluationResult();
        copy.depth = source.depth;
        copy.score = source.score;
        copy.nodes = source.nodes;
        copy.nps = source.nps;
        copy.time = source.time;
        // The pv array is cloned, and since its strings are immutable the copy is fully
        // independent.
        copy.pv = source.pv == null ? null : source.pv.clone();
        return copy;
    }
}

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
    public long time;
    /**
     * The moves of the line in UCI notation.
     */
    public String[] pv;
}

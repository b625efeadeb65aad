/*
 * Keeps a bounded, ordered list of engine evaluation lines, at most one per first move, and hands
 * out copies or an event built from them. addVariation inserts, replaces or evicts a line
 * depending on maxVariations, then re-sorts through VariationComparator. The comparator ranks
 * scores after invertScore turns mate texts into numbers near plus or minus 100000 and, for a side
 * other than 0, negates plain numbers. The list is shared state guarded by the instance lock in
 * every method that reads or changes it, while setMaxVariations and setId take no lock. buildEvent
 * relies on index 0 holding the top-ranked line.
 */
package analysis.variation;

import com.brarato.musca.chess.backgroundanalysis.events.VariationAccumulatorEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import engine.EvaluationResult;

public class VariationAccumulator
{
    private String id;
    /**
     * Side whose point of view orders the list: 0 sorts descending by invertScore value, any other
     * value ascending.
     */
    private int side;
    private List variations;
    private long nodeCount;
    /**
     * Upper bound on stored lines; it starts at 1, so only one line is kept until setMaxVariations
     * is called.
     */
    private int maxVariations;

    public VariationAccumulator()
    {
        this(0);
    }

    public VariationAccumulator(int side)
    {
        this.side = side;
        this.variations = new ArrayList();
        this.nodeCount = 0L;
        this.maxVariations = 1;
    }

    private void sortVariations()
    {
        // For example, "Mate in 2", "1.2" and "0.3" map to 99998, 1.2 and 0.3 and stay in that
        // order.
        if (this.side == 0) {
            Collections.sort(this.variations, Collections.reverseOrder(newComparator()));
        } else {
            // Inverted values are ascending here, for example "Mate in 2", "1.2" and "0.3" become
            // -99998, -1.2 and -0.3 and keep that order.
            Collections.sort(this.variations, newComparator());
        }
    }

    private VariationComparator newComparator()
    {
        return new VariationComparator(this.side);
    }

    // Replaces the variation starting with the same move, if there is one.
    private boolean replaceVariation(EvaluationResult variation, String move) {
        // Matches the first PV move, ignoring case; only the first match is overwritten and the
        // size is unchanged, so callers must re-sort.
        for (ListIterator ci = this.variations.listIterator(); ci.hasNext(); ) {
            EvaluationResult result = (EvaluationResult) ci.next();
            if (getFirstMove(result).equalsIgnoreCase(move)) {
                ci.set(variation);
                return true;
            }
        }
        return false;
    }

    // Negates numeric scores for side other than 0; mate texts are returned unchanged.
    public static String normalizeScore(String score, int side)
    {
        if (side == 0) {
            return score;
        }
        if ((score.startsWith("Mated in ")) || (score.startsWith("Mate in "))) {
            return score;
        }
        // Side 0 returns before parsing, but here any text that is neither a number nor a mate
        // text throws NumberFormatException; "0.5" becomes "-0.5".
        float value = Float.parseFloat(score);
        return Float.toString(-value);
    }

    // Turns a score into a comparable number; mate scores become values near +/-100000.
    private static String invertScore(String score, int side)
    {
        if (side == 0) {
            if (score.startsWith("Mated in ")) {
                // 9 is the length of "Mated in "; "Mated in 3" gives 3 - 100000 = -99997, so a
                // quicker mate ranks lower.
                return String.valueOf(Integer.parseInt(score.substring(9)) - 100000);
            }
            if (score.startsWith("Mate in ")) {
                // 8 is the length of "Mate in "; "Mate in 3" gives 99997, so a shorter mate ranks
                // higher.
                return String.valueOf(100000 - Integer.parseInt(score.substring(8)));
            }
            return score;
        }
        // For other sides the signs flip: "Mated in 3" gives 99997 and "Mate in 3" gives -99997.
        if (score.startsWith("Mated in ")) {
            return String.valueOf(100000 - Integer.parseInt(score.substring(9)));
        }
        if (score.startsWith("Mate in ")) {
            return String.valueOf(Integer.parseInt(score.substring(8)) - 100000);
        }
        float value = Float.parseFloat(score);
        return Float.toString(-value);
    }

    private String getFirstMove(EvaluationResult result) {
        // Needs a non-empty pv; addVariation and setBestVariation drop lines without one, so
        // stored entries always have it.
        return result.pv[0];
    }

    public synchronized void addVariation(EvaluationResult variation) {
        // Lines without a principal variation are ignored, because matching and replacement need
        // the first move.
        if ((variation.pv == null) || (variation.pv.length == 0)) return;
        this.nodeCount = variation.nodes;
        int depth = variation.depth;
        String v = getFirstMove(variation);
        // The list is full or over its bound, so the new line must take an existing slot or be
        // discarded.
        if (this.variations.size() + 1 > this.maxVariations) {
            if (replaceVariation(variation, v)) {
                sortVariations();
                return;
            }
            // Scans from the worst-ranked end for the first shallower line. With depths [12, 10,
            // 12] and a new depth-12 line, the depth-10 entry is removed and the new line is
            // added.
            ListIterator iterator = this.variations.listIterator(this.variations.size());
            while (iterator.hasPrevious()) {
                EvaluationResult result = (EvaluationResult) iterator.previous();
                if (result.depth < depth) {
                    iterator.remove();
                    this.variations.add(variation);
                    sortVariations();
                    return;
                }
            }
            // Every stored line is at least as deep. The last, worst-ranked line is replaced only
            // if the new score beats it in the comparator's order; for example, side 0, last "0.3"
            // and new "0.8" gives pos > 0.
            if (this.variations.size() > 0) {
                int lastIndex = this.variations.size() - 1;
                EvaluationResult last = (EvaluationResult) this.variations.get(lastIndex);
                int pos = Float.compare(Float.parseFloat(invertScore(variation.score, this.side)), Float.parseFloat(invertScore(last.score, this.side)));
                if (this.side == 0) {
                    if (pos > 0) {
                        this.variations.set(lastIndex, variation);
                    }
                } else if (pos < 0) {
                    this.variations.set(lastIndex, variation);
                }
            }
            sortVariations();
            return;
        }
        // There is room left, so the line either updates the entry for the same move or is
        // appended.
        if (replaceVariation(variation, v)) {
            sortVariations();
            return;
        }
        this.variations.add(variation);
        sortVariations();
    }

    public synchronized void setBestVariation(EvaluationResult variation) {
        if ((variation.pv == null) || (variation.pv.length == 0)) return;
        // Overwrites the head without re-sorting, so index 0 stays this line until the next
        // addVariation sorts again.
        if (this.variations.size() == 0) {
            this.variations.add(variation);
        } else {
            this.variations.set(0, variation);
        }
    }

    public synchronized VariationAccumulatorEvent buildEvent() {
        // Returns null both for an empty list and for any exception raised while copying or
        // constructing the event.
        try {
            List variationsList = copyVariations();
            if (variationsList.size() > 0) {
                // The size check ensures getBestScore finds an element at index 0.
                return new VariationAccumulatorEvent(getId(), variationsList, getBestScore(), getMaxElapsedMillis());
            }
            return null;
        } catch (Exception e) {
        }
        return null;
    }

    public synchronized List copyVariations()
    {
        List copy = new ArrayList(this.variations.size());
        for (Iterator i = this.variations.iterator(); i.hasNext(); ) {
            EvaluationResult result = (EvaluationResult)i.next();

            copy.add(EvaluationResult.copyOf(result));
        }
        return copy;
    }

    public synchronized int getMaxDepth() {
        int depth = 0;
        for (Iterator i = this.variations.iterator(); i.hasNext(); ) {
            EvaluationResult result = (EvaluationResult)i.next();
            if (result.depth > depth) {
                depth = result.depth;
            }
        }
        return depth;
    }

    public synchronized String getBestScore() {
        // Throws IndexOutOfBoundsException when no line is stored; otherwise returns the head
        // line's raw score text.
        return ((EvaluationResult)this.variations.get(0)).score;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Takes the largest time (elapsed milliseconds) of the lines.
     */
    public synchronized long getMaxElapsedMillis() {
        // Returns 0 when no line is stored.
        long elapsedMillis = 0L;
        for (Iterator i = this.variations.iterator(); i.hasNext(); ) {
            EvaluationResult result = (EvaluationResult)i.next();

            if (result.time > elapsedMillis) {
                elapsedMillis = result.time;
            }
        }
        return elapsedMillis;
    }

    public void setMaxVariations(int maxVariations) {
        // Takes no lock and does not trim; if the bound is lowered, later addVariation calls
        // replace or evict rather than grow.
        this.maxVariations = maxVariations;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Orders lines ascending by invertScore value for the given side; sortVariations reverses it
     * for side 0.
     */
    public static final class VariationComparator
            implements Comparator
    {
        private int side;

        public VariationComparator(int side)
        {
            this.side = side;
        }

        public int compare(Object o, Object s)
        {
            return compareVariations((EvaluationResult)o, (EvaluationResult)s);
        }

        public int compareVariations(EvaluationResult v1, EvaluationResult v2)
        {
            // Mate texts are mapped before comparing, so with side 0 "Mate in 1" against "0.5"
            // compares 99999 to 0.5.
            float i = Float.parseFloat(VariationAccumulator.invertScore(v1.score, this.side));
            float j = Float.parseFloat(VariationAccumulator.invertScore(v2.score, this.side));
            return Float.compare(i, j);
        }

        public boolean equals(Object o) {
            return super.equals(o);
        }
    }
}

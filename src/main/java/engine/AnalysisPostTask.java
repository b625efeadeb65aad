package engine;

import android.text.SpannableStringBuilder;

import java.util.List;

/**
 * One engine update ready for the screen: the header, one text per engine line, the summary, how
 * many line views to fill and the legal moves of the position the lines may start with. The UI
 * thread runs it.
 */
public abstract class AnalysisPostTask implements Runnable {
    private final int viewCount;
    /**
     * A raw list of Integer move codes, as MoveFilter.matches casts them.
     */
    private final List legalMoves;
    private final SpannableStringBuilder header;
    private final SpannableStringBuilder[] builders;
    private final SpannableStringBuilder summary;

    /**
     * The builders are kept, not copied, so changing them after posting changes what the UI thread
     * shows.
     */
    public AnalysisPostTask(int viewCount, List legalMoves, SpannableStringBuilder header, SpannableStringBuilder[] builders,
                            SpannableStringBuilder summary) {
        this.viewCount = viewCount;
        this.legalMoves = legalMoves;
        this.header = header;
        this.builders = builders;
        this.summary = summary;
    }

    public int getViewCount() {
        return viewCount;
    }

    public List getLegalMoves() {
        return legalMoves;
    }

    public SpannableStringBuilder getHeader() {
        return header;
    }

    public SpannableStringBuilder[] getBuilders() {
        return builders;
    }

    public SpannableStringBuilder getSummary() {
        return summary;
    }
}

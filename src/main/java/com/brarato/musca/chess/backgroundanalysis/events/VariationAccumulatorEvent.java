/*
 * Holds a start FEN, a raw list of variations, a best-score string and an elapsed time in
 * milliseconds, all fixed at construction. The list is stored as given, so any later change the
 * caller makes to it shows through getVariations.
 */
package com.brarato.musca.chess.backgroundanalysis.events;

import java.util.List;

public class VariationAccumulatorEvent
{
	private final String startFen;
	private final List variations;
	private final String bestScore;
	private final long elapsedMillis;

	public VariationAccumulatorEvent(String startFen, List variations, String bestScore, long elapsedMillis)
	{
		this.startFen = startFen;
		this.variations = variations;
		this.bestScore = bestScore;
		this.elapsedMillis = elapsedMillis;
	}

	public List getVariations()
	{
		return variations;
	}

	public String getStartFen()
	{
		return startFen;
	}
}

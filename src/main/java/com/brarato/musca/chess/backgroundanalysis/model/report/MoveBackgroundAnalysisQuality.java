/*
 * Four quality grades; their ordinals follow declaration order, from TOP_MOVE at 0 to BLUNDER at
 * 3.
 */
package com.brarato.musca.chess.backgroundanalysis.model.report;

public enum MoveBackgroundAnalysisQuality
{
	TOP_MOVE,
	GOOD_MOVE,
	INACCURACY,
	BLUNDER
}

/*
 * Holds a PgnGame in a public field that any holder may reassign.
 */
package com.brarato.musca.chess.backgroundanalysis.events;

import pgn.PgnGame;

public class ShowReportPgnEvent
{
	public PgnGame pgnData;

	public ShowReportPgnEvent(PgnGame pgnData)
	{
		this.pgnData = pgnData;
	}
}

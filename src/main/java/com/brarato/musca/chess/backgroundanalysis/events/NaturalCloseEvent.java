/*
 * Holds one report, fixed at construction; equals is not overridden, so two instances are equal
 * only if they are the same object.
 */
package com.brarato.musca.chess.backgroundanalysis.events;

import com.brarato.musca.chess.backgroundanalysis.model.report.BackgroundAnalysisFullReport;

public class NaturalCloseEvent
{
	private final BackgroundAnalysisFullReport report;

	public NaturalCloseEvent(BackgroundAnalysisFullReport report)
	{
		this.report = report;
	}

	public BackgroundAnalysisFullReport getReport()
	{
		return report;
	}
}

/*
 * Holds one report, fixed at construction, and returns that same reference; both this class and
 * the report type are Serializable.
 */
package com.brarato.musca.chess.backgroundanalysis.events;

import com.brarato.musca.chess.backgroundanalysis.model.report.BackgroundAnalysisFullReport;

import java.io.Serializable;

public class BackgroundAnalysisFinishedNormally implements Serializable
{
	private final BackgroundAnalysisFullReport report;

	public BackgroundAnalysisFinishedNormally(BackgroundAnalysisFullReport report)
	{
		this.report = report;
	}

	public BackgroundAnalysisFullReport getReport()
	{
		return report;
	}
}

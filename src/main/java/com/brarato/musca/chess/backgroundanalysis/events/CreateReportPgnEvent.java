/*
 * Carries one report, and equality depends on that report alone: two events are equal when their
 * reports are equal by BackgroundAnalysisFullReport.equals, or when both are null.
 */
package com.brarato.musca.chess.backgroundanalysis.events;

import com.brarato.musca.chess.backgroundanalysis.model.report.BackgroundAnalysisFullReport;

public class CreateReportPgnEvent
{
	private BackgroundAnalysisFullReport report;

	public CreateReportPgnEvent(BackgroundAnalysisFullReport report)
	{
		this.report = report;
	}

	public BackgroundAnalysisFullReport getReport()
	{
		return report;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		CreateReportPgnEvent that = (CreateReportPgnEvent) o;

		return report != null ? report.equals(that.report) : that.report == null;

	}

	/**
	 * A null report hashes to 0, which matches equals, where two null reports count as equal.
	 */
	@Override
	public int hashCode()
	{
		return report != null ? report.hashCode() : 0;
	}
}

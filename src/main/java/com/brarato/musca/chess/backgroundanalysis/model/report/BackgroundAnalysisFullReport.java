/*
 * Mutable serializable report that holds statistics, a list of reported moves and an engine name;
 * each field stays null until its setter runs. equals and hashCode cover all three fields and
 * treat null as a value, so two empty reports are equal. The move lists are compared with
 * ArrayList.equals, which checks element by element, in order, using
 * BackgroundAnalysisReportedMove.equals.
 */
package com.brarato.musca.chess.backgroundanalysis.model.report;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The "full report" from the background analysis.
 * Will be passed in the CreateReportPgnEvent
 */
public class BackgroundAnalysisFullReport implements Serializable
{
	/**
	 * A fixed serialVersionUID lets stored reports load as long as the fields stay compatible;
	 * changing it makes earlier serialized data fail to load.
	 */
	private static final long serialVersionUID = -4067862159291405406L;
	private BackgroundAnalysisReportStatistics statistics;
	private ArrayList<BackgroundAnalysisReportedMove> reportedMoves;
	private String engineName;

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

		BackgroundAnalysisFullReport that = (BackgroundAnalysisFullReport) o;

		if (statistics != null ? !statistics.equals(that.statistics) : that.statistics != null)
		{
			return false;
		}
		if (reportedMoves != null ? !reportedMoves.equals(that.reportedMoves) : that.reportedMoves != null)
		{
			return false;
		}
		return engineName != null ? engineName.equals(that.engineName) : that.engineName == null;

	}

	public String getEngineName()
	{
		return engineName;
	}

	public ArrayList<BackgroundAnalysisReportedMove> getReportedMoves()
	{
		return reportedMoves;
	}

	public BackgroundAnalysisReportStatistics getStatistics()
	{
		return statistics;
	}

	/**
	 * The hash comes from the current field values, so calling a setter after the report has been
	 * put in a hash-based collection leaves it in the wrong bucket.
	 */
	@Override
	public int hashCode()
	{
		int result = statistics != null ? statistics.hashCode() : 0;
		result = 31 * result + (reportedMoves != null ? reportedMoves.hashCode() : 0);
		result = 31 * result + (engineName != null ? engineName.hashCode() : 0);
		return result;
	}

	public void setEngineName(String engineName)
	{
		this.engineName = engineName;
	}

	public void setReportedMoves(ArrayList<BackgroundAnalysisReportedMove> reportedMoves)
	{
		this.reportedMoves = reportedMoves;
	}

	public void setStatistics(BackgroundAnalysisReportStatistics statistics)
	{
		this.statistics = statistics;
	}
}

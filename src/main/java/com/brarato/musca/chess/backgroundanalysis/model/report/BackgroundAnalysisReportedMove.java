/*
 * Mutable serializable record for one analysed move: the position before the move as a FEN string,
 * details of the chosen move and details of the top move, each null until set. equals and hashCode
 * use all three fields, compare nulls safely, and delegate the nested parts to the equals and
 * hashCode of ChosenMoveInfo and TopMoveInfo.
 */
package com.brarato.musca.chess.backgroundanalysis.model.report;

import java.io.Serializable;

public class BackgroundAnalysisReportedMove implements Serializable
{
	private static final long serialVersionUID = 874465695894069540L;
	private String beforeFen;
	private ChosenMoveInfo chosenMoveInfo;
	private TopMoveInfo topMoveInfo;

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

		BackgroundAnalysisReportedMove that = (BackgroundAnalysisReportedMove) o;

		// A null field equals only another null field, so a partly filled move never matches a
		// complete one.
		if (beforeFen != null ? !beforeFen.equals(that.beforeFen) : that.beforeFen != null)
		{
			return false;
		}
		if (chosenMoveInfo != null ? !chosenMoveInfo.equals(that.chosenMoveInfo) : that.chosenMoveInfo != null)
		{
			return false;
		}
		return topMoveInfo != null ? topMoveInfo.equals(that.topMoveInfo) : that.topMoveInfo == null;

	}

	public String getBeforeFen()
	{
		return beforeFen;
	}

	public ChosenMoveInfo getChosenMoveInfo()
	{
		return chosenMoveInfo;
	}

	public TopMoveInfo getTopMoveInfo()
	{
		return topMoveInfo;
	}

	@Override
	public int hashCode()
	{
		// Null fields add 0; for example, all three null give 0, and a set beforeFen alone gives
		// its String hash times 961 (31·31).
		int result = beforeFen != null ? beforeFen.hashCode() : 0;
		result = 31 * result + (chosenMoveInfo != null ? chosenMoveInfo.hashCode() : 0);
		result = 31 * result + (topMoveInfo != null ? topMoveInfo.hashCode() : 0);
		return result;
	}

	public void setBeforeFen(String beforeFen)
	{
		this.beforeFen = beforeFen;
	}

	public void setChosenMoveInfo(ChosenMoveInfo chosenMoveInfo)
	{
		this.chosenMoveInfo = chosenMoveInfo;
	}

	public void setTopMoveInfo(TopMoveInfo topMoveInfo)
	{
		this.topMoveInfo = topMoveInfo;
	}
}

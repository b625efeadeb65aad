/*
 * Holds eight move-quality counters, four for White and four for Black. Each is an int that starts
 * at 0 and changes only through its setter, which does no range check, so negative values are
 * accepted. equals compares all eight counters and hashCode combines the same eight, so equal
 * objects always produce the same hash.
 */
package com.brarato.musca.chess.backgroundanalysis.model.report;

import java.io.Serializable;

public class BackgroundAnalysisReportStatistics implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps stored statistics readable as long as the eight fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 3514506934618527202L;
	private int topMovesWhite;
	private int goodMovesWhite;
	private int inaccuraciesWhite;
	private int blundersWhite;
	private int topMovesBlack;
	private int goodMovesBlack;
	private int inaccuraciesBlack;
	private int blundersBlack;

	/**
	 * Returns at the first counter that differs; the order of the checks affects only speed, not
	 * the result.
	 */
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

		BackgroundAnalysisReportStatistics that = (BackgroundAnalysisReportStatistics) o;

		if (topMovesWhite != that.topMovesWhite)
		{
			return false;
		}
		if (goodMovesWhite != that.goodMovesWhite)
		{
			return false;
		}
		if (inaccuraciesWhite != that.inaccuraciesWhite)
		{
			return false;
		}
		if (blundersWhite != that.blundersWhite)
		{
			return false;
		}
		if (topMovesBlack != that.topMovesBlack)
		{
			return false;
		}
		if (goodMovesBlack != that.goodMovesBlack)
		{
			return false;
		}
		if (inaccuraciesBlack != that.inaccuraciesBlack)
		{
			return false;
		}
		return blundersBlack == that.blundersBlack;
	}

	public int getBlundersBlack()
	{
		return blundersBlack;
	}

	public int getBlundersWhite()
	{
		return blundersWhite;
	}

	public int getGoodMovesBlack()
	{
		return goodMovesBlack;
	}

	public int getGoodMovesWhite()
	{
		return goodMovesWhite;
	}

	public int getInaccuraciesBlack()
	{
		return inaccuraciesBlack;
	}

	public int getInaccuraciesWhite()
	{
		return inaccuraciesWhite;
	}

	public int getTopMovesBlack()
	{
		return topMovesBlack;
	}

	public int getTopMovesWhite()
	{
		return topMovesWhite;
	}

	/**
	 * Combines the counters in field order, multiplying by 31 at each step. For example, with only
	 * topMovesBlack set to 3, the first four steps give 0, the fifth gives 3, and three more steps
	 * give 3·31³ = 89373. On large counts, int overflow wraps silently and only changes the hash
	 * value.
	 */
	@Override
	public int hashCode()
	{
		int result = topMovesWhite;
		result = 31 * result + goodMovesWhite;
		result = 31 * result + inaccuraciesWhite;
		result = 31 * result + blundersWhite;
		result = 31 * result + topMovesBlack;
		result = 31 * result + goodMovesBlack;
		result = 31 * result + inaccuraciesBlack;
		result = 31 * result + blundersBlack;
		return result;
	}

	/**
	 * Each setter stores its value as given; keeping the counts consistent with the reported moves
	 * is left to the caller.
	 */
	public void setBlundersBlack(int blundersBlack)
	{
		this.blundersBlack = blundersBlack;
	}

	public void setBlundersWhite(int blundersWhite)
	{
		this.blundersWhite = blundersWhite;
	}

	public void setGoodMovesBlack(int goodMovesBlack)
	{
		this.goodMovesBlack = goodMovesBlack;
	}

	public void setGoodMovesWhite(int goodMovesWhite)
	{
		this.goodMovesWhite = goodMovesWhite;
	}

	public void setInaccuraciesBlack(int inaccuraciesBlack)
	{
		this.inaccuraciesBlack = inaccuraciesBlack;
	}

	public void setInaccuraciesWhite(int inaccuraciesWhite)
	{
		this.inaccuraciesWhite = inaccuraciesWhite;
	}

	public void setTopMovesBlack(int topMovesBlack)
	{
		this.topMovesBlack = topMovesBlack;
	}

	public void setTopMovesWhite(int topMovesWhite)
	{
		this.topMovesWhite = topMovesWhite;
	}
}

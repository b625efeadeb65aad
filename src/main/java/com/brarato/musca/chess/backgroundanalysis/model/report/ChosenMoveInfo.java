/*
 * Mutable serializable bean for one move, stored both as an int and as a string, together with a
 * token id, an index, an evaluation string and a quality grade. The ints start at 0 and the
 * references at null until set, and no setter checks its value.
 */
package com.brarato.musca.chess.backgroundanalysis.model.report;

import java.io.Serializable;

/**
 * Move information from the report: the move itself,
 * its evaluation, its index and its quality.
 */
public class ChosenMoveInfo implements Serializable
{
	private static final long serialVersionUID = 6866337764915455048L;
	private int intMove;
	private int tokenId;
	private int moveIndex;
	private MoveBackgroundAnalysisQuality moveQuality;

	private String stringMove;

	private String moveEvaluation;

	/**
	 * Compares the six fields in a different order from hashCode, but both cover the same six, so
	 * equal objects produce the same hash. moveQuality is compared with == because each enum
	 * constant is a single instance.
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

		ChosenMoveInfo that = (ChosenMoveInfo) o;

		if (intMove != that.intMove)
		{
			return false;
		}
		if (tokenId != that.tokenId)
		{
			return false;
		}
		if (moveIndex != that.moveIndex)
		{
			return false;
		}
		if (stringMove != null ? !stringMove.equals(that.stringMove) : that.stringMove != null)
		{
			return false;
		}
		if (moveEvaluation != null ? !moveEvaluation.equals(that.moveEvaluation) : that.moveEvaluation != null)
		{
			return false;
		}
		return moveQuality == that.moveQuality;
	}

	public int getIntMove()
	{
		return intMove;
	}

	public String getMoveEvaluation()
	{
		return moveEvaluation;
	}

	public int getMoveIndex()
	{
		return moveIndex;
	}

	public MoveBackgroundAnalysisQuality getMoveQuality()
	{
		return moveQuality;
	}

	public String getStringMove()
	{
		return stringMove;
	}

	public int getTokenId()
	{
		return tokenId;
	}

	/**
	 * Fields are combined in the order intMove, stringMove, moveEvaluation, tokenId, moveIndex,
	 * moveQuality. Enum hashCode is the identity hash, so when moveQuality is not null the result
	 * differs from one process run to the next; these hashes should not be stored or compared
	 * across runs.
	 */
	@Override
	public int hashCode()
	{
		int result = intMove;
		result = 31 * result + (stringMove != null ? stringMove.hashCode() : 0);
		result = 31 * result + (moveEvaluation != null ? moveEvaluation.hashCode() : 0);
		result = 31 * result + tokenId;
		result = 31 * result + moveIndex;
		result = 31 * result + (moveQuality != null ? moveQuality.hashCode() : 0);
		return result;
	}

	public void setIntMove(int intMove)
	{
		this.intMove = intMove;
	}

	public void setMoveEvaluation(String moveEvaluation)
	{
		this.moveEvaluation = moveEvaluation;
	}

	public void setMoveIndex(int moveIndex)
	{
		this.moveIndex = moveIndex;
	}

	public void setMoveQuality(MoveBackgroundAnalysisQuality moveQuality)
	{
		this.moveQuality = moveQuality;
	}

	public void setStringMove(String stringMove)
	{
		this.stringMove = stringMove;
	}

	public void setTokenId(int tokenId)
	{
		this.tokenId = tokenId;
	}
}

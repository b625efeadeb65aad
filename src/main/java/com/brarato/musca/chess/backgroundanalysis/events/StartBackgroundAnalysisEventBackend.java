/*
 * Bundles five analysis settings fixed at construction: an enabled flag plus depth, multiPv,
 * threadCount and hashSize. Equality covers all five. The constructor checks no ranges, so zero or
 * negative values pass through unchanged.
 */
package com.brarato.musca.chess.backgroundanalysis.events;

public class StartBackgroundAnalysisEventBackend
{
	private boolean enabled;
	private int depth;
	private int multiPv;
	private int threadCount;
	private int hashSize;

	public StartBackgroundAnalysisEventBackend(boolean enabled, int depth, int multiPv, int threadCount, int hashSize)
	{
		this.enabled = enabled;
		this.depth   = depth;
		this.multiPv = multiPv;
		this.threadCount = threadCount;
		this.hashSize = hashSize;
	}

	public int getThreadCount()
	{
		return threadCount;
	}

	public int getDepth()
	{
		return depth;
	}

	public int getHashSize()
	{
		return hashSize;
	}

	public int getMultiPv()
	{
		return multiPv;
	}

	public boolean isEnabled()
	{
		return enabled;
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

		StartBackgroundAnalysisEventBackend that = (StartBackgroundAnalysisEventBackend) o;

		if (enabled != that.enabled)
		{
			return false;
		}
		if (depth != that.depth)
		{
			return false;
		}
		if (multiPv != that.multiPv)
		{
			return false;
		}
		if (threadCount != that.threadCount)
		{
			return false;
		}
		return hashSize == that.hashSize;

	}

	/**
	 * Combines the fields in order, multiplying by 31 at each step; for example, enabled true,
	 * depth 20, multiPv 1, threadCount 2 and hashSize 64 give 1, 51, 1582, 49044 and finally
	 * 1520428.
	 */
	@Override
	public int hashCode()
	{
		int result = (enabled ? 1 : 0);
		result = 31 * result + depth;
		result = 31 * result + multiPv;
		result = 31 * result + threadCount;
		result = 31 * result + hashSize;
		return result;
	}
}

package com.brarato.musca.chess.backgroundanalysis.events;

import java.io.Serializable;

/**
 * The background analysis moved on to another move: the move list selects the move's token and
 * the board shows the position. Serializable, because the service broadcasts it.
 */
public class MoveSwitchEvent implements Serializable
{
	public final String san;
	/**
	 * The id of the move's node in the game tree, which is its token in the move list.
	 */
	public final int token;
	public final String fen;
	/**
	 * The move's MoveCodec code, highlighted on the board.
	 */
	public final int counter;
	public final int moveIndex;

	public MoveSwitchEvent(String san, int token, String fen, int counter, int moveIndex)
	{
		this.san = san;
		this.token = token;
		this.fen = fen;
		this.counter = counter;
		this.moveIndex = moveIndex;
	}
}

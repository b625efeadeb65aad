package notation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import chess.Bitboard;
import chess.MoveCodec;
import chess.PieceType;
import chess.Position;
import common.Pair;
import text.StringUtils;
import engine.EvaluationResult;

/**
 * Static helpers that turn UCI move lists into SAN text and parse UCI engine info lines; never
 * instantiated.
 */
public abstract class MoveNotation {

	/**
	 * Replays a sequence of UCI moves from a starting FEN and returns the equivalent
	 * standard algebraic notation string, with "+" and "#" annotations appended for
	 * check and checkmate.
	 *
	 * @param fen   the FEN string of the starting position
	 * @param moves array of UCI move strings to replay in order
	 * @return the SAN move string with check/checkmate annotations
	 */
	public static String formatMoves(String fen, String[] moves) {
		Position position = new Position(fen);
		String[] movesFormatted = new String[moves.length];

		for (int i = 0; i < moves.length; i++) {
			String candidate = moves[i];

			// extract source and destination squares from the UCI string
			int from = Bitboard.squareIndex(candidate.substring(0, 2));
			int to = Bitboard.squareIndex(candidate.substring(2, 4));

			// extract promotion piece if the move is long-form
			boolean isPromotion = isLongToken(candidate);
			String promotionPiece = isPromotion ? candidate.substring(4) : "";

			// Call this before making the move: its return value records whether the side to move
			// is in check now, which means the previous move gave check.
			boolean isCheck = position.generateMoves(position.getSideToMove());

			// find the legal move matching the squares (and promotion piece)
			Integer matched = null;
			int moveCount = position.getMoveCount();
			int[] moveArray = position.getMoveArray();
			// The move array is 1-based; index 0 is skipped, so the loop runs up to and including
			// moveCount.
			for (int j = 1; j <= moveCount; j++) {
				int m = moveArray[j];
				// A four-character token matches the first legal move with these squares, so for a
				// promotion written without a piece the lowest-listed promotion piece is chosen.
				if (!isPromotion) {
					if (MoveCodec.getFrom(m) == from && MoveCodec.getTo(m) == to) {
						matched = m;
						break;
					}
				} else {
					if (MoveCodec.getFrom(m) != from || MoveCodec.getTo(m) != to)
						continue;

					// Compares case-insensitively, so "e7e8q" and "e7e8Q" select the same
					// promotion.
					if (PieceType.upperSymbol(MoveCodec.getPromotionPiece(m)).equalsIgnoreCase(promotionPiece)) {
						matched = m;
						break;
					}
				}
			}

			if (matched != null) {
				// This variant uses codec SAN only, with no disambiguation between identical
				// pieces.
				movesFormatted[i] = MoveCodec.castleNotation(MoveCodec.toSan(matched));

				// The position advances only on a matched move; later tokens are replayed from
				// here.
				position.makeMove(matched);

				// the previous move delivered a check; append "+"
				if (isCheck && i > 0)
					movesFormatted[i - 1] += "+";

				// last move - check whether it delivers checkmate
				if (i == moves.length - 1) {
					// Only the final move is checked for mate here; a final move that gives check
					// without mate gets no "+" in this method.
					if (position.generateMoves(position.getSideToMove()) && position.getMoveCount() == 0)
						movesFormatted[i] += "#";
				}
			} else {
				// illegal move - close out any pending check and stop replay
				if (isCheck && i > 0)
					movesFormatted[i - 1] += "+";

				// Replay stops at the first unmatched token; only moves 0..i-1 are joined, so the
				// output can hold fewer moves than the input.
				return joinMoves(movesFormatted, i);
			}
		}

		return joinMoves(movesFormatted, movesFormatted.length);
	}

	/**
	 * Replays a sequence of UCI moves from a starting FEN and returns the equivalent
	 * standard algebraic notation string with "+" and "#" annotations appended.
	 * Uses {@link #moveNameFor} for full SAN with disambiguation.
	 *
	 * @param fen   the FEN string of the starting position
	 * @param moves array of UCI move strings to replay in order
	 * @return the SAN move string with check/checkmate annotations
	 */
	public static String formatMovesWithCheck(String fen, String[] moves) {
		Position position = new Position(fen);
		String[] movesFormatted = new String[moves.length];

		for (int i = 0; i < moves.length; i++) {
			String candidate = moves[i];

			int from = Bitboard.squareIndex(candidate.substring(0, 2));
			int to = Bitboard.squareIndex(candidate.substring(2, 4));

			boolean isPromotion = isLongToken(candidate);
			String promotionPiece = isPromotion ? candidate.substring(4) : "";

			boolean isCheck = position.generateMoves(position.getSideToMove());

			Integer matched = null;
			int moveCount = position.getMoveCount();
			int[] moveArray = position.getMoveArray();
			for (int j = 1; j <= moveCount; j++) {
				int m = moveArray[j];
				if (!isPromotion) {
					if (MoveCodec.getFrom(m) == from && MoveCodec.getTo(m) == to) {
						matched = m;
						break;
					}
				} else {
					if (MoveCodec.getFrom(m) == from && MoveCodec.getTo(m) == to
							&& PieceType.upperSymbol(MoveCodec.getPromotionPiece(m)).equalsIgnoreCase(promotionPiece)) {
						matched = m;
						break;
					}
				}
			}

			if (matched != null) {
				// The name is built from moveArray before makeMove, because disambiguation needs
				// the legal moves of the position before the move.
				movesFormatted[i] = moveNameFor(moveArray, moveCount, matched);

				position.makeMove(matched);

				if (isCheck && i > 0)
					movesFormatted[i - 1] += "+";

				if (i == moves.length - 1) {
					boolean inCheck = position.generateMoves(position.getSideToMove());
					// Unlike formatMoves, a final check that is not mate is marked "+" here,
					// because no later iteration would add it.
					if (inCheck && position.getMoveCount() == 0)
						movesFormatted[i] += "#";
					else if (inCheck)
						movesFormatted[i] += "+";
				}
			} else {
				if (isCheck && i > 0)
					movesFormatted[i - 1] += "+";

				return joinMoves(movesFormatted, i);
			}
		}

		return joinMoves(movesFormatted, movesFormatted.length);
	}

	/**
	 * Replays a sequence of UCI moves and returns paired SAN/UCI results
	 * as {@link Pair} objects.
	 *
	 * @param fen   the FEN string of the starting position
	 * @param moves array of UCI move strings to replay in order
	 * @return list of {@link Pair} pairs
	 */
	public static List formatMovePairs(String fen, String[] moves) {
		Position position = new Position(fen);
		String[] movesFormatted = new String[moves.length];
		// Parallel to movesFormatted; an index stays null only for the unmatched token, which
		// toPairs never reaches.
		Integer[] movesAsInts = new Integer[moves.length];

		for (int i = 0; i < moves.length; i++) {
			String candidate = moves[i];

			int from = Bitboard.squareIndex(candidate.substring(0, 2));
			int to = Bitboard.squareIndex(candidate.substring(2, 4));

			boolean isPromotion = isLongToken(candidate);
			String promotionPiece = isPromotion ? candidate.substring(4) : "";

			boolean isCheck = position.generateMoves(position.getSideToMove());

			Integer matched = null;
			int moveCount = position.getMoveCount();
			int[] moveArray = position.getMoveArray();
			for (int j = 1; j <= moveCount; j++) {
				int m = moveArray[j];
				if (!isPromotion) {
					if (MoveCodec.getFrom(m) == from && MoveCodec.getTo(m) == to) {
						matched = m;
						break;
					}
				} else {
					if (MoveCodec.getFrom(m) != from || MoveCodec.getTo(m) != to)
						continue;

					if (PieceType.upperSymbol(MoveCodec.getPromotionPiece(m)).equalsIgnoreCase(promotionPiece)) {
						matched = m;
						break;
					}
				}
			}

			movesAsInts[i] = matched;

			if (matched != null) {
				movesFormatted[i] = moveNameFor(moveArray, moveCount, matched);

				position.makeMove(matched);

				if (isCheck && i > 0)
					movesFormatted[i - 1] += "+";

				if (i == moves.length - 1) {
					if (position.generateMoves(position.getSideToMove()) && position.getMoveCount() == 0)
						movesFormatted[i] += "#";
				}
			} else {
				if (isCheck && i > 0)
					movesFormatted[i - 1] += "+";

				// Pairs stop before the unmatched token, so each returned entry holds a non-null
				// move.
				return toPairs(movesFormatted, movesAsInts, i);
			}
		}

		return toPairs(movesFormatted, movesAsInts, movesFormatted.length);
	}

	/**
	 * Produces the simple SAN string for a move without full rank/file
	 * disambiguation, handling captures, promotions, and castling.
	 *
	 * @param move a single encoded move
	 * @return the SAN string
	 */
	private static String formatSingleMove(int move) {
		// Castling text from the codec is returned as is; every other move is built by hand below.
		String san = MoveCodec.castleNotation(MoveCodec.toSan(move));
		if (san != null && san.startsWith("O-"))
			return san;

		StringBuilder moveStr = new StringBuilder();

		// pawn captures use file-from notation: "exd5" style
		if (MoveCodec.isCapture(move) && MoveCodec.getPieceMovedType(move) == 1) {
			moveStr.append(Bitboard.squareName(MoveCodec.getFrom(move)).substring(0, 1));
			moveStr.append('x');
		} else {
			// non-pawn: prefix with piece letter; add "x" for captures
			moveStr.append(PieceType.upperSymbol(MoveCodec.getPieceMoved(move)));
			if (MoveCodec.getCaptureCode(move) != 0)
				moveStr.append('x');
		}

		moveStr.append(Bitboard.squareName(MoveCodec.getTo(move)));

		int promo = MoveCodec.getPromotionCode(move);
		if (promo != 0) {
			moveStr.append('=');
			moveStr.append(PieceType.upperSymbol(promo));
		}

		return moveStr.toString();
	}

	/**
	 * Produces a fully disambiguated SAN string for the given move relative
	 * to all other legal moves in the supplied array.
	 *
	 * @param moves     encoded moves array (index 0 is unused; moves are at indices 1..moveCount)
	 * @param moveCount number of valid moves in the array
	 * @param move      the specific move to name
	 * @return the SAN string
	 */
	public static String moveNameFor(int[] moves, int moveCount, int move) {
		int target = MoveCodec.getTo(move);
		int victim = MoveCodec.getCapturedPiece(move);
		int piece = MoveCodec.getPieceMovedType(move);
		boolean promotion = MoveCodec.isPromotion(move);
		int promotionPiece = MoveCodec.getPromotionCode(move);

		// Collects every legal move with the same destination, piece type and captured piece,
		// including the move itself.
		List ambiguities = new ArrayList();

		for (int i = 1; i <= moveCount; i++) {
			int m = moves[i];
			if (!promotion) {
				if (MoveCodec.getTo(m) == target && MoveCodec.getPieceMovedType(m) == piece
						&& MoveCodec.getCapturedPiece(m) == victim)
					ambiguities.add(Integer.valueOf(m));
			} else {
				if (MoveCodec.getTo(m) == target && MoveCodec.getPieceMovedType(m) == piece
						&& MoveCodec.getCapturedPiece(m) == victim && MoveCodec.getPromotionCode(m) == promotionPiece)
					ambiguities.add(Integer.valueOf(m));
			}
		}

		// A size of one means only the move itself matched, so no origin square is needed.
		return ambiguities.size() == 1 ? formatSingleMove(move) : disambiguate(ambiguities, move);
	}

	// ---- formatting helpers ----------------------------------------------

	/**
	 * Joins the first {@code count} elements of {@code strs} with single spaces.
	 */
	private static String joinMoves(String[] strs, int count) {
		// Capacity is a size hint only; six characters per move covers most SAN plus a space.
		StringBuilder sb = new StringBuilder(count * 6);
		for (int i = 0; i < count; i++) {
			sb.append(strs[i]);
			if (i != count - 1)
				sb.append(" ");
		}
		return sb.toString();
	}

	/**
	 * Produces a SAN string with rank and/or file disambiguation when two or
	 * more identical pieces can reach the same destination.
	 *
	 * @param ambiguities list of ambiguous moves (the move being named is removed from it)
	 * @param move        the move being named
	 * @return the disambiguated SAN string
	 */
	private static String disambiguate(List ambiguities, int move) {
		// The move itself is taken out so that only rivals are compared.
		ambiguities.remove(Integer.valueOf(move));

		String fromSq = Bitboard.squareName(MoveCodec.getFrom(move));
		String fromFile = fromSq.substring(0, 1);
		String fromRank = fromSq.substring(1);

		boolean fileUnique = true;
		boolean rankUnique = true;
		Iterator it = ambiguities.iterator();

		// check whether the file or rank alone uniquely resolves the ambiguity
		while (it.hasNext()) {
			int ambigMove = ((Integer) it.next()).intValue();
			String ambigSq = Bitboard.squareName(MoveCodec.getFrom(ambigMove));
			String ambigFile = ambigSq.substring(0, 1);
			String ambigRank = ambigSq.substring(1);

			if (StringUtils.areEqual(ambigFile, fromFile))
				fileUnique = false;
			if (StringUtils.areEqual(ambigRank, fromRank))
				rankUnique = false;
		}

		StringBuilder res = new StringBuilder();
		res.append(PieceType.upperSymbol(MoveCodec.getPieceMoved(move)));
		// Follows SAN preference: file first, then rank, then the full square when neither alone
		// tells the moves apart, e.g. "Qh4e1".
		if (fileUnique)
			res.append(fromFile);
		else if (rankUnique)
			res.append(fromRank);
		else
			res.append(fromSq);

		if (MoveCodec.getCaptureCode(move) != 0)
			res.append('x');

		res.append(Bitboard.squareName(MoveCodec.getTo(move)));

		int promoCode = MoveCodec.getPromotionCode(move);
		if (promoCode != 0) {
			res.append('=');
			res.append(PieceType.upperSymbol(promoCode));
		}

		return res.toString();
	}

	/**
	 * Converts two parallel arrays (SAN strings and encoded move integers) into
	 * a list of {@link Pair} objects.
	 */
	private static List toPairs(String[] strs, Integer[] moves, int count) {
		List results = new ArrayList();
		for (int i = 0; i < count; i++)
			results.add(new Pair(moves[i], strs[i]));
		return results;
	}

	/** Returns {@code true} if the token is a 5-character UCI promotion move. */
	private static boolean isLongToken(String token) {
		return token.length() == 5;
	}

	/**
	 * Returns {@code true} if {@code line} looks like a valid principal
	 * variation info line - it must begin with "info" and contain depth,
	 * score, and pv fields, but must not be a lower- or upper-bound note.
	 *
	 * @param line the raw UCI info line
	 * @return {@code true} if it is a valid PV info line
	 */
	public static boolean isInfoLine(String line) {
		// Plain substring checks; "pv" also matches "multipv", so a line needs no real pv field to
		// pass.
		return line.startsWith("info") && line.contains("depth") && line.contains("score") && line.contains("pv")
				&& !line.contains("lowerbound") && !line.contains("upperbound");
	}

	/**
	 * Parses one line of UCI PV-info output and returns it as an
	 * {@link EvaluationResult}.
	 *
	 * @param line the raw UCI info line, e.g.
	 *             {@code "info depth 20 score cp 32 pv e2e4 e7e5 g1f3 b8c6"};
	 *             may be null or empty
	 * @return parsed evaluation, or {@code null} if the line is null, empty or
	 *         not a PV info line
	 * @throws NumberFormatException if a numeric field cannot be parsed
	 */
	public static EvaluationResult parseInfo(String line) {
		if (line == null || line.isEmpty())
			return null;

		// ignore anything that is not a primary principal variation line
		if (!isInfoLine(line))
			return null;

		// Splitting on runs of whitespace after trim keeps repeated spaces and tabs from producing
		// empty tokens.
		String[] tokens = line.trim().split("\\s+");

		List pvTemp = new ArrayList();
		List scoreTemp = new ArrayList();
		EvaluationResult result = new EvaluationResult();

		// Keyword state: 1 depth, 2 score, 3 nodes, 4 nps, 5 time, 6 pv; 0 ignores values of
		// keywords not listed.
		int mode = 0;

		for (String token : tokens) {
			if (token == null || token.isEmpty())
				continue;

			if (token.equalsIgnoreCase("depth")) {
				mode = 1;
			} else if (token.equalsIgnoreCase("score")) {
				mode = 2;
			} else if (token.equalsIgnoreCase("nodes")) {
				mode = 3;
			} else if (token.equalsIgnoreCase("nps")) {
				mode = 4;
			} else if (token.equalsIgnoreCase("time")) {
				mode = 5;
			} else if (token.equalsIgnoreCase("pv")) {
				mode = 6;
			} else {
				if (mode == 1) {
					result.depth = Integer.parseInt(token);
					mode = 0;
				} else if (mode == 2) {
					// A score is a type plus a value, e.g. "cp 32"; it takes two tokens and then
					// resets.
					scoreTemp.add(token);
					if (scoreTemp.size() == 2)
						mode = 0;
				} else if (mode == 3) {
					result.nodes = Long.parseLong(token);
					mode = 0;
				} else if (mode == 4) {
					result.nps = Long.parseLong(token);
					mode = 0;
				} else if (mode == 5) {
					result.time = Long.parseLong(token);
					mode = 0;
				} else if (mode == 6) {
					// pv stays active to the end of the line, so every remaining token is treated
					// as a move.
					pvTemp.add(token);
				}
			}
		}

		if (scoreTemp.size() == 2) {
			String type = (String) scoreTemp.get(0);
			if ("mate".equalsIgnoreCase(type)) {
				Integer mateIn = Integer.parseInt((String) scoreTemp.get(1));
				if (mateIn.intValue() >= 0) {
					result.score = "Mate in " + mateIn;
				} else {
					// A negative mate count means the side to move gets mated, e.g. "mate -3"
					// gives "Mated in 3".
					result.score = "Mated in " + Math.abs(mateIn.intValue());
				}
			} else if ("cp".equalsIgnoreCase(type)) {
				// Centipawns become pawns: "cp 32" gives "0.32".
				result.score = Float.toString(Long.parseLong((String) scoreTemp.get(1)) / 100.0f);
			}
		}

		// If there is no pv value, pv is an empty array, not null.
		result.pv = (String[]) pvTemp.toArray(new String[pvTemp.size()]);
		return result;
	}
}

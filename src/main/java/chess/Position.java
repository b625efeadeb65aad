/*
 * Holds a chess position as 64-bit boards per side and piece type, plus a per-square piece-code
 * array, and generates, applies and reverts moves packed into ints. Both constructors fill the
 * boards, then derive occupancy, empty squares, attack sets and check flags; every makeMove and
 * unmakeMove path repeats that refresh after editing the boards. generateMoves writes into the
 * shared moveList, whose slot 0 is the next free index. For each piece it calls an adder, then a
 * legality filter that compacts the moves added from that piece's start index onward. unmakeMove
 * restores rights and the en passant file from the move word itself, and toFen writes the position
 * back out as text.
 */
package chess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Position {
	/**
	 * Per side: kingside rook start, kingside rook end, queenside rook start, queenside rook end,
	 * on squares numbered rank * 8 + file, so white's are 7 to 5 and 0 to 3. applyCastle picks
	 * entries 0/1 or 2/3 from the king's signed distance, and makeMove compares a moving rook's
	 * from square with entries 0 and 2 to clear rights.
	 */
	public static final int[][] castleRookSquares = new int[][] { { 7, 5, 0, 3 }, { 63, 61, 56, 59 } };
	private static final int[] bitIndexes = { 0x01, 0x02, 0x03, 0x04 };
	/**
	 * Squares that must be empty to castle, per side then kingside/queenside: 0x60 sets bits 5 and
	 * 6 (f1, g1) and 0x0E sets bits 1 to 3 (b1 to d1); black's masks are the same bits shifted up
	 * by 56.
	 */
	private static final long[][] castlePathMasks = new long[][] {
			{ 0x0000000000000060L, 0x000000000000000EL },
			{ 0x6000000000000000L, 0x0E00000000000000L } };
	/**
	 * Squares that must not be attacked to castle; unlike the path masks they include bit 4 (or
	 * 60), the king's start square, and the queenside mask leaves out the b-file square, so
	 * castling is refused while a king on that start square is attacked.
	 */
	private static final long[][] castleBlockMasks = new long[][] {
			{ 0x0000000000000070L, 0x000000000000001CL },
			{ 0x7000000000000000L, 0x1C00000000000000L } };
	/**
	 * King destination per side: kingside 6 or 62, queenside 2 or 58.
	 */
	private static final int[][] castleKingSquares = { { 6, 2 }, { 62, 58 } };
	/**
	 * Complement of both occupancy boards; every edit path recomputes it before updateAttacks,
	 * which reads it for slider rays.
	 */
	private long emptySquares;
	/**
	 * Set by makeMove to the move word it is applying.
	 */
	public transient int lastMove;

	/**
	 * Indexed by the side whose pawn double-pushed: a white pawn leaves a target on rank index 2,
	 * a black pawn on rank index 5.
	 */
	private final int[] enPassantRanks = new int[] { 0x02, 0x05 };
	// Indexed by side, then piece: 1 pawn, 2 knight, 3 king, 4 bishop, 5 rook, 6 queen
	private final long[][] pieceBoards = new long[2][7];
	/**
	 * Union of every square each side attacks, filled by computeSideAttacks; read for check tests,
	 * castling safety and dropping unsafe king steps.
	 */
	private final long[] attackedSquares = new long[2];
	/**
	 * King square per side, kept in step with pieceBoards[side][3] by king moves and castling;
	 * isInCheck reads it, so it must be current before updateAttacks runs.
	 */
	private final int[] kingSquares = new int[2];
	/**
	 * Piece code per square: 0 empty, 1-6 white by the pieceBoards type numbers, 9-14 black (type
	 * + 8). toFen treats any code up to 6 as white.
	 */
	private final int[] squarePieces = new int[64];
	/**
	 * Union of a side's piece types 1-6; every move and capture edits it alongside the piece board
	 * it touches.
	 */
	private final long[] occupancyBoards = new long[2];
	/**
	 * Check flag per side, rewritten by updateAttacks and again by generateMoves for the side to
	 * move.
	 */
	private final boolean[] inCheck = new boolean[2];
	/**
	 * Working copy of all seven opponent boards for exposesKingAlt, overwritten on each call.
	 */
	private final long[] tempBoards = new long[7];
	/**
	 * Working boards for exposesKing; only slots 4-6 are refreshed per call, from the opponent's
	 * bishops, rooks and queens.
	 */
	private long[] scratchBoards = new long[7];
	/**
	 * Moves sit in slots 1 to moveList[0] - 1, so 219 slots leave room for 218 moves.
	 */
	private final int[] moveList = new int[219]; // slot 0 holds the next free index
	/**
	 * Attack set per side and piece type, filled by computeSideAttacks; slot 0 of each side is not
	 * written.
	 */
	private final long[][] attackBoards = new long[2][7];
	/**
	 * computeSideAttacks stores the bishop, rook and queen attacks here, and
	 * filterLegalMoves reads them.
	 */
	private final long[] sliderAttackBoards = new long[2];

	/**
	 * Four bits: white kingside bit 0, white queenside bit 1, black kingside bit 2, black
	 * queenside bit 3; for example 0b0111 means white may castle both ways and black only
	 * kingside.
	 */
	private int castlingRights;
	private int sideToMove;
	/**
	 * File 0-7 of the en passant target, or 8 for none; generators also pass it to each encoded
	 * move so unmakeMove can restore it.
	 */
	private int enPassantFile;

	/**
	 * board rows are ranks from rank 1 upward, so board[i][j] is square i * 8 + j. The two castling
	 * arguments are 2-bit masks for white and black.
	 */
	public Position(int sideToMove, String enPassantSquare, int whiteCastling, int blackCastling, String[][] board) {
		// Fills piece boards, square codes and king squares, then derives occupancy and attacks;
		// rights and side are set afterwards and do not feed into those attacks.
		this.parseLayout(board);
		// Each call replaces one side's two bits and keeps the other's, so white then black builds
		// the full four-bit value starting from 0.
		this.setCastlingRights(0, whiteCastling);
		this.setCastlingRights(1, blackCastling);
		this.sideToMove = sideToMove;

		// Only the file letter is read: 'a' gives 0 and 'h' gives 7; the rank follows later from
		// enPassantRanks and the side to move. An empty string stores 8, meaning no target.
		if (!enPassantSquare.isEmpty()) {
			this.enPassantFile = enPassantSquare.charAt(0) - 97;
		} else {
			this.enPassantFile = 8;
		}

		initMoveList();
	}

	public Position(String fen) {
		// A temporary Position is built from the FEN by FenParser, and its state is then copied
		// into this one.
		Position parsed = new FenParser(fen).parse();
		// King squares are copied before copyFrom because copyFrom ends in updateAttacks, whose
		// check test reads kingSquares; copying them later would set the check flags from stale
		// squares.
		System.arraycopy(parsed.kingSquares, 0, this.kingSquares, 0, parsed.kingSquares.length);
		// copyFrom copies boards and square codes, then rebuilds occupancy, empty squares and
		// attacks from them instead of copying those.
		this.copyFrom(parsed);
		this.castlingRights = parsed.castlingRights;
		this.enPassantFile = parsed.enPassantFile;
		this.sideToMove = parsed.sideToMove;
		initMoveList();
	}

	/**
	 * Scans the layout row by row. For each recognised two-letter key, matched ignoring case, it
	 * appends the square's name and a comma to that piece's list and writes the piece code into
	 * squarePieces. Unknown keys and empty strings leave the square at code 0. setPosition turns
	 * the lists into boards.
	 */
	private void parseLayout(String[][] buf) {
		StringBuilder whitePawns = new StringBuilder();
		StringBuilder blackPawns = new StringBuilder();
		StringBuilder whiteKnights = new StringBuilder();
		StringBuilder blackKnights = new StringBuilder();
		StringBuilder whiteBishops = new StringBuilder();
		StringBuilder blackBishops = new StringBuilder();
		StringBuilder whiteRooks = new StringBuilder();
		StringBuilder blackRooks = new StringBuilder();
		StringBuilder whiteQueens = new StringBuilder();
		StringBuilder blackQueens = new StringBuilder();
		// Stay -1 if the layout has no king of that colour; a second key for the same king
		// overwrites the first.
		int whiteKingSquare = -1;
		int blackKingSquare = -1;
		int i = 0;
		while (i < buf.length) {
			int j = 0;
			while (j < buf[i].length) {
				String pieceKey = buf[i][j];
				// Row i is rank i, so board[1][4] is square 12, e2.
				int square = i * 8 + j;
				if (!pieceKey.equalsIgnoreCase("")) {
					if (pieceKey.equalsIgnoreCase("wp")) {
						whitePawns.append(Bitboard.squareName(square));
						whitePawns.append(',');
						this.squarePieces[square] = 1;
					} else if (pieceKey.equalsIgnoreCase("bp")) {
						blackPawns.append(Bitboard.squareName(square));
						blackPawns.append(',');
						// Black codes are the white code plus 8, here 1 + 8 = 9 for a pawn.
						this.squarePieces[square] = 9;
					} else if (pieceKey.equalsIgnoreCase("wn")) {
						whiteKnights.append(Bitboard.squareName(square));
						whiteKnights.append(',');
						this.squarePieces[square] = 2;
					} else if (pieceKey.equalsIgnoreCase("bn")) {
						blackKnights.append(Bitboard.squareName(square));
						blackKnights.append(',');
						this.squarePieces[square] = 10;
					} else if (pieceKey.equalsIgnoreCase("wb")) {
						whiteBishops.append(Bitboard.squareName(square));
						whiteBishops.append(',');
						this.squarePieces[square] = 4;
					} else if (pieceKey.equalsIgnoreCase("bb")) {
						blackBishops.append(Bitboard.squareName(square));
						blackBishops.append(',');
						this.squarePieces[square] = 12;
					} else if (pieceKey.equalsIgnoreCase("wr")) {
						whiteRooks.append(Bitboard.squareName(square));
						whiteRooks.append(',');
						this.squarePieces[square] = 5;
					} else if (pieceKey.equalsIgnoreCase("br")) {
						blackRooks.append(Bitboard.squareName(square));
						blackRooks.append(',');
						this.squarePieces[square] = 13;
					} else if (pieceKey.equalsIgnoreCase("wq")) {
						whiteQueens.append(Bitboard.squareName(square));
						whiteQueens.append(',');
						this.squarePieces[square] = 6;
					} else if (pieceKey.equalsIgnoreCase("bq")) {
						blackQueens.append(Bitboard.squareName(square));
						blackQueens.append(',');
						this.squarePieces[square] = 14;
					} else if (pieceKey.equalsIgnoreCase("wk")) {
						// Kings get no square list; only their square is passed on to setPosition.
						this.squarePieces[square] = 3;
						whiteKingSquare = square;
					} else if (pieceKey.equalsIgnoreCase("bk")) {
						this.squarePieces[square] = 11;
						blackKingSquare = square;
					}
				}
				j++;
			}
			i++;
		}
		this.kingSquares[0] = whiteKingSquare;
		this.kingSquares[1] = blackKingSquare;
		this.setPosition(whitePawns.toString(), blackPawns.toString(), whiteKnights.toString(), blackKnights.toString(),
				whiteBishops.toString(), blackBishops.toString(), whiteRooks.toString(), blackRooks.toString(),
				whiteQueens.toString(), blackQueens.toString(), whiteKingSquare, blackKingSquare);
	}

	/**
	 * Slot 0 holds the next free index, so 1 means an empty list.
	 */
	private void initMoveList() {
		this.moveList[0] = 0x01;
	}

	/**
	 * Tests whether the opponent's bishops, rooks or queens would reach the king after the move.
	 * It builds both occupancies as they would be after the move and drops the captured piece from
	 * copied slider boards, leaving the real position untouched. The king is taken from
	 * kingSquares, so it suits moves of other pieces; filterLegalMoves is its only caller here.
	 */
	private boolean exposesKing(int move, int sideToMoveNotation, int otherSide) {
		int toSquare = move >> 6 & 0x3F;
		int captureType = move >> 17 & 0x07;
		// Bit 25 marks an en passant capture, whose pawn sits one rank behind the target: white
		// (side 0) gives (0 - 1) * 8 = -8, so landing on d6 (43) takes the pawn on d5 (35); black
		// gives +8. Without the flag the capture square is the target.
		int captureSquare = ((move >> 25) & 0x01) * (((sideToMoveNotation << 0x01) - 1) * 8) + toSquare;

		long sideOccupancy = occupancyBoards[sideToMoveNotation];
		long otherOccupancy = occupancyBoards[otherSide];

		// Calculate the updated occupancy and remove a piece if captured
		long newSideOccupancy = Bitboard.moveBit(sideOccupancy, move & 0x3F, toSquare);
		// For a quiet move the target is empty, so clearing it from the other side's occupancy
		// changes nothing.
		long newOtherOccupancy = Bitboard.clearBit(otherOccupancy, captureSquare);

		// Copy the other side's sliding pieces and remove the captured piece, if any
		System.arraycopy(pieceBoards[otherSide], 4, scratchBoards, 4, 3);
		scratchBoards[captureType] = Bitboard.clearBit(scratchBoards[captureType], captureSquare);

		// True when the move leaves the king attacked by the other side
		return BitboardTables.canReachFrom(scratchBoards, ~(newSideOccupancy | newOtherOccupancy),
				kingSquares[sideToMoveNotation]);
	}

	/**
	 * Full check test used while the side to move is in check. It copies all seven opponent
	 * boards, removes any captured piece from them and from the opponent occupancy, applies the
	 * move to the mover's occupancy, and asks whether any opponent piece reaches the king. Unlike
	 * exposesKing it follows a king that moves, so it also filters king moves.
	 */
	private boolean exposesKingAlt(int move, int sideToMoveNotation, int otherSide) {
		int fromSquare = move & 0x3F;
		int toSquare = move >> 0x06 & 0x3F;
		int pieceCaptured = move >> 0x11 & 0x07;
		// Bits 13-15 hold the moving piece type; for a king (3) the square to test is its
		// destination, otherwise the current king square.
		int allyKing = (move >> 0x0D & 0x07) != 0x03 ? this.kingSquares[sideToMoveNotation] : toSquare;

		long otherOccupancy = this.occupancyBoards[otherSide];
		System.arraycopy(this.pieceBoards[otherSide], 0, this.tempBoards, 0, this.tempBoards.length);

		// Remove captured piece if necessary
		if (pieceCaptured != 0x00) {
			// Same en passant capture square as in exposesKing: with bit 25 set it is the target
			// minus 8 for white and plus 8 for black.
			int captureSquare = ((move >> 0x19 & 0x01) * ((sideToMoveNotation << 0x01) - 0x01)) * 8 + toSquare;
			this.tempBoards[pieceCaptured] = Bitboard.clearBit(this.tempBoards[pieceCaptured], captureSquare);
			otherOccupancy = Bitboard.clearBit(otherOccupancy, captureSquare);
		}

		// Update ally occupancy with the move
		long newAllyOccupancy = Bitboard.moveBit(this.occupancyBoards[sideToMoveNotation], fromSquare, toSquare);

		// True when the king is attacked after the move
		return BitboardTables.canReachThroughGap(this.tempBoards, ~(newAllyOccupancy | otherOccupancy), otherSide,
				allyKing);
	}

	/**
	 * Moves the king, then the rook, updates square codes, empty squares and attacks, drops both
	 * of the castling side's rights, clears the en passant file and passes the turn. signedDist is
	 * from minus to: -2 for kingside, +2 for queenside.
	 */
	private void applyCastle(int signedDist, int fromSquare, int toSquare, int piece, int allySide, int enemySide) {
		movePieceBits(fromSquare, toSquare, piece, allySide);
		this.squarePieces[toSquare] = this.squarePieces[fromSquare];
		this.squarePieces[fromSquare] = 0;
		// The arithmetic shift maps -2 to -1 and +2 to 1, selecting entries 0/1 (kingside: rook 7
		// to 5) or 2/3 (queenside: rook 0 to 3) of castleRookSquares.
		int castleType = signedDist >> 0x01;
		int[] rookSquares = castleRookSquares[allySide];
		int rookFromSquare = rookSquares[castleType + 0x01];
		int rookToSquare = rookSquares[castleType + 0x02];
		movePieceBits(rookFromSquare, rookToSquare, 5, allySide);
		this.squarePieces[rookToSquare] = this.squarePieces[rookFromSquare];
		this.squarePieces[rookFromSquare] = 0;
		// Recomputed only after both pieces have moved, so updateAttacks sees the final layout.
		this.emptySquares = ~(this.occupancyBoards[0x00] | this.occupancyBoards[0x01]);
		// Updated before updateAttacks so the new check flags use the king's new square.
		this.kingSquares[allySide] = toSquare;
		this.updateAttacks();
		clearCastlingRights(allySide);
		this.enPassantFile = 0x08;
		this.sideToMove = enemySide;
	}

	/**
	 * Applies a pawn move onto the last rank. It removes any captured piece from the target and
	 * swaps the pawn for the promoted piece. It writes the new square code with the side's colour
	 * offset, then refreshes empty squares and attacks. Castling rights are not touched.
	 */
	private void applyPromotion(int fromSquare, int toSquare, int piece, int allySide, int captureType,
			int promotionType, int enemySide) {
		// A promotion is never en passant, so any captured piece sits on the target square itself.
		if (captureType != 0x00) {
			this.pieceBoards[enemySide][captureType] = Bitboard.clearBit(this.pieceBoards[enemySide][captureType],
					toSquare);
			this.occupancyBoards[enemySide] = Bitboard.clearBit(this.occupancyBoards[enemySide], toSquare);
		}

		this.pieceBoards[allySide][piece] = Bitboard.clearBit(this.pieceBoards[allySide][piece], fromSquare);
		// promotionType arrives already masked to 0-7 by makeMove, so it indexes the piece board
		// directly; a black queen gets board 6 and square code 6 + 8 = 14.
		this.pieceBoards[allySide][promotionType] = Bitboard.setBit(this.pieceBoards[allySide][promotionType], toSquare);
		this.squarePieces[fromSquare] = 0;
		this.squarePieces[toSquare] = promotionType + allySide * 8;
		this.occupancyBoards[allySide] = Bitboard.moveBit(this.occupancyBoards[allySide], fromSquare, toSquare);
		this.emptySquares = ~(this.occupancyBoards[0x00] | this.occupancyBoards[0x01]);
		this.updateAttacks();
		this.enPassantFile = 0x08;
		this.sideToMove = enemySide;
	}

	/**
	 * Replaces each move from moveIndex to the end of the list with four promotions: queen, rook,
	 * bishop, knight, in that order. The promotions are first appended after the current end, then
	 * the block is copied down over the plain moves.
	 */
	private void addPromotionMoves(int allySide, int moveIndex) {
		// The promotion value carries the colour in bit 3, e.g. 8 | 6 = 14 for a black queen;
		// makeMove masks it back to 6.
		int promotionBaseType = allySide << 3;
		int lastIndex = this.moveList[0];

		for (int i = moveIndex; i < lastIndex; i++) {
			int currentMove = this.moveList[i];

			this.moveList[this.moveList[0]++] = MoveCodec.withPromotion(currentMove, promotionBaseType | 6);
			this.moveList[this.moveList[0]++] = MoveCodec.withPromotion(currentMove, promotionBaseType | 5);
			this.moveList[this.moveList[0]++] = MoveCodec.withPromotion(currentMove, promotionBaseType | 4);
			this.moveList[this.moveList[0]++] = MoveCodec.withPromotion(currentMove, promotionBaseType | 2);
		}

		int newMovesCount = lastIndex - moveIndex;
		// Example: plain moves at 10 and 11 with end 12 append eight moves at 12-19; the count
		// becomes 12 + 2 * 3 = 18, so after the copy slots 10-17 hold the promotions and the plain
		// moves are gone.
		this.moveList[0] = lastIndex + newMovesCount * 3;

		// Source and destination overlap, which System.arraycopy handles as though through a
		// temporary copy.
		System.arraycopy(this.moveList, lastIndex, this.moveList, moveIndex, newMovesCount * 4);
	}

	/**
	 * Builds this side's FEN castling letters, 'k' then 'q', upper-cased for white (side 0), so
	 * white with both rights gives "KQ".
	 */
	private String castlingText(int sideToMoveNotation) {
		boolean kingside = this.hasKingsideRights(sideToMoveNotation);
		boolean queenside = this.hasQueensideRights(sideToMoveNotation);
		String rights = "";

		if (kingside) {
			rights = rights + 'k';
		}

		if (queenside) {
			rights = rights + 'q';
		}

		return sideToMoveNotation == 0x00 ? rights.toUpperCase() : rights;
	}

	/**
	 * Writes one side's per-piece attack sets into attackBoards, the bishop, rook and queen union
	 * into sliderAttackBoards, and the union of all of them into attackedSquares. The first six
	 * locals hold piece locations, not attacks. Slider rays use the given empty squares and the
	 * enemy occupancy, so both must already match the current layout.
	 */
	private void computeSideAttacks(long[] allyBoards, long emptySquares, int sideToMoveNotation,
			long[] attackBoards) {
		long pawnAttacks = allyBoards[1];
		long knightAttacks = allyBoards[2];
		long bishopAttacks = allyBoards[4];
		long rookAttacks = allyBoards[5];
		long queenAttacks = allyBoards[6];
		long kingAttacks = allyBoards[3];

		// Compute pawn attacks
		long pawnAttackSquares = BitboardTables.pawnAttacksOfSet(pawnAttacks, sideToMoveNotation);
		attackBoards[1] = pawnAttackSquares;

		// Compute knight attacks
		long knightAttackSquares = BitboardTables.knightAttacksOfSet(knightAttacks);
		attackBoards[2] = knightAttackSquares;

		// Compute king attacks
		long kingAttackSquares = BitboardTables.kingAttacksFromBit(kingAttacks);
		attackBoards[3] = kingAttackSquares;

		// Enemy occupancy is read from the field rather than passed in, so occupancyBoards must be
		// updated before this runs.
		long enemyOccupancy = occupancyBoards[sideToMoveNotation ^ 0x01];

		// Compute attacks for remaining pieces
		long bishopAttackSquares = BitboardTables.bishopAttacksOfSet(bishopAttacks, emptySquares, enemyOccupancy);
		attackBoards[4] = bishopAttackSquares;

		long queenAttackSquares = BitboardTables.queenAttacksOfSet(queenAttacks, emptySquares, enemyOccupancy);
		attackBoards[6] = queenAttackSquares;

		long rookAttackSquares = BitboardTables.rookAttacksOfSet(rookAttacks, emptySquares, enemyOccupancy);
		attackBoards[5] = rookAttackSquares;

		long combinedAttacks = bishopAttackSquares | queenAttackSquares;
		long totalCombinedAttacks = rookAttackSquares | combinedAttacks;
		this.sliderAttackBoards[sideToMoveNotation] = totalCombinedAttacks;

		this.attackedSquares[sideToMoveNotation] = pawnAttackSquares | knightAttackSquares | kingAttackSquares
				| totalCombinedAttacks;
	}

	/**
	 * Replaces one side's two rights bits with castleRights (0-3) and keeps the other side's bits.
	 */
	private void setCastlingRights(int sideToMoveNotation, int castleRights) {
		int offset = sideToMoveNotation << 0x01;
		// Example for black (side 1), rights 1, old value 0b0011: 1 << 2 = 0b0100, the kept mask
		// is 3 << 0 = 0b0011, so the result is 0b0111.
		this.castlingRights = castleRights << offset | 0x03 << (sideToMoveNotation ^ 0x01) * 2 & this.castlingRights;
	}

	/**
	 * Reverses applyCastle: moves the king back to fromSquare and the rook back from its castled
	 * square. It refreshes empty squares and attacks, then restores the saved rights, en passant
	 * file and side to move.
	 */
	private void undoCastle(int signedDist, int fromSquare, int toSquare, int piece, int allySide, int castleRights,
			int enPassantFile) {
		// Move the king first
		movePieceBits(toSquare, fromSquare, piece, allySide);
		this.squarePieces[fromSquare] = this.squarePieces[toSquare];
		this.squarePieces[toSquare] = 0;

		// Determine which rook to move based on signed distance
		int castleType = signedDist >> 1;
		// The names are reversed relative to applyCastle: kingside castleType -1 gives
		// castleToSquare 7 and castleFromSquare 5, so the rook goes from 5 back to 7.
		int castleToSquare = castleRookSquares[allySide][castleType + 1];
		int castleFromSquare = castleRookSquares[allySide][castleType + 2];

		// Move the corresponding rook
		movePieceBits(castleFromSquare, castleToSquare, 5, allySide);
		this.squarePieces[castleToSquare] = this.squarePieces[castleFromSquare];
		this.squarePieces[castleFromSquare] = 0;

		this.emptySquares = ~(this.occupancyBoards[0x00] | this.occupancyBoards[0x01]);
		this.kingSquares[allySide] = fromSquare;
		this.updateAttacks();
		this.setCastlingRights(allySide, castleRights);
		this.enPassantFile = enPassantFile;
		this.sideToMove = allySide;
	}

	/**
	 * Reverses applyPromotion: puts back any captured piece on the target with its colour code,
	 * removes the promoted piece and restores the pawn on its start square. It then refreshes
	 * empty squares and attacks and restores rights, en passant file and side.
	 */
	private void undoPromotion(int startSquare, int endSquare, int pieceType, int sideToMove, int capturedType,
			int promotionType, int opponentSide, int castlingRights, int enPassantFile) {
		// Restore the captured piece
		if (capturedType != 0) {
			this.pieceBoards[opponentSide][capturedType] = Bitboard.setBit(this.pieceBoards[opponentSide][capturedType],
					endSquare);
			this.occupancyBoards[opponentSide] = Bitboard.setBit(this.occupancyBoards[opponentSide], endSquare);
			this.squarePieces[endSquare] = capturedType + opponentSide * 8;
		} else {
			this.squarePieces[endSquare] = 0;
		}

		// unmakeMove reads the promotion with four bits, so the colour bit may be set; masking
		// with 7 gives the piece board index.
		int promotionPiece = promotionType & 0x07;

		// Put the pawn back on its start square
		this.pieceBoards[sideToMove][pieceType] = Bitboard.setBit(this.pieceBoards[sideToMove][pieceType], startSquare);

		// Remove the promoted piece from the end square
		this.pieceBoards[sideToMove][promotionPiece] = Bitboard
				.clearBit(this.pieceBoards[sideToMove][promotionPiece], endSquare);

		// The start square gets this side's pawn code, 1 for white or 9 for black.
		this.squarePieces[startSquare] = sideToMove * 8 + 1;

		// Update occupancy board
		this.occupancyBoards[sideToMove] = Bitboard.moveBit(this.occupancyBoards[sideToMove], endSquare, startSquare);

		// Update empty squares
		this.emptySquares = ~(this.occupancyBoards[0x00] | this.occupancyBoards[0x01]);

		// Runs after both occupancies are restored, so the attack sets match the pre-promotion
		// layout.
		this.updateAttacks();

		// Restore the castling rights of the moving side
		this.setCastlingRights(sideToMove, castlingRights);

		this.enPassantFile = enPassantFile;
		this.sideToMove = sideToMove;
	}

	/**
	 * Moves one piece's bit on its type board and on its side's occupancy together, keeping the
	 * two in step; squarePieces and emptySquares are left to the caller.
	 */
	private void movePieceBits(int fromSquare, int toSquare, int piece, int sideToMove) {
		this.pieceBoards[sideToMove][piece] = Bitboard.moveBit(this.pieceBoards[sideToMove][piece], fromSquare,
				toSquare);
		this.occupancyBoards[sideToMove] = Bitboard.moveBit(this.occupancyBoards[sideToMove], fromSquare, toSquare);
	}

	/**
	 * Keeps only the opponent's two bits; for white (0) the mask is 3 << 2 = 0b1100.
	 */
	private void clearCastlingRights(int sideToMoveNotation) {
		this.castlingRights = 0x03 << (sideToMoveNotation ^ 0x01) * 2 & this.castlingRights;
	}

	/**
	 * Mask 0x0E (0b1110) clears bit 0 for white; for black 0x0E - 3 = 0x0B (0b1011) clears bit 2.
	 */
	private void clearKingsideRights(int sideToMoveNotation) {
		this.castlingRights = 0x0E - (sideToMoveNotation * 3) & this.castlingRights;
	}

	/**
	 * Mask 0x0D (0b1101) clears bit 1 for white; for black 0x0D - 6 = 0x07 (0b0111) clears bit 3.
	 */
	private void clearQueensideRights(int sideToMoveNotation) {
		this.castlingRights = 0x0D - (sideToMoveNotation * 6) & this.castlingRights;
	}

	/**
	 * Copies raw boards and square codes from source, then derives occupancy, empty squares and
	 * attacks, in that order because each step reads the one before; kingSquares must already be
	 * set.
	 */
	private void copyFrom(Position source) {
		this.copyBoards(source);
		this.updateOccupancy();
		this.updateAttacks();
	}

	private void copyBoards(Position source) {
		// Copies both sides' seven entries element by element, so the two positions do not share
		// arrays.
		for (int i = this.pieceBoards.length - 1; i >= 0; i--) {
			System.arraycopy(source.pieceBoards[i], 0, this.pieceBoards[i], 0, this.pieceBoards[0].length);
		}

		System.arraycopy(source.squarePieces, 0, this.squarePieces, 0, this.squarePieces.length);
	}

	/**
	 * Removes, from startIndex on, moves of the piece on square that would expose its king to an
	 * opponent slider. A piece whose queenAttacks entry does not contain its king is never
	 * filtered. With an en passant target the early return below is skipped, so every aligned
	 * piece's moves are tested.
	 */
	private void filterLegalMoves(int square, int side, int startIndex, int opponentSide) {
		boolean canMove = (BitboardTables.queenAttacks[square] & this.pieceBoards[side][3]) != 0L;

		if (canMove) {
			// Without an en passant target, only a piece that may be pinned needs checking
			if (this.enPassantFile == 8) {
				long controlledSquares = BitboardTables.betweenMasks[square][this.kingSquares[side]];
				// Either the gap to the king is blocked, or no opponent slider attacks this
				// square; in both cases no move is removed.
				if ((this.emptySquares & controlledSquares) != controlledSquares
						|| (this.sliderAttackBoards[opponentSide] & Bitboard.masks[square]) == 0L) {
					return;
				}
			}

			int endIndex = this.moveList[0];
			int shiftOffset = 0;

			// Remove moves that leave the king attacked, compacting the rest
			for (int i = startIndex; i < endIndex; i++) {
				int currentMove = this.moveList[i];

				// shiftOffset counts moves dropped so far. A dropped move is overwritten by the
				// next one and i steps back to test it; a kept move pulls the next one into i + 1.
				// Example: A, B, C in slots 1-3 with A illegal leaves B, C in slots 1-2 and
				// moveList[0] = 3.
				if (exposesKing(currentMove, side, opponentSide)) {
					this.moveList[i] = this.moveList[i + shiftOffset + 1];
					i--;
					endIndex--;
					shiftOffset++;
				} else {
					// Before any drop this copies a slot onto itself; at the last kept move it
					// reads a slot past the end, whose value is not counted.
					this.moveList[i + 1] = this.moveList[i + 1 + shiftOffset];
				}
			}

			this.moveList[0] = endIndex;
		}
	}

	/**
	 * Same compaction as filterLegalMoves, but every move from moveStartIndex is tested with
	 * exposesKingAlt and there is no shortcut; generateMoves applies it to every group of moves
	 * while the side to move is in check.
	 */
	private void filterLegalMovesAlt(int sideToMoveNotation, int moveStartIndex, int opponentPiece) {
		int moveEndIndex = this.moveList[0];
		int illegalMoveOffset = 0;

		// Loop through moves and filter out illegal ones
		for (int currentPiece = moveStartIndex; currentPiece < moveEndIndex; currentPiece++) {
			// Drop the move if it leaves the king attacked
			if (this.exposesKingAlt(this.moveList[currentPiece], sideToMoveNotation, opponentPiece)) {
				// Pull the next remaining move into this slot
				this.moveList[currentPiece] = this.moveList[currentPiece + illegalMoveOffset + 1];
				// Adjust the move end index to reduce the list size
				moveEndIndex--;
				// Step back so the move just pulled into this slot is tested next.
				currentPiece--;
				illegalMoveOffset++;
			} else {
				// Keep the move and pull the next remaining move into the following slot
				this.moveList[currentPiece + 1] = this.moveList[currentPiece + 1 + illegalMoveOffset];
			}
		}

		// Update the move list with the new count of legal moves
		this.moveList[0] = moveEndIndex;
	}

	/**
	 * Clears both sides' boards and fills them from the comma-separated lists built by
	 * parseLayout. It sets each king from its single square, then derives occupancy, empty squares
	 * and attacks. kingSquares must already hold the same squares, since updateAttacks reads them
	 * for the check flags.
	 */
	private void setPosition(String whitePawns, String blackPawns, String whiteKnights, String blackKnights,
			String whiteBishops, String blackBishops, String whiteRooks, String blackRooks, String whiteQueens,
			String blackQueens, int whiteKingSquare, int blackKingSquare) {
		// Clear existing piece boards
		Arrays.fill(pieceBoards[0], 0L);
		Arrays.fill(pieceBoards[1], 0L);

		// Set white piece positions
		pieceBoards[0][1] = Bitboard.bitsFromSquares(whitePawns);
		pieceBoards[0][2] = Bitboard.bitsFromSquares(whiteKnights);
		pieceBoards[0][3] = Bitboard.masks[whiteKingSquare];
		pieceBoards[0][4] = Bitboard.bitsFromSquares(whiteBishops);
		pieceBoards[0][5] = Bitboard.bitsFromSquares(whiteRooks);
		pieceBoards[0][6] = Bitboard.bitsFromSquares(whiteQueens);

		// Set black piece positions
		pieceBoards[1][1] = Bitboard.bitsFromSquares(blackPawns);
		pieceBoards[1][2] = Bitboard.bitsFromSquares(blackKnights);
		pieceBoards[1][3] = Bitboard.masks[blackKingSquare];
		pieceBoards[1][4] = Bitboard.bitsFromSquares(blackBishops);
		pieceBoards[1][5] = Bitboard.bitsFromSquares(blackRooks);
		pieceBoards[1][6] = Bitboard.bitsFromSquares(blackQueens);

		// Update occupancy boards and attacks
		updateOccupancy();
		updateAttacks();
	}

	/**
	 * Recomputes both sides' attack sets, then each side's check flag from the other side's
	 * attacks; it reads emptySquares, occupancyBoards and kingSquares, so those must be updated
	 * first.
	 */
	private void updateAttacks() {
		this.computeSideAttacks(this.pieceBoards[0x00], this.emptySquares, 0x00, this.attackBoards[0x00]);
		this.computeSideAttacks(this.pieceBoards[0x01], this.emptySquares, 0x01, this.attackBoards[0x01]);
		this.inCheck[0x00] = isInCheck(this.attackedSquares[0x01], 0x00);
		this.inCheck[0x01] = isInCheck(this.attackedSquares[0x00], 0x01);
	}

	/**
	 * Occupancy first, then empty squares, since the latter is built from the former.
	 */
	private void updateOccupancy() {
		this.updateOccupancyBoards();
		this.emptySquares = ~(this.occupancyBoards[0x00] | this.occupancyBoards[0x01]);
	}

	/**
	 * Adds side's en passant captures: it finds side's pawns that can attack the target square,
	 * encodes each capture with the en passant flag set, and filters each one right away with
	 * filterLegalMoves for its own source pawn.
	 */
	private void addEnPassantMoves(int side, int otherSide, int pawnOffset, int castlingRights, int moveStartIndex) {
		if (this.enPassantFile < 0x08) {
			int targetRank = this.enPassantRanks[otherSide];
			// Example: white to move after a black double push on file 3: target rank 5 gives (5
			// << 3) + 3 = 43, d6.
			int enPassantTargetSquare = (targetRank << 0x03) + this.enPassantFile;
			long enPassantMoves = BitboardTables.pawnAttackers[side][enPassantTargetSquare] & this.pieceBoards[side][0x01];
			// Code of the captured enemy pawn: 1 for white or 9 for black.
			int capturedPiece = (otherSide << 0x03) + 0x01;
			int sourceSquare;

			while (enPassantMoves != 0L) {
				sourceSquare = BitboardTables.bitIndex(enPassantMoves);

				this.moveList[this.moveList[0x00]++] = MoveCodec.encode(sourceSquare, enPassantTargetSquare, side,
						pawnOffset, capturedPiece, 0, 1, castlingRights, this.enPassantFile);

				filterLegalMoves(sourceSquare, side, moveStartIndex, otherSide);
				enPassantMoves = Bitboard.clearBit(enPassantMoves, sourceSquare);
				// The next pawn's filter starts after this move, so a kept move is not tested
				// again for another source square.
				moveStartIndex = this.moveList[0];
			}
		}
	}

	/**
	 * Adds every target BitboardTables.rookAttacks gives for the current empty squares and enemy
	 * occupancy, quiet or capture. generateMoves passes the side in pieceType and the side's
	 * castling rights in movedPieceType. The target's square code goes in as the captured piece, 0
	 * when empty.
	 */
	void addRookMoves(int offset, int sourceSquare, int pieceType, int movedPieceType) {
		long targets = (BitboardTables.rookAttacks(Bitboard.masks[sourceSquare], this.emptySquares,
				this.occupancyBoards[pieceType ^ 0x01]));
		int targetSquare;

		while (targets != 0x00L) {
			targetSquare = BitboardTables.bitIndex(targets);
			this.moveList[this.moveList[0x00]++] = MoveCodec.encode(sourceSquare, targetSquare, pieceType, offset,
					this.squarePieces[targetSquare], 0,
					0, movedPieceType, this.enPassantFile);
			targets = Bitboard.clearBit(targets, targetSquare);
		}
	}

	/**
	 * Extracts one side's two rights bits; 0b0111 for black (shift 2) gives 1.
	 */
	int castlingRightsOf(int sideToMoveNotation) {
		int bitPos = sideToMoveNotation << 1;
		return this.castlingRights >> bitPos & 0x03;
	}

	/**
	 * Builds a FEN string: rows from rank index 7 down to 0, then side to move, castling letters,
	 * en passant target and fixed counters.
	 */
	public String toFen() {
		StringBuilder fen = new StringBuilder();
		for (int rank = 7; rank >= 0; rank--) {
			int offset = rank * 8;
			StringBuilder row = new StringBuilder(8);
			// Runs of empty squares become a digit, flushed before the next piece and at the row
			// end; a rook on the a-file followed by seven empty squares gives "r7".
			int emptyCount = 0;
			for (int file = 0; file < 8; file++) {
				int piece = this.squarePieces[offset + file];
				if (piece == 0) {
					emptyCount++;
				} else {
					if (emptyCount > 0) {
						row.append(emptyCount);
						emptyCount = 0;
					}
					String pieceString = PieceType.lowerSymbol(piece);
					// Codes 1-6 are white and upper-cased; black codes 9-14 stay lower case.
					if (piece <= 6) {
						pieceString = pieceString.toUpperCase();
					}
					row.append(pieceString);
				}
			}
			if (emptyCount > 0) {
				row.append(emptyCount);
			}
			fen.append(row);
			if (rank != 0) {
				fen.append('/');
			}
		}
		fen.append(' ').append(sideToMove == 0 ? 'w' : 'b');
		// White's letters come first, so "KQ" + "k" gives "KQk"; an empty result becomes "-".
		String castleColumn = castlingText(0) + castlingText(1);
		if (castleColumn.isEmpty()) {
			castleColumn = "-";
		}
		fen.append(' ').append(castleColumn);
		// 97 is 'a', so file 0 gives 'a'; with no target the computed character goes unused.
		String enPassantStr = String.valueOf((char)(enPassantFile + 97));
		String result;
		if (enPassantFile == 8) {
			result = " -";
		} else {
			// White to move means black just double-pushed, so the target is on rank 6; otherwise
			// it is on rank 3.
			if (sideToMove == 0) {
				result = new StringBuilder().append(" ").append(enPassantStr).append("6").toString();
			} else {
				result = new StringBuilder().append(" ").append(enPassantStr).append("3").toString();
			}
		}
		fen.append(result);
		// Halfmove clock and fullmove number are not tracked and are written as 0 and 1.
		fen.append(" 0 1");
		return fen.toString();
	}

	/**
	 * Returns the live array, not a copy; moves are in slots 1 to moveList[0] - 1, and the next
	 * generateMoves overwrites them.
	 */
	public int[] getMoveArray() {
		return this.moveList;
	}

	/**
	 * Slot 0 is the next free index, so the count is one less.
	 */
	public int getMoveCount() {
		return this.moveList[0x00] - 0x01;
	}
	
	/**
	 * Same value as getMoveCount.
	 */
	public int getMoveTotal() {
		return this.moveList[0x00] - 0x01;
	}

	public int[] getSquares() {
		return this.squarePieces;
	}

	public int getSideToMove() {
		return this.sideToMove;
	}

	/**
	 * True when the attack set contains side's king square; pass the opponent's attackedSquares.
	 */
	public boolean isInCheck(long attacks, int sideToMoveNotation) {
		return (attacks & Bitboard.masks[this.kingSquares[sideToMoveNotation]]) != 0L;
	}

	/**
	 * Applies a packed move: bits 0-5 from, 6-11 to, 12 side, 13-15 piece type, 17-19 captured
	 * type, 21-23 promotion, 25 en passant. Each branch edits boards, square codes and occupancy,
	 * refreshes empty squares and attacks, sets rights and the en passant file, then passes the
	 * turn. Bits above 25 are not read here.
	 */
	public void makeMove(int move) {
		this.lastMove = move;
		int fromSquare = move & 0x3F;
		int toSquare = move >> 0x06 & 0x3F;
		int pieceType = move >> 0x0D & 0x07;
		int sideToMove = move >> 0x0C & 0x01;
		int capturedPieceType = move >> 0x11 & 0x07;
		int promotionPieceType = move >> 0x15 & 0x07;
		int enemySide = sideToMove ^ 0x01;

		// Pawn, rook and king moves need extra bookkeeping
		if (pieceType != 2 && pieceType != 4 && pieceType != 6) {
			// Pawn branch: promotions hand off to applyPromotion; any other pawn capture may be en
			// passant, off the target square.
			if (pieceType == 1) {
				// Handle promotion
				if (promotionPieceType != 0) {
					applyPromotion(fromSquare, toSquare, pieceType, sideToMove, capturedPieceType, promotionPieceType, enemySide);
					return;
				}
				// With bit 25 set this is toSquare - 8 for white and toSquare + 8 for black;
				// otherwise it is toSquare.
				int captureSquare = ((move >> 0x19 & 0x01) * (((sideToMove << 0x01) - 1) * 8)) + toSquare;
				// Handle capturing a piece
				if (capturedPieceType != 0) {
					this.pieceBoards[enemySide][capturedPieceType] = Bitboard.clearBit(this.pieceBoards[enemySide][capturedPieceType], captureSquare);
					this.occupancyBoards[enemySide] = Bitboard.clearBit(this.occupancyBoards[enemySide], captureSquare);
					// Cleared explicitly because for en passant the capture square differs from
					// the target that the pawn's code overwrites below.
					this.squarePieces[captureSquare] = 0;
				}
				// Move the pawn
				this.pieceBoards[sideToMove][pieceType] = Bitboard.moveBit(this.pieceBoards[sideToMove][pieceType], fromSquare, toSquare);
				this.occupancyBoards[sideToMove] = Bitboard.moveBit(this.occupancyBoards[sideToMove], fromSquare, toSquare);
				// The pawn's own code is copied, so the colour offset carries over.
				this.squarePieces[toSquare] = this.squarePieces[fromSquare];
				this.squarePieces[fromSquare] = 0;
				this.emptySquares = ~(this.occupancyBoards[0x00] | this.occupancyBoards[0x01]);
				this.updateAttacks();
				// A double push sets the en passant file
				if (BitboardTables.abs((fromSquare >> 3) - (toSquare >> 3)) > 1) {
					// A move of more than one rank, e.g. rank index 1 to 3, records the file of
					// the from square (the move's low three bits); any other pawn move sets 8.
					this.enPassantFile = move & 7;
				} else {
					this.enPassantFile = 8;
				}
				this.sideToMove = enemySide;
				return;
			} else if (pieceType == 5) {
				// Handle capturing a piece
				if (capturedPieceType != 0) {
					this.pieceBoards[enemySide][capturedPieceType] = Bitboard.clearBit(this.pieceBoards[enemySide][capturedPieceType], toSquare);
					this.occupancyBoards[enemySide] = Bitboard.clearBit(this.occupancyBoards[enemySide], toSquare);
				}
				// Move the rook
				this.pieceBoards[sideToMove][pieceType] = Bitboard.moveBit(this.pieceBoards[sideToMove][pieceType], fromSquare, toSquare);
				this.occupancyBoards[sideToMove] = Bitboard.moveBit(this.occupancyBoards[sideToMove], fromSquare, toSquare);
				this.squarePieces[toSquare] = this.squarePieces[fromSquare];
				this.squarePieces[fromSquare] = 0;
				this.emptySquares = ~(this.occupancyBoards[0x00] | this.occupancyBoards[0x01]);
				this.updateAttacks();
				// Clear castling rights if necessary
				if (fromSquare == castleRookSquares[sideToMove][0x02]) {
					// Only a rook leaving its own corner changes rights, and only the matching
					// one: a white rook from 0 clears bit 1, from 7 clears bit 0.
					clearQueensideRights(sideToMove);
				} else if (fromSquare == castleRookSquares[sideToMove][0x00]) {
					clearKingsideRights(sideToMove);
				}
				this.enPassantFile = 8;
				this.sideToMove = enemySide;
				return;
			} else {
				// King branch: a change of exactly two squares is castling; anything else is a
				// normal king step.
				int signedDist = fromSquare - toSquare;
				// Check for castling
				if (signedDist == 2 || signedDist == -2) {
					applyCastle(signedDist, fromSquare, toSquare, pieceType, sideToMove, enemySide);
					return;
				} else {
					// Updated before updateAttacks so the new check flags use the king's new
					// square.
					this.kingSquares[sideToMove] = toSquare;
					// Handle capturing a piece
					if (capturedPieceType != 0) {
						this.pieceBoards[enemySide][capturedPieceType] = Bitboard.clearBit(this.pieceBoards[enemySide][capturedPieceType], toSquare);
						this.occupancyBoards[enemySide] = Bitboard.clearBit(this.occupancyBoards[enemySide], toSquare);
					}
					// Move the piece
					this.pieceBoards[sideToMove][pieceType] = Bitboard.moveBit(this.pieceBoards[sideToMove][pieceType], fromSquare, toSquare);
					this.occupancyBoards[sideToMove] = Bitboard.moveBit(this.occupancyBoards[sideToMove], fromSquare, toSquare);
					this.squarePieces[toSquare] = this.squarePieces[fromSquare];
					this.squarePieces[fromSquare] = 0;
					this.emptySquares = ~(this.occupancyBoards[0x00] | this.occupancyBoards[0x01]);
					this.updateAttacks();
					// Any normal king move drops both of this side's rights.
					this.clearCastlingRights(sideToMove);
					this.enPassantFile = 8;
					this.sideToMove = enemySide;
				}
			}
		} else {
			// Handle capturing a piece
			if (capturedPieceType != 0) {
				// Knight, bishop and queen branch: the captured piece is on the target, whose
				// square code is then overwritten by the mover's.
				this.pieceBoards[enemySide][capturedPieceType] = Bitboard.clearBit(this.pieceBoards[enemySide][capturedPieceType], toSquare);
				this.occupancyBoards[enemySide] = Bitboard.clearBit(this.occupancyBoards[enemySide], toSquare);
			}
			// Move the piece
			this.pieceBoards[sideToMove][pieceType] = Bitboard.moveBit(this.pieceBoards[sideToMove][pieceType], fromSquare, toSquare);
			this.occupancyBoards[sideToMove] = Bitboard.moveBit(this.occupancyBoards[sideToMove], fromSquare, toSquare);
			this.squarePieces[toSquare] = this.squarePieces[fromSquare];
			this.squarePieces[fromSquare] = 0;
			this.emptySquares = ~(this.occupancyBoards[0x00] | this.occupancyBoards[0x01]);
			this.updateAttacks();
			this.enPassantFile = 8;
			this.sideToMove = enemySide;
		}
	}

	/**
	 * Reverts a move made on this position using only the move word. Besides the fields makeMove
	 * reads, it reads the mover's castling rights from bits 26-27 and the en passant file from
	 * bits 28-31. The generators pass the pre-move rights and file to MoveCodec.encode, so no
	 * history is kept. Promotions and castling go to helpers; everything else is handled inline.
	 */
	public void unmakeMove(int move) {
		int fromSquare = move & 0x3F;
		int toSquare = move >> 0x06 & 0x3F;
		int sideToMoveNotation = move >> 0x0C & 0x01;
		int pieceType = move >> 0x0D & 0x07;
		int capturedType = move >> 0x11 & 0x07;
		int enPassantFile = move >> 0x1C & 0x0F;
		int otherSide = sideToMoveNotation ^ 0x01;
		// Four bits are read, so the promotion value's colour bit can be present; undoPromotion
		// masks it off.
		int promotionType = move >> 0x15 & 0x0F;
		int castlingRights = move >> 0x1A & 0x03;

		// Promotion Move
		if (promotionType != 0) {
			undoPromotion(fromSquare, toSquare, pieceType, sideToMoveNotation, capturedType, promotionType,
					otherSide, castlingRights, enPassantFile);
			return;
		} else if (pieceType == 0x03) {
			// Castle move
			int signedDist = fromSquare - toSquare;
			if (signedDist == 2 || signedDist == -2) {
				undoCastle(signedDist, fromSquare, toSquare, pieceType, sideToMoveNotation, castlingRights,
						enPassantFile);
				return;
			} else {
				// A normal king move also restores kingSquares so updateAttacks below tests the
				// right square.
				kingSquares[sideToMoveNotation] = fromSquare;
			}
			// The mover's code goes back to the from square before the target is overwritten with
			// the captured piece or cleared.
			squarePieces[fromSquare] = squarePieces[toSquare];
		} else {
			squarePieces[fromSquare] = squarePieces[toSquare];
		}

		// Same capture square as in makeMove: the target, or one rank back for an en passant
		// capture.
		int resolvedCapturePos = ((move >> 0x19 & 0x01) * (((sideToMoveNotation << 0x01) - 1) * 8)) + toSquare;
		if (capturedType != 0) {
			this.pieceBoards[otherSide][capturedType] = Bitboard.setBit(this.pieceBoards[otherSide][capturedType],
					resolvedCapturePos);
			this.occupancyBoards[otherSide] = Bitboard.setBit(this.occupancyBoards[otherSide], resolvedCapturePos);
			this.squarePieces[resolvedCapturePos] = capturedType + otherSide * 8;
			// For en passant the target was empty before the move, so it is cleared separately.
			if (resolvedCapturePos != toSquare) {
				this.squarePieces[toSquare] = 0;
			}
		} else {
			this.squarePieces[toSquare] = 0;
		}

		// The mover's bit goes back only after any capture is restored; empty squares and attacks
		// are refreshed last, once all boards match.
		this.pieceBoards[sideToMoveNotation][pieceType] = Bitboard.moveBit(this.pieceBoards[sideToMoveNotation][pieceType],
				toSquare, fromSquare);
		this.occupancyBoards[sideToMoveNotation] = Bitboard.moveBit(this.occupancyBoards[sideToMoveNotation],
				toSquare, fromSquare);
		this.emptySquares = ~(this.occupancyBoards[0x00] | this.occupancyBoards[0x01]);
		this.updateAttacks();

		// Only the mover's rights are restored; the opponent's bits stay as they are.
		this.setCastlingRights(sideToMoveNotation, castlingRights);
		this.enPassantFile = enPassantFile;
		this.sideToMove = sideToMoveNotation;
	}

	/**
	 * True when every square set in boards is empty.
	 */
	boolean allEmpty(long boards) {
		return (this.emptySquares & boards) == boards;
	}

	/**
	 * True when no square in boards is attacked by otherSide.
	 */
	boolean isNotAttacked(long boards, int otherSide) {
		return (boards & attackedSquares[otherSide]) == 0L;
	}

	/**
	 * Needs all four: the kingside right, empty path squares, no attacked square in the block
	 * mask, and a rook of this side still on square 7 or 63.
	 */
	boolean canCastleKingside(int side, int other) {
		return hasKingsideRights(side) && allEmpty(castlePathMasks[side][0])
				&& isNotAttacked(castleBlockMasks[side][0], other)
				&& Bitboard.getBit(pieceBoards[side][5], castleRookSquares[side][0]) != 0L;
	}

	/**
	 * Same test for the queenside, with the rook on square 0 or 56.
	 */
	boolean canCastleQueenside(int side, int other) {
		return hasQueensideRights(side) && allEmpty(castlePathMasks[side][1])
				&& isNotAttacked(castleBlockMasks[side][1], other)
				&& Bitboard.getBit(pieceBoards[side][5], castleRookSquares[side][2]) != 0L;
	}

	/**
	 * The queenside right is the higher bit of the side's pair: (1 << 2) * 2 = 8 for black.
	 */
	boolean hasQueensideRights(int side) {
		return ((1 << (side << 1)) * 2 & castlingRights) != 0;
	}

	/**
	 * The kingside right is the lower bit: 1 for white, 4 for black.
	 */
	boolean hasKingsideRights(int side) {
		return (1 << (side << 1) & castlingRights) != 0;
	}

	/**
	 * Copies slots 1 to moveList[0] - 1 into a new boxed list, so later generation does not change
	 * it.
	 */
	public List getMoves() {
		int totalMoves = moveList[0] - 1;
		List moveArray = new ArrayList(totalMoves);
		for (int i = 1; i <= totalMoves; i++) {
			moveArray.add(moveList[i]);
		}
		return moveArray;
	}

	/**
	 * Same as addRookMoves for bishopAttacks targets; pieceType receives the side.
	 */
	void addBishopMoves(int offset, int sourceIndex, int pieceType, int movedPieceType) {
		long targets = BitboardTables.bishopAttacks(Bitboard.masks[sourceIndex], emptySquares,
				occupancyBoards[pieceType ^ 0x01]);
		int targetIndex;

		while (targets != 0L) {
			targetIndex = BitboardTables.bitIndex(targets);
			moveList[moveList[0]++] = MoveCodec.encode(sourceIndex, targetIndex, pieceType, offset, squarePieces[targetIndex],
					0, 0, movedPieceType, enPassantFile);
			targets = Bitboard.clearBit(targets, targetIndex);
		}
	}

	/**
	 * Adds castling moves and king steps for targetSideNotation. generateMoves passes the king's
	 * square as pieceType, so it is the from square of every move added here.
	 */
	void addKingMoves(int pieceType, int targetSideNotation, int opponentSideNotation) {
		// The side's rights (0-3) are passed into each encoded move so unmakeMove can restore
		// them.
		int castlingRights = castlingRightsOf(targetSideNotation);
		// The king's piece code: 3 for white, 11 for black.
		int offset = (targetSideNotation << 3) + 3;
		int castleTarget;

		// Castling is encoded as a king move of two squares, which makeMove recognises by its
		// signed distance.
		if (canCastleKingside(targetSideNotation, opponentSideNotation)) {
			castleTarget = castleKingSquares[targetSideNotation][0];
			moveList[moveList[0]++] = MoveCodec.encode(pieceType, castleTarget, targetSideNotation,
					offset, 0, 0, 0, castlingRights, enPassantFile);
		}

		if (this.canCastleQueenside(targetSideNotation, opponentSideNotation)) {
			castleTarget = castleKingSquares[targetSideNotation][1];
			moveList[moveList[0]++] = MoveCodec.encode(pieceType, castleTarget, targetSideNotation,
					offset, 0, 0, 0, castlingRights, enPassantFile);
		}

		long attackSquares = this.attackedSquares[opponentSideNotation];
		long pseudoMoves = BitboardTables.kingTargets(pieceType, emptySquares,
				this.occupancyBoards[opponentSideNotation]);
		// Steps onto squares the opponent attacks are dropped; those attack sets were computed
		// with the king still on its square.
		long validMoves = pseudoMoves & ~attackSquares;
		int targetOffset;

		while (validMoves != 0L) {
			targetOffset = BitboardTables.bitIndex(validMoves);
			moveList[moveList[0]++] = MoveCodec.encode(pieceType, targetOffset, targetSideNotation, offset,
					squarePieces[targetOffset], 0, 0, castlingRights, enPassantFile);
			validMoves = Bitboard.clearBit(validMoves, targetOffset);
		}
	}

	/**
	 * Adds each knightTargets square, quiet or capture, with the target's square code as the
	 * captured piece and the given rights.
	 */
	void addKnightMoves(int offset, int sourceIndex, int pieceType, int opponentSideNotation, int castlingRights) {
		long otherOccupancy = this.occupancyBoards[opponentSideNotation];
		long availableMoves = BitboardTables.knightTargets(sourceIndex, this.emptySquares, otherOccupancy);

		while (availableMoves != 0L) {
			int targetSquare = BitboardTables.bitIndex(availableMoves);

			this.moveList[this.moveList[0x00]++] = MoveCodec.encode(sourceIndex, targetSquare, pieceType, offset,
					this.squarePieces[targetSquare], 0, 0, castlingRights,
					this.enPassantFile);

			availableMoves = Bitboard.clearBit(availableMoves, targetSquare);
		}
	}

	/**
	 * Board index 0 is left out; only types 1-6 make up a side's occupancy.
	 */
	void updateOccupancyBoards() {
		this.occupancyBoards[0x01] = this.pieceBoards[0x01][0x01] | this.pieceBoards[0x01][0x02]
				| this.pieceBoards[0x01][0x03] | this.pieceBoards[0x01][0x04] | this.pieceBoards[0x01][0x05]
				| this.pieceBoards[0x01][0x06];
		this.occupancyBoards[0x00] = this.pieceBoards[0x00][0x01] | this.pieceBoards[0x00][0x02]
				| this.pieceBoards[0x00][0x03] | this.pieceBoards[0x00][0x04] | this.pieceBoards[0x00][0x05]
				| this.pieceBoards[0x00][0x06];
	}

	/**
	 * Fills moveList with moves for sideToMoveNotation and returns whether that side is in check.
	 * Each piece's moves are added, then filtered from the index where they started, so filtering
	 * never touches earlier pieces' moves. The order is knights, bishops, rooks, queens, pawns, en
	 * passant, then the king.
	 */
	public boolean generateMoves(int sideToMoveNotation) {
		// Resets the list; earlier moves are overwritten.
		this.moveList[0x00] = 0x01;
		int castleRights = this.castlingRightsOf(sideToMoveNotation);
		int opponentSide = sideToMoveNotation ^ 0x01;
		int offset = sideToMoveNotation << 0x03;

		// Check if the king is in danger
		if (this.inCheck[sideToMoveNotation] = this.isInCheck(this.attackedSquares[opponentSide], sideToMoveNotation)) {
			// In check, each group is also run through filterLegalMovesAlt, which tests every move
			// with the full attack check rather than only along pin lines.
			int knightOffset = offset + 0x02;
			long knightBoard = this.pieceBoards[sideToMoveNotation][2];

			while (knightBoard != 0x00L) {
				int knightIndex = BitboardTables.bitIndex(knightBoard);
				int moveStartIndex = this.moveList[0x00];

				// knightOffset is the knight's square code, 2 for white or 10 for black, and goes
				// to MoveCodec.encode.
				addKnightMoves(knightOffset, knightIndex, sideToMoveNotation, opponentSide, castleRights);
				filterLegalMoves(knightIndex, sideToMoveNotation, moveStartIndex, opponentSide);
				filterLegalMovesAlt(sideToMoveNotation, moveStartIndex, opponentSide);
				knightBoard &= ~Bitboard.masks[knightIndex];
			}

			int bishopOffset = offset + 0x04;
			long bishopBoard = this.pieceBoards[sideToMoveNotation][4];

			while (bishopBoard != 0x00L) {
				int bishopIndex = BitboardTables.bitIndex(bishopBoard);
				int moveStartIndex = this.moveList[0x00];

				addBishopMoves(bishopOffset, bishopIndex, sideToMoveNotation, castleRights);
				filterLegalMoves(bishopIndex, sideToMoveNotation, moveStartIndex, opponentSide);
				filterLegalMovesAlt(sideToMoveNotation, moveStartIndex, opponentSide);
				bishopBoard &= ~Bitboard.masks[bishopIndex];
			}

			int rookOffset = offset + 0x05;
			long rookBoard = this.pieceBoards[sideToMoveNotation][5];

			while (rookBoard != 0x00L) {
				int rookIndex = BitboardTables.bitIndex(rookBoard);
				int moveStartIndex = this.moveList[0x00];

				addRookMoves(rookOffset, rookIndex, sideToMoveNotation, castleRights);
				filterLegalMoves(rookIndex, sideToMoveNotation, moveStartIndex, opponentSide);
				filterLegalMovesAlt(sideToMoveNotation, moveStartIndex, opponentSide);
				rookBoard &= ~Bitboard.masks[rookIndex];
			}

			int queenOffset = offset + 0x06;
			long queenBoard = this.pieceBoards[sideToMoveNotation][6];

			while (queenBoard != 0x00L) {
				int queenIndex = BitboardTables.bitIndex(queenBoard);
				int moveStartIndex = this.moveList[0x00];

				addQueenMoves(queenOffset, queenIndex, sideToMoveNotation, castleRights);
				filterLegalMoves(queenIndex, sideToMoveNotation, moveStartIndex, opponentSide);
				filterLegalMovesAlt(sideToMoveNotation, moveStartIndex, opponentSide);
				queenBoard &= ~Bitboard.masks[queenIndex];
			}

			int pawnOffset = offset + 0x01;
			long pawnBoard = this.pieceBoards[sideToMoveNotation][1];

			while (pawnBoard != 0x00L) {
				int pawnIndex = BitboardTables.bitIndex(pawnBoard);
				int moveStartIndex = this.moveList[0x00];

				addPawnMoves(pawnOffset, pawnIndex, sideToMoveNotation, opponentSide, moveStartIndex, castleRights);
				filterLegalMoves(pawnIndex, sideToMoveNotation, moveStartIndex, opponentSide);
				filterLegalMovesAlt(sideToMoveNotation, moveStartIndex, opponentSide);
				pawnBoard &= ~Bitboard.masks[pawnIndex];
			}

			int enPassantOffset = offset + 0x01;
			int moveStartIndex = this.moveList[0x00];
			this.addEnPassantMoves(sideToMoveNotation, opponentSide, enPassantOffset, castleRights, moveStartIndex);
			// En passant captures also get the full test, starting from the index before they were
			// added.
			filterLegalMovesAlt(sideToMoveNotation, moveStartIndex, opponentSide);

			moveStartIndex = this.moveList[0x00];
			this.addKingMoves(this.kingSquares[sideToMoveNotation], sideToMoveNotation, opponentSide);
			// King steps and castling are tested with the king on its destination square, which
			// also catches squares behind the king along an attacking line.
			filterLegalMovesAlt(sideToMoveNotation, moveStartIndex, opponentSide);

			return true;
		}

		// Knight moves
		int knightOffset = offset + 0x02;
		// Out of check, non-king moves get only the pin filter from filterLegalMoves.
		long knightBoard = this.pieceBoards[sideToMoveNotation][2];

		while (knightBoard != 0x00L) {
			int knightIndex = BitboardTables.bitIndex(knightBoard);
			int moveStartIndex = this.moveList[0x00];

			this.addKnightMoves(knightOffset, knightIndex, sideToMoveNotation, opponentSide, castleRights);
			this.filterLegalMoves(knightIndex, sideToMoveNotation, moveStartIndex, opponentSide);

			knightBoard &= ~Bitboard.masks[knightIndex];
		}

		// Bishop moves
		int bishopOffset = offset + 0x04;
		long bishopBoard = this.pieceBoards[sideToMoveNotation][4];

		while (bishopBoard != 0x00L) {
			int bishopIndex = BitboardTables.bitIndex(bishopBoard);
			int moveStartIndex = this.moveList[0x00];

			this.addBishopMoves(bishopOffset, bishopIndex, sideToMoveNotation, castleRights);
			this.filterLegalMoves(bishopIndex, sideToMoveNotation, moveStartIndex, opponentSide);

			bishopBoard &= ~Bitboard.masks[bishopIndex];
		}

		// Rook moves
		int rookOffset = offset + 0x05;
		long rookBoard = this.pieceBoards[sideToMoveNotation][5];

		while (rookBoard != 0x00L) {
			int rookIndex = BitboardTables.bitIndex(rookBoard);
			int moveStartIndex = this.moveList[0x00];

			this.addRookMoves(rookOffset, rookIndex, sideToMoveNotation, castleRights);
			this.filterLegalMoves(rookIndex, sideToMoveNotation, moveStartIndex, opponentSide);

			rookBoard &= ~Bitboard.masks[rookIndex];
		}

		// Queen moves
		int queenOffset = offset + 0x06;
		long queenBoard = this.pieceBoards[sideToMoveNotation][6];

		while (queenBoard != 0x00L) {
			int queenIndex = BitboardTables.bitIndex(queenBoard);
			int moveStartIndex = this.moveList[0x00];

			this.addQueenMoves(queenOffset, queenIndex, sideToMoveNotation, castleRights);
			this.filterLegalMoves(queenIndex, sideToMoveNotation, moveStartIndex, opponentSide);

			queenBoard &= ~Bitboard.masks[queenIndex];
		}

		// Pawn moves
		int pawnOffset = offset + 0x01;
		long pawnBoard = this.pieceBoards[sideToMoveNotation][1];

		while (pawnBoard != 0x00L) {
			int pawnIndex = BitboardTables.bitIndex(pawnBoard);
			int moveStartIndex = this.moveList[0x00];

			this.addPawnMoves(pawnOffset, pawnIndex, sideToMoveNotation, opponentSide, moveStartIndex, castleRights);
			this.filterLegalMoves(pawnIndex, sideToMoveNotation, moveStartIndex, opponentSide);

			pawnBoard &= ~Bitboard.masks[pawnIndex];
		}

		// En passant and king moves
		this.addEnPassantMoves(sideToMoveNotation, opponentSide, pawnOffset, castleRights, this.moveList[0x00]);
		// King steps here rely on addKingMoves dropping attacked squares; no further filter runs
		// on them.
		this.addKingMoves(this.kingSquares[sideToMoveNotation], sideToMoveNotation, opponentSide);

		return false;
	}

	/**
	 * Adds captures from pawnCaptures, then pushes from pawnPushTargets, for the pawn on
	 * sourceIndex. pieceType receives the side and targetSideNotation the opponent. On the rank
	 * before promotion, every move added from moveStartIndex on is replaced by four promotions.
	 */
	void addPawnMoves(int offset, int sourceIndex, int pieceType, int targetSideNotation, int moveStartIndex,
			int movedPieceType) {
		long otherOccupancy = this.occupancyBoards[targetSideNotation];
		long targets = BitboardTables.pawnCaptures(sourceIndex, otherOccupancy, pieceType);
		int targetIndex;
		int sourceRank;
		int doublePushIndex;

		while (targets != 0L) {
			targetIndex = BitboardTables.bitIndex(targets);
			this.moveList[this.moveList[0x00]++] = MoveCodec.encode(sourceIndex, targetIndex, pieceType, offset,
					this.squarePieces[targetIndex], 0, 0, movedPieceType, this.enPassantFile);
			targets = Bitboard.clearBit(targets, targetIndex);
		}

		// Push targets come from empty squares only, so their captured value is 0.
		targets = BitboardTables.pawnPushTargets(sourceIndex, this.emptySquares, pieceType);

		while (targets != 0x00L) {
			doublePushIndex = BitboardTables.bitIndex(targets);

			this.moveList[this.moveList[0x00]++] = MoveCodec.encode(sourceIndex, doublePushIndex, pieceType, offset, 0, 0,
					0, movedPieceType, this.enPassantFile);
			targets = Bitboard.clearBit(targets, doublePushIndex);
		}

		// A pawn one step from the last rank turns each move into promotions
		sourceRank = sourceIndex >> 0x03;
		// opponent * 5 + 1 gives rank 6 for white (opponent 1) and rank 1 for black (opponent 0),
		// each side's rank before the last.
		if (sourceRank == targetSideNotation * 5 + 1) {
			this.addPromotionMoves(pieceType, moveStartIndex);
		}

	}

	/**
	 * Same as addRookMoves for queenAttacks targets; pieceType receives the side.
	 */
	void addQueenMoves(int offset, int sourceIndex, int pieceType, int movedPieceType) {
		long targets = BitboardTables.queenAttacks(Bitboard.masks[sourceIndex], this.emptySquares,
				this.occupancyBoards[pieceType ^ 0x01]);
		int targetIndex;

		while (targets != 0L) {
			targetIndex = BitboardTables.bitIndex(targets);

			this.moveList[this.moveList[0x00]++] = MoveCodec.encode(sourceIndex, targetIndex, pieceType, offset,
					this.squarePieces[targetIndex], 0, 0, movedPieceType, this.enPassantFile);
			targets = Bitboard.clearBit(targets, targetIndex);
		}

	}

}

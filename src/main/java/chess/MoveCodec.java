/*
 * Packs a chess move into one int and reads it back: encode shifts each field into place, and each
 * getter shifts right and then masks. findMove generates moves for the side to move and returns
 * the first one whose squares and optional promotion suffix match a UCI string. toSan, toUci and
 * castleNotation turn an encoded move back into text.
 */
package chess;

import java.util.List;

/**
 * Move bit layout: from square bits 0-5, to square bits 6-11, side bit 12, moved piece bits 13-16,
 * captured piece bits 17-20, promotion piece bits 21-24, en passant flag bit 25, castling rights from bit 26,
 * en passant file from bit 28.
 */
public abstract class MoveCodec {

  /**
   * The mask zeroes bits 21-24, which removes the promotion piece and its colour bit and keeps
   * every other field.
   */
  public static int clearPromotion(int move) {
    return move & 0xfe1fffff;
  }

  /**
   * Fields are not masked, so each argument must fit its width or it spills into the next field;
   * castling rights get only bits 26-27.
   */
  public static int encode(int from, int to, int side, int pieceType, int captureCode, int promotionCode, int enPassant,
                    int castlingRights, int enPassantFile) {
    return from | (to << 6) | (side << 12) | (pieceType << 13) | (
        captureCode << 17) | (promotionCode << 21) | (enPassant << 25)
                  | (castlingRights << 26) | (enPassantFile << 28);
  }

  public static int getPieceMoved(int move) {
    return move >> 13 & 0xF;
  }

  public static int getSide(int move) {
    return move >> 12 & 0x1;
  }

  /**
   * Masks three bits and drops the colour bit at 20: a captured black rook, code 13, yields 5,
   * while getCaptureCode returns 13.
   */
  public static int getCapturedPiece(int move) {
    return move >> 17 & 0x7;
  }

  public static int getPromotionPiece(int move) {
    return move >> 21 & 0x7;
  }

  public static int getCaptureCode(int move) {
    return move >> 17 & 0xF;
  }

  public static int getPromotionCode(int move) {
    return move >> 21 & 0xF;
  }

  public static int getPieceMovedType(int move) {
    return move >> 13 & 0x7;
  }

  public static int getFrom(int move) {
    return move & 0x3f;
  }

  public static int getTo(int move) {
    return move >> 6 & 0x3f;
  }

  /**
   * ORs into the existing bits, so a move that already carries a promotion must go through
   * clearPromotion first or the two codes combine.
   */
  public static int withPromotion(int move, int piece) {
    return move | (piece << 21);
  }

  public static boolean isCapture(int move) {
    return getCapturedPiece(move) != 0;
  }

  public static boolean isCastle(int move) {
    int pieceMoved = getPieceMoved(move);
    int from = getFrom(move);
    int to = getTo(move);
    // Only a king moving two squares counts, e.g. e1 (4) to g1 (6).
    return PieceType.isKing(pieceMoved) && Math.abs(from - to) == 2;
  }

  public static boolean isPromotion(int move) {
    return getPromotionCode(move) != 0;
  }

  public static int findMove(String uci, Position position) {
    position.generateMoves(position.getSideToMove());
    List<Integer> moves = position.getMoves();

    String moveSide = uci;
    String fromSquare = moveSide.substring(0, 2);
    String toSquare = moveSide.substring(2, 4);

    String promotionParam = "";
    if (moveSide.length() > 4) {
      promotionParam = moveSide.substring(4);
    }

    int from = Bitboard.squareIndex(fromSquare);
    int to = Bitboard.squareIndex(toSquare);

    String promotionPiece = "";

    // Integer.MAX_VALUE marks that no generated move matched.
    int mv = Integer.MAX_VALUE;
    for (int move : moves) {
      int from1 = MoveCodec.getFrom(move);
      int to1 = MoveCodec.getTo(move);

      promotionPiece = PieceType.upperSymbol(MoveCodec.getPromotionPiece(move));

      boolean matches = from1 == from && to == to1;
      // Without a suffix, the first move with matching squares wins; 'e7e8q' matches a queen
      // promotion because upperSymbol gives 'Q' and the comparison ignores case.
      if (!promotionParam.isEmpty()) {
        matches = matches && promotionParam.equalsIgnoreCase(promotionPiece);
      }

      if (matches) {
        mv = move;
        break;
      }
    }

    if (mv == Integer.MAX_VALUE) {
      throw new IllegalStateException("Could not recognize move: " + uci);
    }

    return mv;
  }

  public static String toSan(int m) {
    StringBuilder sb = new StringBuilder();
    // Pawns yield an empty symbol, which gives forms like 'e2-e4', 'Ng1xf3' or 'e7-e8=Q'.
    sb.append(PieceType.upperSymbol(MoveCodec.getPieceMoved(m)));
    sb.append(Bitboard.squareName(MoveCodec.getFrom(m)));
    if (MoveCodec.getCaptureCode(m) != 0) {
      sb.append('x');
    } else {
      sb.append('-');
    }

    sb.append(Bitboard.squareName(MoveCodec.getTo(m)));
    int promotionPiece = MoveCodec.getPromotionCode(m);
    if (promotionPiece != 0) {
      sb.append('=');
      sb.append(PieceType.upperSymbol(promotionPiece));
    }

    return sb.toString();
  }

  public static String toUci(int pv) {
    StringBuilder sb = new StringBuilder(6);
    sb.append(Bitboard.squareName(getFrom(pv)));
    sb.append(Bitboard.squareName(getTo(pv)));
    int pc = MoveCodec.getPromotionCode(pv);
    if (pc != 0) {
      sb.append(PieceType.lowerSymbol(pc));
    }
    return sb.toString();
  }

  public static String castleNotation(String simpleNotation) {
    // Expects toSan output such as 'Ke1-g1'; the comparison ignores case.
    if (simpleNotation.equalsIgnoreCase("ke1-g1") || simpleNotation.equalsIgnoreCase("ke8-g8")) {
      simpleNotation = "O-O";
    } else if (simpleNotation.equalsIgnoreCase("ke1-c1") || simpleNotation.equalsIgnoreCase("ke8-c8")) {
      simpleNotation = "O-O-O";
    }
    return simpleNotation;
  }
}

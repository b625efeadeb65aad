package chess;

/**
 * <pre>
 *   Piece encoding
 *      Bits
 *
 *    0    No Piece
 *
 *    1     001     pawn
 *    2     010     knight
 *    3     011     king
 *    4     100     bishop
 *    5     101     rook
 *    6     110     queen
 *
 *    8     1000     black
 *
 * </pre>
 */
public abstract class PieceType {

  /**
   * Indexed by the three-bit type code, so colour must be masked off before lookup. Index 0 is the
   * empty square.
   */
  public static final int[] pieceValues = {
      0, // 0
      100, // 001     pawn
      350, // 010     knight
      1200, // 011     king
      350, // 100     bishop
      550, // 101     rook
      1050 // 110     queen
  };

  /**
   * Uppercase symbol for piece type
   */
  public static String upperSymbol(int type) {
    // Pawns get an empty symbol, as in algebraic notation. Unknown codes also yield "", so the two
    // cases cannot be told apart here.
    if (isPawn(type)) {
      return "";
    } else if (isKnight(type)) {
      return "N";
    } else if (isKing(type)) {
      return "K";
    } else if (isBishop(type)) {
      return "B";
    } else if (isRook(type)) {
      return "R";
    } else if (isQueen(type)) {
      return "Q";
    } else {
      return "";
    }
  }

  /**
   * Lowercase symbol for piece type
   */
  public static String lowerSymbol(int type) {
    if (isPawn(type)) {
      return "p";
    } else if (isKnight(type)) {
      return "n";
    } else if (isKing(type)) {
      return "k";
    } else if (isBishop(type)) {
      return "b";
    } else if (isRook(type)) {
      return "r";
    } else if (isQueen(type)) {
      return "q";
    } else {
      // Unlike upperSymbol, unknown codes are reported as "u".
      return "u"; // unknown piece
    }
  }

  /**
   * Tells if a number corresponds to a bishop.
   *
   * @param piece number to check if is a bishop.
   * @return true if number corresponds to a bishop.
   */
  public static boolean isBishop(int piece) {
    // The low three bits hold the type and bit 3 holds the colour, so every type test ignores
    // colour.
    return (piece & 0x7) == 4;
  }

  /**
   * Tells if a piece is within side to move's bounds.
   *
   * @param piece     to check
   * @param side      side to move
   * @return true if piece is withing stm bounds, false otherwise
   */
  public static boolean isInSideRange(final int piece, int side) {
    // Side 0 accepts codes 1 to 6 and side 1 accepts 9 and above, which is 8 plus a type. Any
    // other side value gives false.
    if (side == 0) {
      return (piece > 0 && piece <= 6);
    } else if (side == 1) {
      return piece >= 9;
    }

    return false;
  }

  /**
   * Tells if a number corresponds to a king.
   *
   * @param piece number to check if is a king.
   * @return true if number corresponds to a king.
   */
  public static boolean isKing(int piece) {
    return (piece & 0x7) == 3;
  }

  /**
   * Tells if a number corresponds to a knight.
   *
   * @param piece number to check if is a knight.
   * @return true if number corresponds to a knight.
   */
  public static boolean isKnight(int piece) {
    return (piece & 0x7) == 2;
  }

  /**
   * Tells if a number corresponds to a pawn.
   *
   * @param piece number to check if is a pawn.
   * @return true if number corresponds to a pawn.
   */
  public static boolean isPawn(int piece) {
    return (piece & 0x7) == 1;
  }

  /**
   * Tells if a number corresponds to a queen.
   *
   * @param piece number to check if is a queen.
   * @return true if number corresponds to a queen.
   */
  public static boolean isQueen(int piece) {
    return (piece & 0x7) == 6;
  }

  /**
   * Tells if a number corresponds to a rook.
   *
   * @param piece number to check if is a rook.
   * @return true if number corresponds to a rook.
   */
  public static boolean isRook(int piece) {
    return (piece & 0x7) == 5;
  }
}

package chess;

/**
 *
 * <pre>
 *   a8 b8 c8 d8 e8 f8 g8 h8    56 57 58 59 60 61 62 63
 *   a7 b7             h7       48                    55
 *   a6                h6       40                    47
 *   a5                h5       32                    39
 *   a4                h4       24                    31
 *   a3                h3       16                    23
 *   a2 b2 c2 d2 e2 f2 g2 h2     8  9 10 11 12 13 14 15
 *   a1 b1 c1 d1 e1 f1 g1 h1     0  1  2  3  4  5  6  7
 *
 * </pre>
 */
public abstract class Bitboard {
  /**
   * Masks containing only a single bit. Used to manipulate bitboards. masks[8] & bitboard => non-zero if bit 8 is set
   * or zero otherwise
   */
  public static final long[] masks = new long[64];

  static {
    // Square index equals bit position, so a1 is bit 0 and h8 is bit 63, matching the diagram
    // above.
    for (int sq = 0; sq < masks.length; sq++) {
      // The long literal matters: an int shift would wrap at 32 and corrupt squares 32 to 63.
      masks[sq] = 1l << sq;
    }
  }

  /**
   * Clears a bit with a bitwise NOT & BITBOARD. EX: clearBit(bitboard 1001 , bit 1} => 1001 & (~0010) => 1001 & 1101
   * => 1001
   *
   * @param bitboard to clear
   * @param square   to clear
   * @return bitboard with bit removed
   */
  public static long clearBit(long bitboard, int square) {
    return bitboard & (~masks[square]);
  }

  /**
   * Toggles a bit with a bitwise XOR
   * EX: toggleBit(bitboard 0000, bit 1} => 0000 ^ 0010 => 0010
   * EX: toggleBit(bitboard 0010, bit 1} => 0010 ^ 0010 => 0000
   *
   * @param bitboard to toggle
   * @param square   to toggle
   * @return bitboard with toggled bit
   */
  private static long toggleBit(long bitboard, int square) {
    return bitboard ^ masks[square];
  }

  /**
   * Creates a bitboard with all squares set to 1 by a bitwise OR of all single-bit masks.
   *
   * @return bitboard with all bits set to 1
   */
  public static long allBits() {
    long r = 0;
    for (long mask : masks) {
      r |= mask;
    }
    return r;
  }

  /**
   * Creates a bitboard from a comma separated String of squares by toggling the bit of each square.
   *
   * @param squares set to 1 in each string
   * @return bitboard
   */
  public static long bitsFromSquares(String squares) {
    long bitboard = 0;
    for (String sq : squares.split(",")) {
      if (sq != null && sq.length() == 2) {
        // Toggling rather than setting means a square listed twice ends up cleared. Tokens not
        // exactly two characters long, such as blanks or padded entries, are skipped.
        bitboard = toggleBit(bitboard, Bitboard.squareIndex(sq));
      }
    }

    return bitboard;
  }

  /**
   * Gets a bit off a bitboard
   *
   * @param bitboard to use
   * @param square   to use
   * @return bit or zero
   */
  public static long getBit(long bitboard, int square) {
    return bitboard & masks[square];
  }

  /**
   * Inverse of squareIndex. For example, 12 gives rank 1 + 12/8 = 2 and file 12%8 = 4 ('e'), so
   * "e2".
   */
  public static String squareName(int square) {
    int rank = 1 + square / 8;
    int file = square % 8;
    char fileName = (char) ('a' + file);
    return String.valueOf(fileName) + rank;
  }

  /**
   * Expects a lowercase file letter followed by the rank number. For example, "e2" gives (2-1)*8 +
   * 4 = 12. There is no range check, so bad input yields an index outside 0 to 63.
   */
  public static int squareIndex(String square) {
    int file = square.charAt(0) - 'a';
    int rank = Integer.parseInt(square.substring(1)) - 1;
    return rank * 8 + file;
  }

  public static long moveBit(long bitboard, int from, int to) {
    // The target bit is set even when the source bit was clear.
    return (bitboard & (~masks[from])) | masks[to];
  }

  public static long setBit(long bitboard, int square) {
    return bitboard | masks[square];
  }
}

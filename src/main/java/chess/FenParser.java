package chess;

import java.util.Arrays;

public class FenParser {

  private String fen;

  public FenParser(String fen) {
    // Null or empty input is rejected here, so parse() never sees it.
    if (fen == null || fen.isEmpty()) {
      throw new IllegalArgumentException("Incorrect character %s in line %s");
    }
    this.fen = fen;
  }

  /*
   * Builds the error message for an unexpected character in a piece placement row.
   */
  private String invalidCharMessage(String line, int index, String arg) {
    return String.format("Incorrect character %s in line %s", String.valueOf(line.charAt(index)), arg);
  }

  /**
   * Extracts one FEN rank.
   *
   * @param line line with pieces
   * @return the eight squares of the rank, each piece prefixed with its colour, empty squares as ""
   */
  private String[] parseRankRow(String line) {
    String[] rowSquares = new String[8];
    Arrays.fill(rowSquares, "");

    // One trailing slash is tolerated and stripped before scanning.
    int offset = line.charAt(line.length() - 1) == '/' ? 1 : 0;
    String row = offset == 1 ? line.substring(0, line.length() - offset) : line;
    int colIndex = 0;
    for (int index = 0, length = row.length(); index < length; index++) {
      if (Character.isDigit(row.charAt(index))) {
        // A digit skips that many empty squares, which stay "". There is no bound check, so a row
        // wider than eight squares throws an array index exception.
        colIndex += row.charAt(index) - '0';
        continue;
      }

      String pieces = "PNKBRQpnkbrq";
      // Lowercase letters are black and uppercase are white. Characters outside "PNKBRQpnkbrq" are
      // rejected.
      if (Character.isLowerCase(row.charAt(index))) {
        int piece = pieces.indexOf(row.charAt(index));
        if (piece == -1) {
          throw new IllegalArgumentException(invalidCharMessage(row, index, line));
        }

        rowSquares[colIndex++] = "b" + pieces.substring(piece, piece + 1);
      } else {
        int piece = pieces.indexOf(row.charAt(index));
        if (piece != -1) {
          rowSquares[colIndex++] = "w" + pieces.substring(piece, piece + 1);
        } else {
          throw new IllegalArgumentException(invalidCharMessage(row, index, line));
        }
      }
    }

    return rowSquares;
  }

  /**
   * Asks if argument is an integer.
   *
   * @param token      string to check
   * @param messageFmt error message
   */
  private void requireInteger(String token, String messageFmt) {
    try {
      Integer.parseInt(token);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException(messageFmt);
    }
  }

  /**
   * Transforms a string in FEN to a Position
   *
   * @return position from FEN string
   */
  public Position parse() {
    String[] fenFields = fen.split(" ");
    if (fenFields.length != 6) {
      throw new IllegalArgumentException("Fen does not have 6 fields.");
    }

    String[] boardRows = fenFields[0].split("/");
    if (boardRows.length != 8) {
      throw new IllegalArgumentException("FEN does not have 8 rows for piece placement field.");
    }

    String[][] board = new String[8][8];
    for (int i = 0; i < boardRows.length; i++) {
      // FEN lists rank 8 first, so row i is stored at board[7 - i] and board[0] holds rank 1.
      board[7 - i] = parseRankRow(boardRows[i]);
    }

    // Side to move
    int sideToMove = fenFields[1].equalsIgnoreCase("w") ? 0 : 1;

    // Castling
    String castlingField = fenFields[2];
    boolean wk = castlingField.contains("K");
    boolean wq = castlingField.contains("Q");
    boolean bk = castlingField.contains("k");
    boolean bq = castlingField.contains("q");

    // Castling rights are packed as a bitmask: 1 for kingside and 2 for queenside, so both
    // together give 3.
    int whiteCastling = wk ? (wq ? 3 : 1) : (wq ? 2 : 0);
    int blackCastling = bk ? (bq ? 3 : 1) : (bq ? 2 : 0);

    // En Passant
    String enPassant = !fenFields[3].equalsIgnoreCase("-") ? fenFields[3] : "i1";

    // Halfmove clock
    requireInteger(fenFields[4], String.format("FEN halfmove clock %s is not a number.", fenFields[4]));

    // Fullmove number
    requireInteger(fenFields[5], String.format("FEN fullmove number %s is not a number.", fenFields[5]));

    return new Position(sideToMove, enPassant, whiteCastling, blackCastling, board);
  }
}

/*
 * Resolves algebraic move text by generating every legal move for the side to move and testing
 * each against the normalized text. Exactly one move must fit; otherwise an exception names the
 * text and the position's FEN.
 */
package app.pgn;

import chess.Bitboard;
import chess.MoveCodec;
import chess.PieceType;
import chess.Position;

/**
 * Resolves a move in standard algebraic notation to the legal move it names.
 */
public abstract class SanParser {

    /**
     * Accepts SAN with or without check marks and annotations ("Nbd7+", "exd8=Q#", "e8Q", "O-O",
     * "0-0-0"). Throws IllegalArgumentException when no legal move, or more than one, fits.
     */
    public static int toMove(Position position, String san) {
        // Strips a trailing run of +, #, ! and ? and turns every 0 into O, so "0-0-0+" becomes
        // "O-O-O". Null becomes "", and "" matches no move.
        String text = san == null ? "" : san.replaceAll("[+#!?]+$", "").replace('0', 'O');
        position.generateMoves(position.getSideToMove());
        int[] moves = position.getMoveArray();
        int count = position.getMoveCount();
        int found = -1;
        // The loop reads slots 1 to count of the move array, not slot 0.
        for (int i = 1; i <= count; i++) {
            if (matches(moves[i], text)) {
                // A second match means the text does not single out one move.
                if (found != -1) {
                    throw new IllegalArgumentException("Ambiguous move " + san + " in " + position.toFen());
                }
                found = moves[i];
            }
        }
        if (found == -1) {
            throw new IllegalArgumentException("Illegal move " + san + " in " + position.toFen());
        }
        return found;
    }

    private static boolean matches(int move, String text) {
        // A move of piece type 3 whose from and to squares are two apart counts as castling.
        boolean castle = MoveCodec.getPieceMovedType(move) == 3
                && Math.abs(MoveCodec.getFrom(move) - MoveCodec.getTo(move)) == 2;
        if (text.startsWith("O-O")) {
            // If the to square is greater than the from square, the move must be written "O-O";
            // otherwise it must be "O-O-O".
            return castle && text.equals(MoveCodec.getTo(move) > MoveCodec.getFrom(move) ? "O-O" : "O-O-O");
        }
        // Capture and promotion signs are dropped, so "exd8=Q" becomes "ed8Q".
        String rest = text.replace("x", "").replace("=", "");
        String promotion = "";
        // The length check keeps a bare target such as "d8" intact. "ed8Q" gives promotion "Q" and
        // rest "ed8".
        if (rest.length() > 2 && "QRBN".indexOf(rest.charAt(rest.length() - 1)) >= 0) {
            promotion = rest.substring(rest.length() - 1);
            rest = rest.substring(0, rest.length() - 1);
        }
        String piece = "";
        // A leading piece letter is split off, so "Nbd7" gives "N" and "bd7". Pawn text leaves the
        // piece empty.
        if (rest.length() > 0 && "NBRQK".indexOf(rest.charAt(0)) >= 0) {
            piece = rest.substring(0, 1);
            rest = rest.substring(1);
        }
        // Castling moves never match non-castling text, and fewer than two characters cannot hold
        // a target square.
        if (rest.length() < 2 || castle) {
            return false;
        }
        String target = rest.substring(rest.length() - 2);
        String from = Bitboard.squareName(MoveCodec.getFrom(move));
        // Any characters before the target are hints that must each appear in the from square's
        // name. The hint "b" passes for "b8".
        for (char hint : rest.substring(0, rest.length() - 2).toCharArray()) {
            if (from.indexOf(hint) < 0) {
                return false;
            }
        }
        // The target square, the moved piece's symbol and the promotion letter must all agree. The
        // promotion letter is compared without regard to case.
        return target.equals(Bitboard.squareName(MoveCodec.getTo(move)))
                && piece.equals(PieceType.upperSymbol(MoveCodec.getPieceMoved(move)))
                && promotion.equalsIgnoreCase(PieceType.upperSymbol(MoveCodec.getPromotionPiece(move)));
    }
}

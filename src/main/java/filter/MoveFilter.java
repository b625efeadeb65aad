package filter;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import chess.Bitboard;
import chess.MoveCodec;
import chess.PieceType;

/**
 * Tells whether a move written as the engine pane writes it (long form "Ng1-f3" or short algebraic
 * "Nf3", "exd5", "O-O", with an optional "+" or "#") is one of a position's legal moves.
 */
public class MoveFilter {
    /**
     * The groups are piece, from file, from rank, target square and promotion. The file or rank
     * tells apart two pieces that could reach the target, as in "Nbd2".
     */
    private static final Pattern SAN = Pattern.compile("([KQRBN]?)([a-h]?)([1-8]?)x?([a-h][1-8])(?:=([QRBN]))?");

    public static boolean matches(List legalMoves, String move) {
        // Check and mate signs are dropped, so "Nf3+" and "Nf3" match alike.
        String text = move.replace("+", "").replace("#", "");
        Matcher san = SAN.matcher(text);
        boolean isSan = san.matches();
        for (Object legal : legalMoves) {
            int code = (Integer) legal;
            if (MoveCodec.castleNotation(MoveCodec.toSan(code)).equals(text)) {
                return true;
            }
            if (isSan && matchesSan(code, san)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesSan(int code, Matcher san) {
        String from = Bitboard.squareName(MoveCodec.getFrom(code));
        String promotion = san.group(5) == null ? "" : san.group(5);
        // When the file or rank group matched nothing, startsWith or endsWith is true for every
        // from square. A missing promotion only matches a move whose promotion symbol is empty.
        return PieceType.upperSymbol(MoveCodec.getPieceMoved(code)).equals(san.group(1))
                && from.startsWith(san.group(2)) && from.endsWith(san.group(3))
                && Bitboard.squareName(MoveCodec.getTo(code)).equals(san.group(4))
                && PieceType.upperSymbol(MoveCodec.getPromotionCode(code)).equals(promotion);
    }
}

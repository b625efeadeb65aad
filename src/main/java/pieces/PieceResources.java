/*
 * Returns the image table for one piece and colour in a chosen piece set, taking the tables from
 * static fields of the application class. Each of the twelve public methods names one piece and
 * colour and hands its four tables to pick, which does all of the choosing. Adding a set takes a
 * new case in pick and a new table argument in every method, placed in the same position as the
 * others.
 */
package pieces;

import com.brarato.musca.chess.application.CoolMoveListApplication;

import thresholds.ThresholdTable;

/**
 * The image table of each piece in a piece set: set 1, 2 and 3 have their own images, any other
 * set index gives the default set.
 */
public abstract class PieceResources {

    /**
     * Arguments go default first, then sets 1, 2 and 3. Every method below keeps that order,
     * because pick matches by position, not by name.
     */
    public static ThresholdTable whitePawnId(int set) {
        return pick(set, CoolMoveListApplication.defaultWhitePawn, CoolMoveListApplication.set1WhitePawn, CoolMoveListApplication.set2WhitePawn, CoolMoveListApplication.set3WhitePawn);
    }

    public static ThresholdTable blackPawnId(int set) {
        return pick(set, CoolMoveListApplication.defaultBlackPawn, CoolMoveListApplication.set1BlackPawn, CoolMoveListApplication.set2BlackPawn, CoolMoveListApplication.set3BlackPawn);
    }

    public static ThresholdTable whiteBishopId(int set) {
        return pick(set, CoolMoveListApplication.defaultWhiteBishop, CoolMoveListApplication.set1WhiteBishop, CoolMoveListApplication.set2WhiteBishop, CoolMoveListApplication.set3WhiteBishop);
    }

    public static ThresholdTable blackBishopId(int set) {
        return pick(set, CoolMoveListApplication.defaultBlackBishop, CoolMoveListApplication.set1BlackBishop, CoolMoveListApplication.set2BlackBishop, CoolMoveListApplication.set3BlackBishop);
    }

    public static ThresholdTable whiteKnightId(int set) {
        return pick(set, CoolMoveListApplication.defaultWhiteKnight, CoolMoveListApplication.set1WhiteKnight, CoolMoveListApplication.set2WhiteKnight, CoolMoveListApplication.set3WhiteKnight);
    }

    public static ThresholdTable blackKnightId(int set) {
        return pick(set, CoolMoveListApplication.defaultBlackKnight, CoolMoveListApplication.set1BlackKnight, CoolMoveListApplication.set2BlackKnight, CoolMoveListApplication.set3BlackKnight);
    }

    public static ThresholdTable whiteKingId(int set) {
        return pick(set, CoolMoveListApplication.defaultWhiteKing, CoolMoveListApplication.set1WhiteKing, CoolMoveListApplication.set2WhiteKing, CoolMoveListApplication.set3WhiteKing);
    }

    public static ThresholdTable blackKingId(int set) {
        return pick(set, CoolMoveListApplication.defaultBlackKing, CoolMoveListApplication.set1BlackKing, CoolMoveListApplication.set2BlackKing, CoolMoveListApplication.set3BlackKing);
    }

    public static ThresholdTable whiteRookId(int set) {
        return pick(set, CoolMoveListApplication.defaultWhiteRook, CoolMoveListApplication.set1WhiteRook, CoolMoveListApplication.set2WhiteRook, CoolMoveListApplication.set3WhiteRook);
    }

    public static ThresholdTable blackRookId(int set) {
        return pick(set, CoolMoveListApplication.defaultBlackRook, CoolMoveListApplication.set1BlackRook, CoolMoveListApplication.set2BlackRook, CoolMoveListApplication.set3BlackRook);
    }

    public static ThresholdTable whiteQueenId(int set) {
        return pick(set, CoolMoveListApplication.defaultWhiteQueen, CoolMoveListApplication.set1WhiteQueen, CoolMoveListApplication.set2WhiteQueen, CoolMoveListApplication.set3WhiteQueen);
    }

    public static ThresholdTable blackQueenId(int set) {
        return pick(set, CoolMoveListApplication.defaultBlackQueen, CoolMoveListApplication.set1BlackQueen, CoolMoveListApplication.set2BlackQueen, CoolMoveListApplication.set3BlackQueen);
    }

    /**
     * Matches the index exactly: whiteRookId(2) returns set2WhiteRook, while 4, 0 or -1 return the
     * default table. The chosen table is returned as given, so callers share the application's
     * instance.
     */
    private static ThresholdTable pick(int set, ThresholdTable defaultSet, ThresholdTable set1, ThresholdTable set2, ThresholdTable set3) {
        switch (set) {
            case 1:
                return set1;
            case 2:
                return set2;
            case 3:
                return set3;
            default:
                // No index is rejected, so an index outside 1 to 3 still yields a table rather
                // than an error.
                return defaultSet;
        }
    }
}

package pieces;

import com.brarato.musca.chess.application.CoolMoveListApplication;

import thresholds.ThresholdTable;

/**
 * The image table of each piece in a piece set: set 1, 2 and 3 have their own images, any other
 * set index gives the default set.
 */
public abstract class PieceResources {

    public static ThresholdTable whitePawnId(int set) {
        return pick(set, CoolMoveListApplication.keyCache01, CoolMoveListApplication.keyCache13, CoolMoveListApplication.keyCache25, CoolMoveListApplication.keyCache37);
    }

    public static ThresholdTable blackPawnId(int set) {
        return pick(set, CoolMoveListApplication.keyCache02, CoolMoveListApplication.keyCache14, CoolMoveListApplication.keyCache26, CoolMoveListApplication.keyCache38);
    }

    public static ThresholdTable whiteBishopId(int set) {
        return pick(set, CoolMoveListApplication.keyCache03, CoolMoveListApplication.keyCache15, CoolMoveListApplication.keyCache27, CoolMoveListApplication.keyCache39);
    }

    public static ThresholdTable blackBishopId(int set) {
        return pick(set, CoolMoveListApplication.keyCache04, CoolMoveListApplication.keyCache16, CoolMoveListApplication.keyCache28, CoolMoveListApplication.keyCache40);
    }

    public static ThresholdTable whiteKnightId(int set) {
        return pick(set, CoolMoveListApplication.keyCache05, CoolMoveListApplication.keyCache17, CoolMoveListApplication.keyCache29, CoolMoveListApplication.keyCache41);
    }

    public static ThresholdTable blackKnightId(int set) {
        return pick(set, CoolMoveListApplication.keyCache06, CoolMoveListApplication.keyCache18, CoolMoveListApplication.keyCache30, CoolMoveListApplication.keyCache42);
    }

    public static ThresholdTable whiteKingId(int set) {
        return pick(set, CoolMoveListApplication.keyCache07, CoolMoveListApplication.keyCache19, CoolMoveListApplication.keyCache31, CoolMoveListApplication.keyCache43);
    }

    public static ThresholdTable blackKingId(int set) {
        return pick(set, CoolMoveListApplication.keyCache08, CoolMoveListApplication.keyCache20, CoolMoveListApplication.keyCache32, CoolMoveListApplication.keyCache44);
    }

    public static ThresholdTable whiteRookId(int set) {
        return pick(set, CoolMoveListApplication.keyCache09, CoolMoveListApplication.keyCache21, CoolMoveListApplication.keyCache33, CoolMoveListApplication.keyCache45);
    }

    public static ThresholdTable blackRookId(int set) {
        return pick(set, CoolMoveListApplication.keyCache10, CoolMoveListApplication.keyCache22, CoolMoveListApplication.keyCache34, CoolMoveListApplication.keyCache46);
    }

    public static ThresholdTable whiteQueenId(int set) {
        return pick(set, CoolMoveListApplication.keyCache11, CoolMoveListApplication.keyCache23, CoolMoveListApplication.keyCache35, CoolMoveListApplication.keyCache47);
    }

    public static ThresholdTable blackQueenId(int set) {
        return pick(set, CoolMoveListApplication.keyCache12, CoolMoveListApplication.keyCache24, CoolMoveListApplication.keyCache36, CoolMoveListApplication.keyCache48);
    }

    private static ThresholdTable pick(int set, ThresholdTable defaultSet, ThresholdTable set1, ThresholdTable set2, ThresholdTable set3) {
        switch (set) {
            case 1:
                return set1;
            case 2:
                return set2;
            case 3:
                return set3;
            default:
                return defaultSet;
        }
    }
}

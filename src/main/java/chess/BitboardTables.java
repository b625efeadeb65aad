/*
 * Precomputed per-square bitboard tables and the bit tricks that build and query them, with square
 * index = rank * 8 + file (rank is index >> 3, file is index & 7). Slider rays come from a
 * Kogge-Stone occluded fill, which rotates a bitboard by one of eight direction offsets and masks
 * each step with that direction's rotation mask. The static initializer runs those ray functions
 * on a board where every other square counts as passable, and stores the full line sets per
 * square. The query methods then combine those tables with betweenMasks, so they never walk a ray
 * square by square. Field order matters: the rotation and De Bruijn arrays must be assigned before
 * the loops that call the ray functions or bitIndex.
 */
package chess;

/**
 * Static bitboard lookup tables (attack sets, line and fill masks, direction shifts) and the helper functions
 * that build and query them.
 */
public abstract class BitboardTables {

    /**
     * Has 65 entries: index 0 to 63 is a square, and the extra index 64 holds 0, so a lookup with
     * 64 gives an empty set. Negative values are entries with square 63 set, which is the sign bit
     * of a Java long.
     */
    public static final long[] knightAttacks = {
        132096L, 329728L, 659712L, 1319424L, 2638848L, 5277696L, 10489856L, 4202496L,
        33816580L, 84410376L, 168886289L, 337772578L, 675545156L, 1351090312L, 2685403152L, 1075839008L,
        8657044482L, 21609056261L, 43234889994L, 86469779988L, 172939559976L, 345879119952L, 687463207072L,
        275414786112L, 2216203387392L, 5531918402816L, 11068131838464L, 22136263676928L, 44272527353856L,
        88545054707712L, 175990581010432L, 70506185244672L, 567348067172352L, 1416171111120896L, 2833441750646784L,
        5666883501293568L, 11333767002587136L, 22667534005174272L, 45053588738670592L, 18049583422636032L,
        145241105196122112L, 362539804446949376L, 725361088165576704L, 1450722176331153408L, 2901444352662306816L,
        5802888705324613632L, -6913025356609880064L, 4620693356194824192L, 288234782788157440L, 576469569871282176L,
        1224997833292120064L, 2449995666584240128L, 4899991333168480256L, -8646761407372591104L,
        1152939783987658752L, 2305878468463689728L, 1128098930098176L, 2257297371824128L, 4796069720358912L,
        9592139440717824L, 19184278881435648L, 38368557762871296L, 4679521487814656L, 9077567998918656L,
        0L
    };

    /**
     * Has the same 65-entry layout as knightAttacks, with 0 at index 64. kingRingAttacks and
     * kingAttacksFromBit are built from it.
     */
    public static final long[] kingAttacks = {
        770L, 1797L, 3594L, 7188L, 14376L, 28752L, 57504L, 49216L, 197123L, 460039L,
        920078L, 1840156L, 3680312L, 7360624L, 14721248L, 12599488L, 50463488L, 117769984L, 235539968L, 471079936L,
        942159872L, 1884319744L, 3768639488L, 3225468928L, 12918652928L, 30149115904L, 60298231808L, 120596463616L,
        241192927232L, 482385854464L, 964771708928L, 825720045568L, 3307175149568L, 7718173671424L, 15436347342848L,
        30872694685696L, 61745389371392L, 123490778742784L, 246981557485568L, 211384331665408L, 846636838289408L,
        1975852459884544L, 3951704919769088L, 7903409839538176L, 15806819679076352L, 31613639358152704L,
        63227278716305408L, 54114388906344448L, 216739030602088448L, 505818229730443264L, 1011636459460886528L,
        2023272918921773056L, 4046545837843546112L, 8093091675687092224L, -2260560722335367168L,
        -4593460513685372928L, 144959613005987840L, 362258295026614272L, 724516590053228544L, 1449033180106457088L,
        2898066360212914176L, 5796132720425828352L, -6854478632857894912L, 4665729213955833856L,
        0L
    };

    /**
     * Indexed [side][square]. pawnCaptures and pawnAttacksOfSet read it to get the squares a pawn
     * of that side strikes from that square.
     */
    public static final long[][] pawnAttacks;
    /**
     * Indexed [side][target]. canReachThroughGap ANDs it with a pawn set to test in one step
     * whether any pawn attacks the target.
     */
    public static final long[][] pawnAttackers;
    /**
     * Indexed [a][b] and symmetric. Unaligned pairs hold 255, which can never be a real between
     * set, because two squares on one line have at most six squares strictly between them.
     */
    public static final long[][] betweenMasks;
    public static final long boardMask;
    /**
     * Absolute difference of the two squares' files. For example, squares 3 and 13 have files 3
     * and 5, so the distance is 2.
     */
    public static final int[][] fileDistance;
    /**
     * Mirrors a square across the board's middle horizontal line and keeps its file.
     */
    public static final int[] flipRank;
    /**
     * Chebyshev distance, which is the number of king moves between two squares on an empty board.
     */
    public static final int[][] kingDistance;

    /**
     * Indexed [side][square] like the pawn attack tables. pawnPushTargets reads it together with
     * pawnDoublePushes.
     */
    public static final long[][] pawnPushes;
    public static final long[][] pawnDoublePushes;

    /**
     * Index i is a direction. The offset is added to the square index by rotateLeft, so 8 and -8
     * step one rank, 1 and -1 step one file, and 9, 7, -7 and -9 step diagonally.
     */
    public static final int[] rotationOffsets;
    public static final long[] rotationMasks;
    /**
     * The lookup table for bitIndex, addressed by the top six bits of the De Bruijn product.
     */
    public static final int[] deBruijnIndex;
    public static final int[][] cornerSquares;

    /**
     * Each entry holds every square a rook reaches from that square when all other squares are
     * passable.
     */
    public static final long[] rookAttacks;
    public static final long[] fileAttacks;
    public static final long[] westSouthAttacks;
    public static final long[] eastNorthAttacks;
    public static final long[] northeastNorthwestAttacks;
    public static final long[] southeastSouthwestAttacks;
    public static final long[] bishopAttacks;
    public static final long[] queenAttacks;
    /**
     * Filled at the end of the static initializer from kingAttacks, so it depends on kingAttacks
     * being initialized first.
     */
    public static final long[] kingRingAttacks;

    /**
     * Returns the squares a single step beyond the occluded run, so the square where the run stops
     * is always included.
     */
    private static long fillDirection(long source, long occ, int directionIndex) {
        return occludedFillRotated(source, occ, directionIndex);
    }

    /**
     * Uses the two halves of splitOccludedFill. Index 1 is the run of passable squares without the
     * source. Index 0 is that run shifted one more step, so the two differ only in the stopping
     * square.
     */
    private static long directionalAttack(long source, long occ, int directionIndex, long immunity) {
        long[] occluded = splitOccludedFill(source, occ, directionIndex);
        long captured = occluded[0];
        long pinned = occluded[1];
        // When the stopping square is in immunity, the wider set that contains it is returned;
        // otherwise only the passable run is returned. With immunity 0, as in the static
        // initializer, the result is always the run alone.
        if ((immunity & (captured ^ pinned)) != 0) return captured;
        else return pinned;
    }

    public static boolean sameFile(int fromSquare, int toSquare) {
        return (fromSquare & 7) == (toSquare & 7);
    }

    public static boolean sameDiagonal(int fromSquare, int toSquare) {
        // The square pair is diagonal when the rank difference equals the file difference. A
        // square compared with itself also passes, because both differences are 0.
        return abs((fromSquare >> 3) - (toSquare >> 3)) == abs((fromSquare & 7) - (toSquare & 7));
    }

    public static boolean sameRank(int fromSquare, int toSquare) {
        return (fromSquare >> 3) == (toSquare >> 3);
    }

    /**
     * Checks whether any piece in {@code allSides} (indexed by piece type) reaches {@code toSquare};
     * a slider only counts when every square between it and the target is set in {@code occ}.
     */
    public static boolean canReachThroughGap(long[] allSides, long occ, int side, int toSquare) {
        // allSides[1] is tested against a precomputed mask of side's pawn attackers rather than
        // by looping square by square. Index 2 is iterated as knight-type pieces, and 4, 5 and 6
        // as diagonal, orthogonal and both-line sliders.
        if ((pawnAttackers[side][toSquare] & allSides[1]) != 0) return true;

        // From here on, bishopAttacks, rookAttacks and queenAttacks refer to the precomputed table
        // fields, not the methods of the same names.
        long toBit = Bitboard.masks[toSquare];
        long enemyRoleBits = allSides[2];
        // bitIndex returns the lowest set square, and the loop then removes it with
        // Bitboard.clearBit. allSides[0] and allSides[3] are never read by this method.
        while (enemyRoleBits != 0) {
            int enemyRoleSquare = bitIndex(enemyRoleBits);
            if ((knightAttacks[enemyRoleSquare] & toBit) != 0) return true;
            enemyRoleBits = Bitboard.clearBit(enemyRoleBits, enemyRoleSquare);
        }

        enemyRoleBits = allSides[4];
        while (enemyRoleBits != 0) {
            int enemyRoleSquare = bitIndex(enemyRoleBits);
            long betweenMask = betweenMasks[toSquare][enemyRoleSquare];
            // Three tests must all pass. The pair must share a line (not 255), the piece type's
            // table must cover the target (this rejects, for example, a bishop on the same rank),
            // and every between square must be in occ. Adjacent squares have an empty between set,
            // so they pass whatever occ holds.
            if (betweenMask != 0xFF && (bishopAttacks[enemyRoleSquare] & toBit) != 0 && (betweenMask & occ) == betweenMask) {
                return true;
            }
            enemyRoleBits = Bitboard.clearBit(enemyRoleBits, enemyRoleSquare);
        }

        enemyRoleBits = allSides[5];
        while (enemyRoleBits != 0) {
            int enemyRoleSquare = bitIndex(enemyRoleBits);
            long betweenMask = betweenMasks[toSquare][enemyRoleSquare];
            if (betweenMask != 0xFF && (rookAttacks[enemyRoleSquare] & toBit) != 0 && (betweenMask & occ) == betweenMask) {
                return true;
            }
            enemyRoleBits = Bitboard.clearBit(enemyRoleBits, enemyRoleSquare);
        }

        enemyRoleBits = allSides[6];
        while (enemyRoleBits != 0) {
            int enemyRoleSquare = bitIndex(enemyRoleBits);
            long betweenMask = betweenMasks[toSquare][enemyRoleSquare];
            if (betweenMask != 0xFF && (queenAttacks[enemyRoleSquare] & toBit) != 0 && (betweenMask & occ) == betweenMask) {
                return true;
            }
            enemyRoleBits = Bitboard.clearBit(enemyRoleBits, enemyRoleSquare);
        }
        return false;
    }

    /** Slider-only variant of {@link #canReachThroughGap}. */
    public static boolean canReachFrom(long[] allSides, long occ, int fromSquare) {
        // Same slider tests as canReachThroughGap, but with no pawn or knight check and no side
        // argument.
        long fromBit = Bitboard.masks[fromSquare];
        long sliderBits = allSides[4];
        while (sliderBits != 0) {
            int sliderSquare = bitIndex(sliderBits);
            long betweenMask = betweenMasks[fromSquare][sliderSquare];
            if (betweenMask != 0xFF && (bishopAttacks[sliderSquare] & fromBit) != 0 && (betweenMask & occ) == betweenMask) {
                return true;
            }
            sliderBits = Bitboard.clearBit(sliderBits, sliderSquare);
        }

        sliderBits = allSides[5];
        while (sliderBits != 0) {
            int sliderSquare = bitIndex(sliderBits);
            long betweenMask = betweenMasks[fromSquare][sliderSquare];
            if (betweenMask != 0xFF && (rookAttacks[sliderSquare] & fromBit) != 0 && (betweenMask & occ) == betweenMask) {
                return true;
            }
            sliderBits = Bitboard.clearBit(sliderBits, sliderSquare);
        }

        sliderBits = allSides[6];
        while (sliderBits != 0) {
            int sliderSquare = bitIndex(sliderBits);
            long betweenMask = betweenMasks[fromSquare][sliderSquare];
            if (betweenMask != 0xFF && (queenAttacks[sliderSquare] & fromBit) != 0 && (betweenMask & occ) == betweenMask) {
                return true;
            }
            sliderBits = Bitboard.clearBit(sliderBits, sliderSquare);
        }
        return false;
    }

    // Kogge-Stone occluded fill along one direction
    private static long occludedFill(long source, long occ, int shiftIndex) {
        // occ acts as the set of squares a ray may pass through. The static initializer passes
        // every square except the source, which gives rays to the board edge.
        int rotate = rotationOffsets[shiftIndex];
        // Squares that are passable and allowed as a landing square for this direction. The source
        // itself does not need to be passable.
        long mask = occ & rotationMasks[shiftIndex];
        // & binds tighter than |, so the source stays in the fill unmasked, and only the one-step
        // extension is masked.
        long fill = source | Long.rotateLeft(source, rotate) & mask;
        // Squares that are passable and whose predecessor in this direction is also passable. This
        // lets the next step jump two squares at once.
        long secondMask = mask & Long.rotateLeft(mask, rotate);
        int rotate2 = rotate << 1;
        // After the 1-step and 2-step passes the fill covers up to 3 squares past the source.
        fill |= Long.rotateLeft(fill, rotate2) & secondMask;
        // The inline mask is the 4-step mask (secondMask ANDed with itself shifted by two steps).
        // With this pass the fill reaches 1 + 2 + 4 = 7 squares, which covers any board line.
        fill |= secondMask & Long.rotateLeft(secondMask, rotate2) & Long.rotateLeft(fill, rotate * 4);
        return fill;
    }

    private static long rotateBack(long value, int directionIndex) {
        // One more masked step. It adds the first square past the run, whether that is a blocker
        // or the last square before the edge.
        return Long.rotateLeft(value, rotationOffsets[directionIndex]) & rotationMasks[directionIndex];
    }

    public static int bitIndex(long b) {
        // b & -b keeps only the lowest set bit, and the multiply-and-shift turns that bit into a
        // 6-bit table index. For b = 0 the product is 0 and the result is 0, the same as for
        // square 0, so callers test for a non-zero value first.
        return deBruijnIndex[(int) (0x03F79D71B4CB0A89L * (b & -b) >>> 58)];
    }

    public static int abs(int argument) {
        // argument >> 31 is 0 for non-negative values and -1 for negative ones. For example, -5
        // gives (-5 ^ -1) - (-1) = 4 + 1 = 5. Integer.MIN_VALUE comes back unchanged.
        return (argument ^ (argument >> 31)) - (argument >> 31);
    }

    public static int min(int x, int y) {
        // (y - x) >> 31 is -1 when y < x, which turns x into x ^ (x ^ y) = y. Otherwise the mask
        // is 0 and x is returned. For example, min(6, 2): 2 - 6 < 0, so the result is 2.
        return x ^ ((x ^ y) & ((y - x) >> 31));
    }

    public static int squareColor(int argument) {
        // Returns 1 when rank + file is even and 0 when it is odd. For example, square 0 gives 1
        // and square 1 gives 0.
        return 1 - (((argument >> 3) + (argument & 7)) & 1);
    }

    public static long bishopAttacksOfSet(long pieceBits, long occ, long weak) {
        long result = 0;
        while (pieceBits != 0) {
            int square = bitIndex(pieceBits);
            result |= bishopAttacksSingle(Bitboard.masks[square], occ, weak);
            pieceBits = Bitboard.clearBit(pieceBits, square);
        }
        return result;
    }

    public static long knightAttacksOfSet(long pieceBits) {
        long result = 0;
        while (pieceBits != 0) {
            int square = bitIndex(pieceBits);
            result |= knightAttacks[square];
            pieceBits = Bitboard.clearBit(pieceBits, square);
        }
        return result;
    }

    /**
     * OR of pawnAttacks[side] over each set square. An empty set gives 0.
     */
    public static long pawnAttacksOfSet(long pieceBits, int side) {
        long result = 0;
        while (pieceBits != 0) {
            int square = bitIndex(pieceBits);
            result |= pawnAttacks[side][square];
            pieceBits = Bitboard.clearBit(pieceBits, square);
        }
        return result;
    }

    /**
     * Unions queenAttacksSingle over every bit of pieceBits.
     */
    public static long queenAttacksOfSet(long pieceBits, long occ, long weak) {
        long result = 0;
        while (pieceBits != 0) {
            int square = bitIndex(pieceBits);
            result |= queenAttacksSingle(Bitboard.masks[square], occ, weak);
            pieceBits = Bitboard.clearBit(pieceBits, square);
        }
        return result;
    }

    /**
     * Unions rookAttacksSingle, the rank and file fills, over every bit of
     * pieceBits. An empty pieceBits gives 0.
     */
    public static long rookAttacksOfSet(long pieceBits, long occ, long weak) {
        long result = 0;
        while (pieceBits != 0) {
            int square = bitIndex(pieceBits);
            result |= rookAttacksSingle(Bitboard.masks[square], occ, weak);
            pieceBits = Bitboard.clearBit(pieceBits, square);
        }
        return result;
    }

    private static long occludedFillRotated(long source, long occ, int directionIndex) {
        // The fill includes the source, and rotateBack shifts it away, so the result holds the run
        // plus its stopping square but not the source.
        return rotateBack(occludedFill(source, occ, directionIndex), directionIndex);
    }

    private static long[] splitOccludedFill(long source, long occ, int directionIndex) {
        long[] result = new long[2];
        long fill = occludedFill(source, occ, directionIndex);
        // The fill always contains the source, so XOR removes exactly the source and leaves the
        // passable run.
        result[1] = source ^ fill;
        // The run shifted one step: squares 1 to n + 1 from the source, where n is the run length.
        result[0] = rotateBack(fill, directionIndex);
        return result;
    }

    public static long bishopAttacksSingle(long source, long occ, long weak) {
        // The NE-SW pair uses directions 0 and 4 (offsets 9 and -9), and the NW-SE pair uses 6 and
        // 2 (offsets 7 and -7). The stopping square is always part of the result here.
        return diagonalNeSwFill(source, occ, weak) | diagonalNwSeFill(source, occ, weak);
    }

    private static long diagonalNeSwFill(long source, long occ, long weak) {
        return fillDirection(source, occ, 0) | fillDirection(source, occ, 4);
    }

    private static long diagonalNwSeFill(long source, long occ, long weak) {
        return fillDirection(source, occ, 6) | fillDirection(source, occ, 2);
    }

    public static long bishopAttacks(long source, long occ, long weak) {
        // Unlike bishopAttacksSingle, the stopping square of each diagonal is included only when
        // it is in weak.
        return directionalAttack(source, occ, 0, weak) | directionalAttack(source, occ, 2, weak) | directionalAttack(source, occ, 4, weak) | directionalAttack(source, occ, 6, weak);
    }

    public static long kingAttacksFromBit(long fromBit) {
        // Only the lowest set bit of fromBit counts, and a zero argument reads the entry for
        // square 0.
        return kingAttacks[bitIndex(fromBit)];
    }

    public static long kingTargets(int fromSquare, long own, long enemy) {
        // Returns the squares of own or enemy that a king on fromSquare attacks. It does not
        // separate the two sides.
        return (own | enemy) & kingAttacks[fromSquare];
    }

    public static long knightTargets(int fromSquare, long own, long enemy) {
        return (own | enemy) & knightAttacks[fromSquare];
    }

    /**
     * The result is the subset of pieceBits that the pawn's attack table covers.
     */
    public static long pawnCaptures(int square, long pieceBits, int side) {
        return pawnAttacks[side][square] & pieceBits;
    }

    public static long pawnPushTargets(int square, long pieceBits, int side) {
        // pieceBits acts as the set of allowed destination squares.
        long result = pawnPushes[side][square] & pieceBits;
        // The double push is ORed in only when the single push square is in pieceBits.
        return (result == 0) ? result : (pawnDoublePushes[side][square] & pieceBits) | result;
    }

    public static long queenAttacksSingle(long source, long occ, long weak) {
        // Ranks, files and both diagonals, each with its stopping square always included.
        long result = rankAttacksSingle(source, occ, weak);
        result |= fileAttacksSingle(source, occ, weak);
        result |= diagonalNwSeFill(source, occ, weak);
        result |= diagonalNeSwFill(source, occ, weak);
        return result;
    }

    public static long queenAttacks(long source, long occ, long weak) {
        // All eight directions, each including its stopping square only when weak holds that
        // square.
        return directionalAttack(source, occ, 0, weak) | directionalAttack(source, occ, 1, weak) | directionalAttack(source, occ, 2, weak) |
            directionalAttack(source, occ, 3, weak) | directionalAttack(source, occ, 4, weak) | directionalAttack(source, occ, 5, weak) |
            directionalAttack(source, occ, 6, weak) | directionalAttack(source, occ, 7, weak);
    }

    public static long rookAttacksSingle(long source, long occ, long weak) {
        long result = rankAttacksSingle(source, occ, weak);
        result |= fileAttacksSingle(source, occ, weak);
        return result;
    }

    static long fileAttacksSingle(long source, long occ, long weak) {
        return fillDirection(source, occ, 3) | fillDirection(source, occ, 7);
    }

    static long rankAttacksSingle(long source, long occ, long weak) {
        return fillDirection(source, occ, 5) | fillDirection(source, occ, 1);
    }

    public static long rookAttacks(long source, long occ, long weak) {
        // Directions 1, 3, 5 and 7 are the rank and file offsets 1, -8, -1 and 8.
        return directionalAttack(source, occ, 1, weak) | directionalAttack(source, occ, 3, weak) | directionalAttack(source, occ, 5, weak) | directionalAttack(source, occ, 7, weak);
    }

    static {
        // Row 0 and row 1 are the two sides; each row is indexed by square.
        pawnAttacks = new long[][] {
            { 512L, 1280L, 2560L, 5120L, 10240L, 20480L, 40960L, 16384L, 131072L, 327680L, 655360L,
                1310720L, 2621440L, 5242880L, 10485760L, 4194304L, 33554432L, 83886080L, 167772160L, 335544320L,
                671088640L, 1342177280L, 2684354560L, 1073741824L, 8589934592L, 21474836480L, 42949672960L,
                85899345920L, 171798691840L, 343597383680L, 687194767360L, 274877906944L, 2199023255552L,
                5497558138880L, 10995116277760L, 21990232555520L, 43980465111040L, 87960930222080L, 175921860444160L,
                70368744177664L, 562949953421312L, 1407374883553280L, 2814749767106560L, 5629499534213120L,
                11258999068426240L, 22517998136852480L, 45035996273704960L, 18014398509481984L, 144115188075855872L,
                360287970189639680L, 720575940379279360L, 1441151880758558720L, 2882303761517117440L,
                5764607523034234880L, -6917529027641081856L, 4611686018427387904L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L },
            { 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 2L, 5L, 10L, 20L, 40L, 80L, 160L, 64L, 512L, 1280L, 2560L,
                5120L, 10240L, 20480L, 40960L, 16384L, 131072L, 327680L, 655360L, 1310720L, 2621440L, 5242880L,
                10485760L, 4194304L, 33554432L, 83886080L, 167772160L, 335544320L, 671088640L, 1342177280L, 2684354560L,
                1073741824L, 8589934592L, 21474836480L, 42949672960L, 85899345920L, 171798691840L, 343597383680L,
                687194767360L, 274877906944L, 2199023255552L, 5497558138880L, 10995116277760L, 21990232555520L,
                43980465111040L, 87960930222080L, 175921860444160L, 70368744177664L, 562949953421312L,
                1407374883553280L, 2814749767106560L, 5629499534213120L, 11258999068426240L, 22517998136852480L,
                45035996273704960L, 18014398509481984L, 0L }
        };
        pawnAttackers = new long[][] {
            { 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 512L, 1280L, 2560L, 5120L,
                10240L, 20480L, 40960L, 16384L, 131072L, 327680L, 655360L, 1310720L, 2621440L, 5242880L, 10485760L,
                4194304L, 33554432L, 83886080L, 167772160L, 335544320L, 671088640L, 1342177280L, 2684354560L,
                1073741824L, 8589934592L, 21474836480L, 42949672960L, 85899345920L, 171798691840L, 343597383680L,
                687194767360L, 274877906944L, 2199023255552L, 5497558138880L, 10995116277760L, 21990232555520L,
                43980465111040L, 87960930222080L, 175921860444160L, 70368744177664L, 562949953421312L,
                1407374883553280L, 2814749767106560L, 5629499534213120L, 11258999068426240L, 22517998136852480L,
                45035996273704960L, 18014398509481984L, 0L },
            { 512L, 1280L, 2560L, 5120L, 10240L, 20480L, 40960L, 16384L, 131072L, 327680L, 655360L, 1310720L,
                2621440L, 5242880L, 10485760L, 4194304L, 33554432L, 83886080L, 167772160L, 335544320L, 671088640L,
                1342177280L, 2684354560L, 1073741824L, 8589934592L, 21474836480L, 42949672960L, 85899345920L,
                171798691840L, 343597383680L, 687194767360L, 274877906944L, 2199023255552L, 5497558138880L,
                10995116277760L, 21990232555520L, 43980465111040L, 87960930222080L, 175921860444160L, 70368744177664L,
                562949953421312L, 1407374883553280L, 2814749767106560L, 5629499534213120L, 11258999068426240L,
                22517998136852480L, 45035996273704960L, 18014398509481984L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
                0L, 0L, 0L, 0L, 0L, 0L }
        };
        // squares strictly between two aligned squares; 0xFF marks pairs on no common line
        final long[][] mArray = new long[64][64];
        for (int i = 0; i < 64; i++) {
            for (int j = 0; j < 64; j++) {
                // The checks run rank first, then file, then diagonal, and i == j lands in the
                // rank branch. There min equals max, the loop adds nothing, and the entry is 0.
                if (sameRank(i, j)) {
                    final byte rank = (byte)(i >> 3);
                    final byte sqi = (byte)(i & 7);
                    final byte sqj = (byte)(j & 7);
                    final byte min = (byte)min(sqi, sqj);
                    final byte max = (byte)Math.max(sqi, sqj);
                    mArray[i][j] = 0L;
                    for (byte k = (byte)(min + 1); k < max; k++) {
                        mArray[i][j] |= Bitboard.masks[rank * 8 + k];
                    }
                }
                else if (sameFile(i, j)) {
                    final byte sq = (byte)(i & 7);
                    final byte ranki = (byte)(i >> 3);
                    final byte rankj = (byte)(j >> 3);
                    final byte min = (byte)Math.min(ranki, rankj);
                    final byte max = (byte)Math.max(ranki, rankj);
                    mArray[i][j] = 0L;
                    for (byte k = (byte)(min + 1); k < max; k++) {
                        mArray[i][j] |= Bitboard.masks[k * 8 + sq];
                    }
                }
                else if (sameDiagonal(i, j)) {
                    // On a diagonal the index gap is a multiple of 9 or of 7. For example, squares
                    // 0 and 27 differ by 27, so hop is 9 and the between squares are 9 and 18.
                    // Squares 7 and 21 differ by 14, so hop is 7 and square 14 lies between.
                    final int min = Math.min(i, j);
                    final int max = Math.max(i, j);
                    int hop = 9;
                    // A gap of 63 (squares 0 and 63) divides by both 7 and 9. Testing 9 first
                    // picks the step that lies on that diagonal.
                    if ((max - min) % 9 != 0) {
                        hop = 7;
                    }
                    mArray[i][j] = 0L;
                    for (int k = min + hop; k < max; k += hop) {
                        mArray[i][j] |= Bitboard.masks[k];
                    }
                }
                else {
                    // The 255 marker is what the slider checks compare against to skip unaligned
                    // pairs.
                    mArray[i][j] = 255L;
                }
            }
        }
        betweenMasks = mArray;
        // The full-board mask minus a source square is used below as the passable set, so every
        // precomputed ray runs to the edge.
        boardMask = Bitboard.allBits();
        final int[][] array = new int[64][64];
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                array[x][y] = Math.abs(x % 8 - y % 8);
            }
        }
        fileDistance = array;
        flipRank = new int[64];
        for (int square = 0; square < 64; square++) {
            // Shift binds looser than minus, so this computes (7 - rank) * 8 + file. For example,
            // square 10 (rank 1, file 2) becomes 6 * 8 + 2 = 50.
            BitboardTables.flipRank[square] = (7 - (square >> 3) << 3) + (square & 7);
        }
        final int[][] kingDistances = new int[64][64];
        for (int i = 0; i < 64; i++) {
            for (int i2 = 0; i2 < 64; i2++) {
                // Larger of the rank gap and the file gap. For example, squares 0 and 18 differ by
                // 2 ranks and 2 files, so the distance is 2.
                kingDistances[i][i2] = Math.max(Math.abs(i / 8 - i2 / 8), Math.abs(i % 8 - i2 % 8));
            }
        }
        kingDistance = kingDistances;
        pawnPushes = new long[][] {
            { 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 65536L, 131072L, 262144L, 524288L, 1048576L, 2097152L,
                4194304L, 8388608L, 16777216L, 33554432L, 67108864L, 134217728L, 268435456L, 536870912L, 1073741824L,
                2147483648L, 4294967296L, 8589934592L, 17179869184L, 34359738368L, 68719476736L, 137438953472L,
                274877906944L, 549755813888L, 1099511627776L, 2199023255552L, 4398046511104L, 8796093022208L,
                17592186044416L, 35184372088832L, 70368744177664L, 140737488355328L, 281474976710656L, 562949953421312L,
                1125899906842624L, 2251799813685248L, 4503599627370496L, 9007199254740992L, 18014398509481984L,
                36028797018963968L, 72057594037927936L, 144115188075855872L, 288230376151711744L, 576460752303423488L,
                1152921504606846976L, 2305843009213693952L, 4611686018427387904L, Long.MIN_VALUE, 0L, 0L, 0L, 0L, 0L,
                0L, 0L, 0L, 0L },
            { 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 1L, 2L, 4L, 8L, 16L, 32L, 64L, 128L, 256L, 512L, 1024L, 2048L, 4096L,
                8192L, 16384L, 32768L, 65536L, 131072L, 262144L, 524288L, 1048576L, 2097152L, 4194304L, 8388608L,
                16777216L, 33554432L, 67108864L, 134217728L, 268435456L, 536870912L, 1073741824L, 2147483648L,
                4294967296L, 8589934592L, 17179869184L, 34359738368L, 68719476736L, 137438953472L, 274877906944L,
                549755813888L, 1099511627776L, 2199023255552L, 4398046511104L, 8796093022208L, 17592186044416L,
                35184372088832L, 70368744177664L, 140737488355328L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L }
        };
        pawnDoublePushes = new long[][] {
            { 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 16777216L, 33554432L, 67108864L, 134217728L, 268435456L,
                536870912L, 1073741824L, 2147483648L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
                0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
                0L, 0L, 0L, 0L, 0L, 0L, 0L },
            { 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
                0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 4294967296L,
                8589934592L, 17179869184L, 34359738368L, 68719476736L, 137438953472L, 274877906944L, 549755813888L, 0L,
                0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L }
        };
        // These two arrays must be set before the attack loops below, because those loops call
        // occludedFill, which reads them. Assigning them later would make those calls throw a
        // NullPointerException.
        rotationOffsets = new int[] { 9, 1, -7, -8, -9, -1, 7, 8 };
        rotationMasks = new long[] { -72340172838076928L, -72340172838076674L, 71775015237779198L, 72057594037927935L, 35887507618889599L, 9187201950435737471L, 9187201950435737344L, -256L };
        // Must be set before kingRingAttacks is built, since that loop calls bitIndex.
        deBruijnIndex = new int[] { 0, 1, 48, 2, 57, 49, 28, 3, 61, 58, 50, 42, 38, 29, 17, 4, 62, 55, 59, 36, 53, 51, 43, 22, 45, 39, 33, 30, 24, 18, 12, 5, 63, 47, 56, 27, 60, 41, 37, 16, 54, 35, 52, 21, 44, 32, 23, 11, 46, 26, 40, 15, 34, 20, 31, 10, 25, 14, 19, 9, 13, 8, 7, 6 };
        cornerSquares = new int[][] { { 7, 56 }, { 0, 63 } };
        rookAttacks = new long[64];
        // Calls the rookAttacks method with weak 0, so each entry is the passable run in all four
        // rank and file directions and includes no stopping square.
        for (int rr = BitboardTables.rookAttacks.length - 1; rr >= 0; --rr) {
            final long r = Bitboard.masks[rr];
            BitboardTables.rookAttacks[rr] = rookAttacks(r, BitboardTables.boardMask & ~r, (long)0);
        }
        fileAttacks = new long[64];
        for (int ff = BitboardTables.fileAttacks.length - 1; ff >= 0; --ff) {
            final long fi = Bitboard.masks[ff];
            BitboardTables.fileAttacks[ff] = fileAttacksSingle(fi, BitboardTables.boardMask & ~fi, 0);
        }
        westSouthAttacks = new long[64];
        for (int rr = BitboardTables.westSouthAttacks.length - 1; rr >= 0; --rr) {
            // Directions 5 and 3 are offsets -1 and -8. The next table uses 1 and 7, which are +1
            // and +8.
            BitboardTables.westSouthAttacks[rr] = (directionalAttack(Bitboard.masks[rr], BitboardTables.boardMask & ~Bitboard.masks[rr], 5, 0) | directionalAttack(Bitboard.masks[rr], BitboardTables.boardMask & ~Bitboard.masks[rr], 3, 0));
        }
        eastNorthAttacks = new long[64];
        for (int rr = BitboardTables.eastNorthAttacks.length - 1; rr >= 0; --rr) {
            BitboardTables.eastNorthAttacks[rr] = (directionalAttack(Bitboard.masks[rr], BitboardTables.boardMask & ~Bitboard.masks[rr], 1, 0) | directionalAttack(Bitboard.masks[rr], BitboardTables.boardMask & ~Bitboard.masks[rr], 7, 0));
        }
        northeastNorthwestAttacks = new long[64];
        for (int rr = BitboardTables.northeastNorthwestAttacks.length - 1; rr >= 0; --rr) {
            // Directions 0 and 6 are offsets 9 and 7. The next table uses 2 and 4, which are -7
            // and -9.
            BitboardTables.northeastNorthwestAttacks[rr] = (directionalAttack(Bitboard.masks[rr], BitboardTables.boardMask & ~Bitboard.masks[rr], 0, 0) | directionalAttack(Bitboard.masks[rr], BitboardTables.boardMask & ~Bitboard.masks[rr], 6, 0));
        }
        southeastSouthwestAttacks = new long[64];
        for (int rr = BitboardTables.southeastSouthwestAttacks.length - 1; rr >= 0; --rr) {
            BitboardTables.southeastSouthwestAttacks[rr] = (directionalAttack(Bitboard.masks[rr], BitboardTables.boardMask & ~Bitboard.masks[rr], 2, 0) | directionalAttack(Bitboard.masks[rr], BitboardTables.boardMask & ~Bitboard.masks[rr], 4, 0));
        }
        bishopAttacks = new long[64];
        for (int bb = BitboardTables.bishopAttacks.length - 1; bb >= 0; --bb) {
            final long b = Bitboard.masks[bb];
            BitboardTables.bishopAttacks[bb] = bishopAttacks(b, BitboardTables.boardMask & ~b, 0);
        }
        queenAttacks = new long[64];
        for (int qq = BitboardTables.queenAttacks.length - 1; qq >= 0; --qq) {
            final long q = Bitboard.masks[qq];
            BitboardTables.queenAttacks[qq] = queenAttacks(q, BitboardTables.boardMask & ~q, 0);
        }
        // squares a king reaches in two steps, excluding its own square
        kingRingAttacks = new long[64];
        // The loop runs over squares 0 to 63 only, so the extra 0 entry of kingAttacks is never
        // read.
        for (int kk = 0; kk < BitboardTables.kingRingAttacks.length; ++kk) {
            long neighbours = BitboardTables.kingAttacks[kk];
            long attacks = 0L;
            while (neighbours != 0L) {
                int square = bitIndex(neighbours);
                // The union of the neighbours' neighbours, which always contains the starting
                // square itself.
                attacks |= BitboardTables.kingAttacks[square];
                neighbours = Bitboard.clearBit(neighbours, square);
            }
            // The starting square is cleared here, because every neighbour's attack set contains
            // it.
            BitboardTables.kingRingAttacks[kk] = (attacks & ~Bitboard.masks[kk]);
        }
    }
}

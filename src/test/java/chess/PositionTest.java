/*
 * Tests the chess core: reading and writing FEN through FenParser and Position, move generation,
 * and legal-move filtering for check, mate, stalemate and pins. It also covers the UCI and SAN
 * text from MoveCodec, refusal of malformed FEN, and makeMove/unmakeMove round trips.
 * generateMoves fills the list that getMoveCount and getMoves read, so it is called before them.
 * The boolean it returns is true in the check and mate cases and false at the start and in
 * stalemate.
 */
package chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PositionTest {
    /**
     * The standard initial position, White to move with all four castling rights.
     */
    private static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    /**
     * Applies the UCI moves in order, each looked up against the position as it stands after the
     * earlier ones. findMove throws IllegalStateException for a move it cannot find, so a bad
     * sequence fails the test at that move.
     */
    private static Position play(String fen, String... uciMoves) {
        Position position = new Position(fen);
        for (String uci : uciMoves) {
            position.makeMove(MoveCodec.findMove(uci, position));
        }
        return position;
    }

    @Test
    public void fenIsReadAndWrittenBack() {
        String fen = "r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R b Kq - 0 1";
        // Both routes, the parser alone and the Position constructor, must give back the same
        // string, including Black to move and the partial rights Kq.
        assertEquals(fen, new FenParser(fen).parse().toFen());
        assertEquals(fen, new Position(fen).toFen());
    }

    @Test
    public void movesAreGeneratedAndMade() {
        Position position = new Position(START);
        assertFalse(position.generateMoves(position.getSideToMove()));
        // 20 moves: eight pawns with a one- and a two-square step each make 16, and the two
        // knights have two squares each, making 4.
        assertEquals(20, position.getMoveCount());
        position = play(START, "e2e4", "c7c5", "e4e5", "d7d5");
        // The double step d7d5 leaves d6, the skipped square, as the en passant target.
        assertEquals("rnbqkbnr/pp2pppp/8/2ppP3/8/8/PPPP1PPP/RNBQKBNR w KQkq d6 0 1", position.toFen());
        // Playing on from the written FEN shows the en passant square survives the round trip;
        // e5d6 lands on d6 and removes the pawn from d5.
        position = play(position.toFen(), "e5d6");
        assertEquals("rnbqkbnr/pp2pppp/3P4/2p5/8/8/PPPP1PPP/RNBQKBNR b KQkq - 0 1", position.toFen());
        // Queen-side castling puts the king on c1 and the rook from a1 on d1, and drops both White
        // rights while kq stay.
        position = play("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1", "e1c1");
        assertEquals("r3k2r/8/8/8/8/8/8/2KR3R b kq - 0 1", position.toFen());
    }

    @Test
    public void checkCheckmateAndStalemateAreTold() {
        Position check = play(START, "e2e4", "f7f6", "d1h5");
        assertTrue(check.generateMoves(check.getSideToMove()));
        // The only answer to Qh5+ is g7-g6, which blocks the diagonal to e8; f7 is covered by the
        // queen.
        assertEquals(1, check.getMoveCount());
        Position mate = play(START, "f2f3", "e7e5", "g2g4", "d8h4");
        assertTrue(mate.generateMoves(mate.getSideToMove()));
        // Check with no legal move is mate.
        assertEquals(0, mate.getMoveCount());
        // Black's king on h8 has no move and is not in check, so this is stalemate.
        Position stalemate = new Position("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1");
        assertFalse(stalemate.generateMoves(stalemate.getSideToMove()));
        assertEquals(0, stalemate.getMoveCount());
    }

    @Test
    public void pinnedPiecesAndAttackedSquaresAreRespected() {
        // The pawn on g2 is pinned by the queen's diagonal; the king may not step onto it either.
        Position position = new Position("4k3/8/8/8/8/5q2/6P1/7K w - - 0 1");
        position.generateMoves(position.getSideToMove());
        for (Object move : position.getMoves()) {
            // Each element of getMoves is an Integer holding the encoded move that MoveCodec
            // reads.
            String uci = MoveCodec.toUci((Integer) move);
            // g2-g3 and g2-g4 would leave the pin line, whereas g2xf3 stays on it by taking the
            // pinner.
            assertFalse(uci, uci.startsWith("g2g"));
        }
        assertEquals(3, position.getMoveCount()); // g2xf3, Kh1-g1 and Kh1-h2
    }

    @Test
    public void uciTextIsReadAndWritten() {
        Position position = new Position("8/4P3/8/8/8/8/k7/7K w - - 0 1");
        // The fifth letter selects the promotion piece, here a knight.
        int knight = MoveCodec.findMove("e7e8n", position);
        assertEquals("e7e8n", MoveCodec.toUci(knight));
        assertTrue(MoveCodec.isPromotion(knight));
        // This SAN form writes both squares with a hyphen and the promotion as "=N";
        // castleNotation turns the SAN of e1g1 into "O-O".
        assertEquals("e7-e8=N", MoveCodec.toSan(knight));
        assertEquals("O-O", MoveCodec.castleNotation(MoveCodec.toSan(MoveCodec.findMove("e1g1",
                new Position("4k3/8/8/8/8/8/8/4K2R w K - 0 1")))));
        try {
            // A three-square pawn step is never generated, so findMove has nothing to match.
            MoveCodec.findMove("e2e5", new Position(START));
            fail("an impossible move was found");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void brokenFenIsRefused() {
        String[] broken = {
            "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0", // a field missing
            "rnbqkbnr/pppppppp/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", // a rank missing
            "rnbqkbnr/ppppxppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", // a bad piece letter
            "",
        };
        // Every entry, the empty string included, must make parse throw IllegalArgumentException;
        // any other exception fails the test.
        for (String fen : broken) {
            try {
                new FenParser(fen).parse();
                fail("accepted: " + fen);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void aMoveTakenBackRestoresThePosition() {
        // The board's step back: a capture, en passant, castling, a king move and a promotion
        // with capture, each taken back with unmakeMove.
        String[][] cases = {
            {"rnbqkbnr/ppp1pppp/8/3p4/4P3/8/PPPP1PPP/RNBQKBNR w KQkq - 0 1", "e4d5"},
            {"rnbqkbnr/pp2pppp/8/2ppP3/8/8/PPPP1PPP/RNBQKBNR w KQkq d6 0 1", "e5d6"},
            {"r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1", "e1c1"},
            {"r3k2r/8/8/8/8/8/8/R3K2R b KQkq - 0 1", "e8f8"},
            {"1n5k/P7/8/8/8/8/8/K7 w - - 0 1", "a7b8q"},
        };
        for (String[] c : cases) {
            Position position = new Position(c[0]);
            // The move is looked up before makeMove, while the position it is legal in still
            // stands.
            int move = MoveCodec.findMove(c[1], position);
            position.makeMove(move);
            position.unmakeMove(move);
            // The UCI text is the assertion message, so a failure names its case.
            assertEquals(c[1], c[0], position.toFen());
            // the bitboards are back too: the same moves are legal again
            Position fresh = new Position(c[0]);
            fresh.generateMoves(fresh.getSideToMove());
            position.generateMoves(position.getSideToMove());
            // Comparing against a freshly parsed position catches state that the FEN string does
            // not show.
            assertEquals(c[1], fresh.getMoves(), position.getMoves());
        }
    }
}

/*
 * Tests AnnotatedGameUtils, and the parser and GameSerializer it relies on, against one PGN game
 * full of features. The tests cover reading headers and movetext into a node tree and writing them
 * back, resolving SAN on the board, and reporting illegal or ambiguous moves. They also cover
 * adding engine and human variations with fresh ids, stripping engine lines from copies, and
 * deleting variations. Trees are compared through moveText, which covers movetext only, so headers
 * are compared separately. moves and firstBranch look only at a branch's direct children;
 * collectIds alone descends into nested branches.
 */
package analysis.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brarato.musca.chess.backgroundanalysis.model.report.BackgroundAnalysisReportedMove;
import com.brarato.musca.chess.backgroundanalysis.model.report.ChosenMoveInfo;
import com.brarato.musca.chess.backgroundanalysis.model.report.MoveBackgroundAnalysisQuality;
import com.brarato.musca.chess.backgroundanalysis.model.report.TopMoveInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import app.pgn.PgnParser;
import chess.GameResult;
import chess.MoveCodec;
import chess.Position;
import common.Pair;
import movetree.AssessmentNag;
import movetree.BranchNode;
import movetree.CommentNode;
import movetree.GameMove;
import movetree.MarkerNode;
import movetree.MoveNode;
import movetree.MoveNumberNode;
import movetree.SymbolNode;
import movetree.TextNode;
import parsing.ParseLevel;
import pgn.PgnGame;
import selection.MoveSelection;
import writer.GameSerializer;

public class AnnotatedGameUtilsTest {
    /**
     * Holds escaped quotes in a tag, a NAG, a brace comment, a variation with a nested one, a ";"
     * comment ending its line, and castling written both as "0-0" and "O-O".
     */
    private static final String PGN = "[Event \"Test \\\"cup\\\"\"]\n[Site \"Here\"]\n[Date \"2024.01.02\"]\n"
            + "[Round \"1\"]\n[White \"A\"]\n[Black \"B\"]\n[Result \"1-0\"]\n\n"
            + "1. e4 e5 2. Nf3 $1 {A developing move.} (2. f4 exf4 (2... d5) 3. Nf3) 2... Nc6 ; the main line\n"
            + "3. Bb5 a6 4. Ba4 Nf6 5. 0-0 Be7 6. Re1 b5 7. Bb3 d6 8. c3 O-O 1-0\n";

    /**
     * Serializes the root branch only, so the headers and the result tag are left out.
     */
    private static String moveText(PgnGame game) {
        return GameSerializer.write(game.getTree().getRoot()).toString();
    }

    /**
     * Skips numbers, text, comments and nested branches, so get(i) is the i-th move of that line
     * alone.
     */
    private static List<GameMove> moves(BranchNode branch) {
        List<GameMove> moves = new ArrayList<>();
        for (MoveNode node : branch.getNodes()) {
            if (node instanceof GameMove) {
                moves.add((GameMove) node);
            }
        }
        return moves;
    }

    /**
     * Preorder: a branch's own id comes before the ids of its children.
     */
    private static void collectIds(BranchNode branch, List<Integer> ids) {
        ids.add(branch.id);
        for (MoveNode node : branch.getNodes()) {
            if (node instanceof BranchNode) {
                collectIds((BranchNode) node, ids);
            } else {
                ids.add(node.id);
            }
        }
    }

    private static BranchNode firstBranch(BranchNode branch) {
        for (MoveNode node : branch.getNodes()) {
            if (node instanceof BranchNode) {
                return (BranchNode) node;
            }
        }
        // No variation at this level gives null, which the deletion test relies on.
        return null;
    }

    @Test
    public void pgnIsReadIntoATreeAndWrittenBack() {
        PgnGame game = AnnotatedGameUtils.parseGame(PGN);
        assertEquals("Test \"cup\"", game.getGame().getEvent());
        assertEquals("1-0", game.getGame().getResult());
        List<MoveNode> root = game.getTree().getRoot().getNodes();
        // The root runs 1, ".", e4, e5, 2, ".", Nf3, $1, comment, variation, 2, "...", Nc6, ";"
        // comment, which is where the indices 7, 8, 11 and 13 come from.
        assertEquals(1, ((MoveNumberNode) root.get(0)).getNumber().intValue());
        assertEquals(".", ((TextNode) root.get(1)).getText());
        assertEquals(1, ((AssessmentNag) root.get(7)).getValue());
        assertEquals("A developing move.", ((CommentNode) root.get(8)).getText());
        assertEquals("...", ((TextNode) root.get(11)).getText());
        assertEquals("the main line", ((SymbolNode) root.get(13)).getSymbol());
        assertEquals(GameResult.WHITE_WIN, ((MarkerNode) root.get(root.size() - 1)).getValue());
        // Move index 8 is the castling written "0-0", which is stored as "O-O".
        assertEquals("O-O", moves(game.getTree().getRoot()).get(8).getSan());

        BranchNode variation = firstBranch(game.getTree().getRoot());
        assertEquals(game.getTree().getRoot().id, variation.getParentId());
        BranchNode nested = firstBranch(variation);
        assertEquals("d5", moves(nested).get(0).getSan());
        // every move of every line is resolved on the board, the nested one from its own position
        Position afterF4 = new Position("rnbqkbnr/pppp1ppp/8/4p3/4PP2/8/PPPP2PP/RNBQKBNR b KQkq f3 0 1");
        assertEquals(MoveCodec.findMove("d7d5", afterF4), moves(nested).get(0).getMove());
        // exf4 carries the one nested line, so its variation count is 1.
        assertEquals(1, moves(variation).get(1).getVariationCount());

        String text = AnnotatedGameUtils.toPgnText(game);
        assertTrue(text, text.startsWith("[Event \"Test \\\"cup\\\"\"]\n"));
        PgnGame again = AnnotatedGameUtils.parseGame(text);
        assertEquals(moveText(game), moveText(again));
        assertEquals(game.getGame().getHeaders(), again.getGame().getHeaders());
        // Reparsing the written text allocates the same number of ids as the first parse.
        assertEquals(game.getTree().getNextId(), again.getTree().getNextId());

        // The formatted text wraps lines at 80 characters but parses back to the same movetext.
        String formatted = AnnotatedGameUtils.toPgnTextFormatted(game);
        for (String line : formatted.split("\n")) {
            assertTrue(line, line.length() <= 80);
        }
        assertEquals(moveText(game), moveText(AnnotatedGameUtils.parseGame(formatted)));
    }

    @Test
    public void sanIsResolvedAndAnIllegalMoveIsReported() {
        // Knights on b2 and f2 can both reach d3, so "Nbd3" needs its file letter. "O-O+" with the
        // king on e1 and the rook on h1 becomes e1g1.
        PgnGame game = AnnotatedGameUtils.parseGame("[FEN \"4k3/8/8/8/8/8/1N3N2/4K2R w K - 0 1\"]\n\n1. Nbd3 Kd7 2. O-O+ 1-0");
        List<GameMove> line = moves(game.getTree().getRoot());
        assertEquals("b2d3", MoveCodec.toUci(line.get(0).getMove()));
        assertEquals("e1g1", MoveCodec.toUci(line.get(2).getMove()));

        // No knight can reach d3 after 1. e4 e5, so parseGame answers null while createGame throws
        // with the bad SAN in its message.
        assertNull(AnnotatedGameUtils.parseGame("1. e4 e5 2. Nd3 Nc6"));
        try {
            AnnotatedGameUtils.createGame(new ArrayList(), Arrays.asList("1. e4 e5 2. Nd3"), ParseLevel.ALL_LEVELS, -1, -1);
            fail("an illegal move was accepted");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Nd3"));
        }
        try {
            // Without the file letter, Nd3 fits both knights and is rejected as ambiguous.
            AnnotatedGameUtils.createGame(Arrays.asList("[FEN \"4k3/8/8/8/8/8/1N3N2/4K2R w K - 0 1\"]"),
                    Arrays.asList("1. Nd3"), ParseLevel.ALL_LEVELS, -1, -1);
            fail("an ambiguous move was accepted");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Ambiguous"));
        }

        // HEADERS_AND_BODYLINES keeps the body lines unparsed, so no tree exists yet.
        PgnGame lazy = AnnotatedGameUtils.createGame(new ArrayList(), Arrays.asList("1. e4 e5 2. Ke3"),
                ParseLevel.HEADERS_AND_BODYLINES, -1, -1);
        assertNull(lazy.getTree());
        // 2. Ke3 is illegal, so parse returns the exception instead of throwing it, and the tree
        // stays null.
        assertTrue(lazy.parse(null, ParseLevel.ROOT_LEVEL) instanceof IllegalArgumentException);
        assertNull(lazy.getTree());
        lazy.setBodyLines(Arrays.asList("1. e4 e5 2. Ke2"));
        // With the legal 2. Ke2, parse returns the tree it has just stored.
        Object parsed = lazy.parse(null, ParseLevel.ALL_LEVELS);
        assertSame(lazy.getTree(), parsed);
        assertEquals(3, moves(lazy.getTree().getRoot()).size());
    }

    /**
     * The timeout catches a parser that loops on a comment and a variation left open at the end of
     * the text; returning at all is the whole check.
     */
    @Test(timeout = 10000)
    public void anUnclosedCommentInAVariationEndsTheParse() {
        AnnotatedGameUtils.parseGame("1. e4 e5 2. Nf3 (2. f4 {a gambit\n2... Nc6");
    }

    /**
     * Builds a report like the background analysis gives: the played move is tied to its tree node
     * by id, marked a blunder, and paired with an engine line in UCI at depth 18.
     */
    private static BackgroundAnalysisReportedMove blunder(PgnGame game, GameMove played, int moveIndex, String beforeFen,
                                                          String... topLine) {
        ChosenMoveInfo chosen = new ChosenMoveInfo();
        chosen.setTokenId(played.id);
        chosen.setIntMove(played.getMove());
        chosen.setMoveIndex(moveIndex);
        chosen.setMoveEvaluation("0.1");
        chosen.setMoveQuality(MoveBackgroundAnalysisQuality.BLUNDER);
        TopMoveInfo top = new TopMoveInfo();
        top.setTopEvaluation("1.5");
        top.setDepth(18);
        top.setTopVariation(new ArrayList<>(Arrays.asList(topLine)));
        BackgroundAnalysisReportedMove reported = new BackgroundAnalysisReportedMove();
        reported.setBeforeFen(beforeFen);
        reported.setChosenMoveInfo(chosen);
        reported.setTopMoveInfo(top);
        return reported;
    }

    @Test
    public void engineLinesAreAddedAfterTheirMoveAndStrippedAgain() {
        PgnGame game = AnnotatedGameUtils.parseGame(PGN);
        String original = moveText(game);
        GameMove nf3 = moves(game.getTree().getRoot()).get(2);
        // The position is the one after 1. e4 e5, so f1c4 g8f6 d2d3 is written as "2. Bc4 Nf6 3.
        // d3".
        AnnotatedGameUtils.addTopVariation("sf", game,
                blunder(game, nf3, 2, "rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq e6 0 1", "f1c4", "g8f6", "d2d3"));
        GameMove nc6 = moves(game.getTree().getRoot()).get(3);
        AnnotatedGameUtils.addTopVariation("sf", game,
                blunder(game, nc6, 3, "rnbqkbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq - 0 1", "d7d6", "d2d4"));

        // every node keeps an id of its own, below the tree's next one
        List<Integer> ids = new ArrayList<>();
        collectIds(game.getTree().getRoot(), ids);
        // Ids stay unique across the added lines, and all of them are below getNextId.
        assertEquals(ids.size(), new HashSet<>(ids).size());
        assertTrue(Collections.max(ids) < game.getTree().getNextId());

        String annotated = moveText(game);
        // Each engine line opens with a comment naming the engine and ending in its depth
        // ("d=18"). It goes after the existing human variation and before the next move.
        int engineLine = annotated.indexOf("({ayc_blunder(sf:");
        assertTrue(annotated, engineLine > annotated.indexOf("(2. f4"));
        assertTrue(annotated, annotated.indexOf("d=18)} 2. Bc4 Nf6 3. d3) 2... Nc6") > engineLine);
        // After Nc6 the engine line sits just before the ";" comment, which is written without a
        // space after the semicolon.
        assertTrue(annotated, annotated.contains("d=18)} 2... d6 3. d4) ;the main line"));
        // the annotated game is written and read like any other
        assertEquals(annotated, moveText(AnnotatedGameUtils.parseGame(AnnotatedGameUtils.toPgnText(game))));

        // copyStripped and copyFiltered(false) both drop the engine lines and keep the headers;
        // copyFiltered(true) keeps them.
        assertEquals(original, moveText(AnnotatedGameUtils.copyStripped(game)));
        assertEquals(annotated, moveText(AnnotatedGameUtils.copyFiltered(game, true)));
        assertEquals(original, moveText(AnnotatedGameUtils.copyFiltered(game, false)));
        assertEquals(game.getGame().getHeaders(), AnnotatedGameUtils.copyFiltered(game, false).getGame().getHeaders());
    }

    @Test
    public void humanVariationsAreBuiltAndKeptByCopies() {
        PgnGame game = AnnotatedGameUtils.parseGame(PGN);
        BranchNode root = game.getTree().getRoot();
        int nextId = game.getTree().getNextId();
        Position afterE4 = new Position("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1");
        int c5 = MoveCodec.findMove("c7c5", afterE4);
        // The variation takes five ids: its branch, the marker comment, the number 1, "..." and
        // c5. This is why nextId rises by 5, and why the move is child 3.
        Pair pair = AnnotatedGameUtils.createHumanVariation(game, "c5", 1, c5);
        BranchNode human = (BranchNode) pair.getFirst();
        assertEquals(root.id, human.getParentId());
        assertEquals(nextId, human.id);
        assertSame(human.getNodes().get(3), pair.getSecond());
        assertEquals(nextId + 5, game.getTree().getNextId());
        // The insertion point found puts the branch after e5 and before the "2." of Nf3, as the
        // expected text shows.
        root.getNodes().add(AnnotatedGameUtils.indexOfFirstMove(root, 4), human);
        assertTrue(moveText(game), moveText(game).startsWith("1. e4 e5 ({ayc_human_variation} 1... c5) 2. Nf3"));
        // copyStripped keeps human variations; it removes engine lines only.
        assertEquals(moveText(game), moveText(AnnotatedGameUtils.copyStripped(game)));

        MoveSelection selection = new MoveSelection();
        selection.branch = human;
        Position afterC5 = new Position("rnbqkbnr/pp1ppppp/8/2p5/4P3/8/PPPP1PPP/RNBQKBNR w KQkq c6 0 1");
        // With the selection inside the human branch, the new line nests in it, so its parent id
        // is that branch's id.
        Pair inner = AnnotatedGameUtils.createHumanVariationForMove(game, selection, "Nf3", 2,
                MoveCodec.findMove("g1f3", afterC5));
        assertEquals(human.id, ((BranchNode) inner.getFirst()).getParentId());
        assertEquals("Nf3", ((GameMove) inner.getSecond()).getSan());
    }

    @Test
    public void variationsAndCommentaryAreDeleted() {
        PgnGame game = AnnotatedGameUtils.parseGame(PGN);
        BranchNode root = game.getTree().getRoot();
        BranchNode variation = firstBranch(root);
        // removeBranchAt returns the move just before the removed branch: exf4 for the nested d5
        // line, then Nf3 for the outer one.
        GameMove before = AnnotatedGameUtils.removeBranchAt(game, firstBranch(variation).id);
        assertEquals("exf4", before.getSan());
        assertNull(firstBranch(variation));
        assertEquals("Nf3", AnnotatedGameUtils.removeBranchAt(game, variation.id).getSan());
        assertNull(firstBranch(root));

        GameMove bb5 = moves(root).get(4);
        assertSame(bb5, AnnotatedGameUtils.findMoveNode(game, bb5.id));
        // The assertions show that the brace and ";" comments are gone after these removals while
        // the $1 NAG stays.
        for (MoveNode node : root.getNodes()) {
            assertFalse(node instanceof CommentNode || node instanceof SymbolNode);
        }
        assertTrue(moveText(game).startsWith("1. e4 e5 2. Nf3 $1 2... Nc6 3. Bb5"));
        // The parser's lookups by id and by count reach the same node object as
        // AnnotatedGameUtils.
        assertSame(bb5, PgnParser.findMoveById(game, bb5.id));
        assertSame(bb5, PgnParser.findNthMove(game, 6));

        // Removing at the root id returns null and empties the root down to its result marker, yet
        // the game still holds its tree.
        assertNull(AnnotatedGameUtils.removeBranchAt(game, root.id));
        assertEquals(1, root.getNodes().size());
        assertTrue(root.getNodes().get(0) instanceof MarkerNode);
        assertNotNull(game.getTree());
    }
}

/*
 * Renders games into the HTML move list with BoardPosition and checks the page against the maps
 * the pane keeps. render does not return the page. It arrives as a PgnGameBodyRefreshInUiEvent on
 * the default EventBus, which the test subscribes to before each test and leaves after it. The
 * data-z attributes on the page are move tokens, which are checked against getTokenNodes.
 * getMoveMap must list the main line in order with the position before each move, and getBranches
 * must record where each variation starts. The second test adds engine reports and checks marks,
 * NAGs, nested variations and clock times.
 */
package webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.SparseArray;

import com.brarato.musca.chess.backgroundanalysis.model.report.BackgroundAnalysisReportedMove;
import com.brarato.musca.chess.backgroundanalysis.model.report.ChosenMoveInfo;
import com.brarato.musca.chess.backgroundanalysis.model.report.MoveBackgroundAnalysisQuality;
import com.brarato.musca.chess.backgroundanalysis.model.report.TopMoveInfo;
import com.brarato.musca.chess.movelist.events.PgnGameBodyRefreshInUiEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import analysis.annotation.AnnotatedGameUtils;
import app.pgn.PgnParser;
import app.resources2.R;
import app.util.AppUtils;
import chess.Position;
import common.Pair;
import movetree.BranchNode;
import movetree.GameMove;
import pgn.PgnGame;

@RunWith(RobolectricTestRunner.class)
public class BoardPositionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The body of the last refresh event, set by onPage while render runs.
     */
    private String page;

    @Before
    public void register() {
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onPage(PgnGameBodyRefreshInUiEvent event) {
        // With the default POSTING thread mode the event is delivered on the thread that posts it,
        // so a render that posts from the test thread has set page by the time it returns.
        page = event.getBody().toString();
    }

    private BoardPosition render(PgnGame game) {
        BoardPosition pane = new BoardPosition(1);
        // reset comes before render so the pane starts from the game's initial FEN. The first
        // main-line entry's position is compared with that same FEN below.
        pane.reset(3, AppUtils.getFen(game));
        pane.render(game.getGame(), game.getTree(), context);
        return pane;
    }

    private List<Integer> pageTokens() {
        List<Integer> tokens = new ArrayList<>();
        // Only move links carrying the z(this) handler are matched, and the tokens are collected
        // in page order.
        Matcher m = Pattern.compile("data-z=\"(\\d+)\" onclick=\"return z\\(this\\)\"").matcher(page);
        while (m.find()) {
            tokens.add(Integer.parseInt(m.group(1)));
        }
        return tokens;
    }

    @Test
    public void sampleGamePageAndItsTokenMapsAgree() throws Exception {
        InputStream in = context.getResources().openRawResource(R.raw.sample_games);
        String games = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // Keeps only the first game. The search for "[Event" starts at index 1 so it skips the
        // first game's own tag and stops at the second game.
        PgnGame game = AnnotatedGameUtils.parseGame(games.substring(0, games.indexOf("[Event", 1)));

        BoardPosition pane = render(game);

        assertTrue(page.contains("<link rel=\"stylesheet\" type=\"text/css\" href=\"movelist.css\">"));
        assertTrue(page.contains("<script type=\"text/javascript\" src=\"movelist.js\"></script>"));
        assertTrue(page.contains("<span class=\"num\">1.</span><a href=\"\" data-z="));
        assertTrue(page.contains("<span class=\"mv main\">Bg4</span></a><span class=\"com3\">The pin is dubious; it costs Black the bishop pair.</span>"
                + "<div class=\"var\"><span class=\"par\">(</span><span class=\"num\">3...</span>"));
        assertTrue(page.contains("<span class=\"mv var\">exd4</span>"));
        assertTrue(page.contains("<span class=\"res\">1-0</span></div></body></html>"));

        // Every move on the page is in the token map, and the main line's moves are in order
        LinkedHashMap<Integer, Pair> moveMap = pane.getMoveMap();
        SparseArray<GameMove> tokenNodes = pane.getTokenNodes();
        List<Integer> tokens = pageTokens();
        // The page shows 38 clickable moves, and the token map holds exactly one node per link.
        assertEquals(33 + 5, tokens.size());
        assertEquals(tokens.size(), tokenNodes.size());
        List<Integer> mainLine = new ArrayList<>();
        for (int token : tokens) {
            assertEquals(token, tokenNodes.get(token).id);
            // A move is on the main line when its branch id is the root node's id.
            if (tokenNodes.get(token).getBranchId() == pane.getRoot().id) {
                mainLine.add(token);
            }
        }
        // The move map keeps insertion order, so comparing key lists checks both which main-line
        // moves it holds and their order.
        assertEquals(mainLine, new ArrayList<>(moveMap.keySet()));

        // Each main-line entry holds the position before its move
        String fen = AppUtils.getFen(game);
        // Each main-line move is replayed from the running FEN, so every entry's second element
        // must be the position before its move.
        for (Map.Entry<Integer, Pair> entry : moveMap.entrySet()) {
            assertEquals(fen, entry.getValue().getSecond());
            Position position = new Position(fen);
            position.makeMove(((GameMove) entry.getValue().getFirst()).getMove());
            fen = position.toFen();
        }

        // The variation starts where 3... Bg4 was played, and is no main-line branch
        GameMove exd4 = tokenNodes.get(tokens.get(6));
        assertEquals("exd4", exd4.getSan());
        Pair line = pane.getBranches().get(exd4.getBranchId());
        assertEquals(moveMap.get(tokens.get(5)).getSecond(), line.getSecond());
        assertEquals(exd4, ((BranchNode) line.getFirst()).getNodes().get(2));
        assertTrue(pane.hasLine(exd4.getBranchId()));
        // The root's branch counts as main line, while exd4's branch does not.
        assertTrue(pane.getMainLineBranches().contains(pane.getRoot().id));
        assertFalse(pane.getMainLineBranches().contains(exd4.getBranchId()));
    }

    /**
     * Builds one engine report for a played move, with evaluation 0.1 for the move and a top line
     * at 1.5, depth 18. These numbers reappear on the page as "eval=0.10 best=1.50 d=18".
     */
    private static BackgroundAnalysisReportedMove reported(GameMove played, int moveIndex, MoveBackgroundAnalysisQuality quality,
                                                           String beforeFen, String... topLine) {
        ChosenMoveInfo chosen = new ChosenMoveInfo();
        chosen.setTokenId(played.id);
        chosen.setIntMove(played.getMove());
        chosen.setMoveIndex(moveIndex);
        chosen.setMoveEvaluation("0.1");
        chosen.setMoveQuality(quality);
        TopMoveInfo top = new TopMoveInfo();
        top.setTopEvaluation("1.5");
        top.setDepth(18);
        top.setTopVariation(new ArrayList<>(Arrays.asList(topLine)));
        BackgroundAnalysisReportedMove move = new BackgroundAnalysisReportedMove();
        move.setBeforeFen(beforeFen);
        move.setChosenMoveInfo(chosen);
        move.setTopMoveInfo(top);
        return move;
    }

    @Test
    public void engineMarksNagsNestedVariationsAndClocks() {
        PgnGame game = AnnotatedGameUtils.parseGame("[Event \"Test\"]\n[TimeControl \"300+2\"]\n\n"
                + "1. e4 {[%clk 0:04:59]} e5 2. Nf3 $1 {A developing move.} (2. f4 exf4 (2... d5) 3. Nf3) 2... Nc6 $4 3. Bb5 $146 a6 *\n");
        List<GameMove> moves = game.getTree().getMoves();
        // On the main line index 3 is 2... Nc6 and index 4 is 3. Bb5. The before-FENs match those
        // moves, with Black and then White to move.
        AnnotatedGameUtils.addTopVariation("sf", game, reported(moves.get(3), 3, MoveBackgroundAnalysisQuality.BLUNDER,
                "rnbqkbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq - 1 2", "d7d6", "d2d4"));
        AnnotatedGameUtils.addTopVariation("sf", game, reported(moves.get(4), 4, MoveBackgroundAnalysisQuality.INACCURACY,
                "r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R w KQkq - 2 3", "f1c4", "f8c5"));
        // Node ids are assigned after both engine lines are added, so the moves of those lines get
        // ids as well.
        PgnParser.assignNodeIds(game.getTree());

        BoardPosition pane = render(game);

        // The clock left after 1. e4 shows as the time spent on it: 300 s - 299 s + 2 s increment
        assertTrue(page.contains("<span class=\"mv main\">e4</span></a><span class=\"com3\">3s</span>"));
        assertTrue(page.contains("<span class=\"mv main\">Nf3</span></a><span class=\"nag\">!</span><span class=\"com3\">A developing move.</span>"));
        // 2... d5 nests inside the variation 2. f4
        assertTrue(page.contains("<span class=\"mv var\">exf4</span></a><span class=\"var\"><span class=\"par\">(</span><span class=\"num\">2...</span>"));
        // The engine's marks: the played move in its colour, and its line headed by a medal
        assertTrue(page.contains("<span class=\"sc blu\">Nc6</span></a><span class=\"nag\">??</span><div class=\"var\"><span class=\"par\">(</span>"
                + "<span class=\"med blu\">Blunder (sf: eval=0.10 best=1.50 d=18)</span><span class=\"num\">2...</span>"));
        assertTrue(page.contains("<span class=\"sc ina\">Bb5</span></a><span class=\"nag\">$146</span><div class=\"var\"><span class=\"par\">(</span>"
                + "<span class=\"med ina\">Inaccuracy (sf: eval=0.10 best=1.50 d=18)</span>"));
        assertFalse(page.contains("ayc_"));
        assertTrue(page.contains("<span class=\"mv main\">a6</span>"));

        // The engine line replays from where the marked move was played
        List<Integer> tokens = pageTokens();
        // In page order the moves run e4, e5, Nf3, f4, exf4, d5, Nf3, Nc6, so token 8 is d6, the
        // first move of the engine line.
        GameMove d6 = pane.getTokenNodes().get(tokens.get(8));
        assertEquals("d6", d6.getSan());
        // The engine line's start position is the position before Nc6, the same one the move map
        // stores for Nc6.
        assertEquals(pane.getMoveMap().get(moves.get(3).id).getSecond(), pane.getBranches().get(d6.getBranchId()).getSecond());
        // The main line has six moves: e4 e5 Nf3 Nc6 Bb5 a6. Variation and engine moves are not in
        // the move map, but every page token is in the token nodes.
        assertEquals(6, pane.getMoveMap().size());
        assertEquals(tokens.size(), pane.getTokenNodes().size());
    }
}

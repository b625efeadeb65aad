package webview;

import android.content.Context;
import android.util.SparseArray;

import com.brarato.musca.chess.movelist.events.PgnGameBodyRefreshInUiEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import analysis.annotation.AnnotatedGameUtils;
import app.pgn.PgnNags;
import app.resources2.R;
import app.util.AppUtils;
import chess.Position;
import common.Pair;
import game.Game;
import game.GameTree;
import movetree.AssessmentNag;
import movetree.BranchNode;
import movetree.CommentNode;
import movetree.EmptyNode;
import movetree.GameMove;
import movetree.MarkerNode;
import movetree.MoveNode;
import movetree.MoveNumberNode;
import movetree.SymbolNode;
import movetree.TextNode;
import pgn.clock.CommentParser;
import pgn.clock.TaggedElement;
import pgn.clock.TaggedNode;
import pgn.clock.TimeControl;
import pgn.clock.TimeControlParser;
import text.StringUtils;

/**
 * The move list pane: renders a game's moves as the HTML page the move-list WebView shows, and keeps
 * the maps from the page's token ids (the ids of the move nodes) back to the moves, their
 * positions and their lines, which the board's navigation reads.
 */
public class BoardPosition {

    /**
     * These are prefixes of a variation's first comment. After a blunder or inaccuracy tag comes
     * the evaluation shown in its medal.
     */
    private static final String BLUNDER_TAG = "ayc_blunder";
    private static final String INACCURACY_TAG = "ayc_inaccuracy";
    private static final String HUMAN_TAG = "ayc_human_variation";

    /**
     * The pane's id, as the activity gives it.
     */
    private final int id;
    /**
     * Picks the comment colour class com0 … com9.
     */
    private volatile int colorIndex;
    private volatile String startFen;

    private volatile BranchNode root;
    /**
     * Main-line moves in order: token id to (move, FEN before the move).
     */
    private volatile LinkedHashMap<Integer, Pair> moveMap = new LinkedHashMap<>();
    /**
     * Every move of every line by token id.
     */
    private volatile SparseArray<GameMove> tokenNodes = new SparseArray<>();
    /**
     * Every line (the main line and each variation) by branch id: (branch, FEN where it starts).
     */
    private volatile SparseArray<Pair> branches = new SparseArray<>();
    /**
     * The ids of the branches that make the main line.
     */
    private volatile Set<Integer> mainLineBranches = Collections.emptySet();

    public BoardPosition(int id) {
        this.id = id;
    }

    /**
     * Forgets the last rendered game; the next render starts from the given FEN and writes its
     * comments in the given colour.
     */
    public void reset(int colorIndex, String fen) {
        // The maps are replaced, not cleared, so maps a caller got earlier keep the old game's
        // content.
        this.colorIndex = colorIndex;
        this.startFen = fen;
        this.root = null;
        this.moveMap = new LinkedHashMap<>();
        this.tokenNodes = new SparseArray<>();
        this.branches = new SparseArray<>();
        this.mainLineBranches = Collections.emptySet();
    }

    /**
     * Writes the page for the game, fills the token maps and posts the page for the WebView.
     */
    public void render(Game headers, GameTree tree, Context context) {
        // A start FEN given to reset overrides the one the game headers give.
        String fen = StringUtils.isNotEmpty(startFen) ? startFen : AppUtils.getFenOrDefault(headers);
        String timeControl = headers != null ? headers.getTag("TimeControl") : null;
        Walk walk = new Walk(context, TimeControlParser.parseTimeControl(timeControl), colorIndex);

        HtmlWriter html = walk.html;
        html.appendDoctype();
        html.openHtml();
        html.openHead();
        html.appendIfNotEmpty("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
        html.appendStylesheet("movelist.css");
        html.appendScript("movelist.js");
        html.closeHead();
        html.openBody();
        html.beginElement("div", "ml");
        BranchNode mainLine = tree.getRoot();
        walk.writeBranch(mainLine, fen, 0, null);
        html.closeTag("div");
        html.closeBody();
        html.closeHtml();

        // The fields are set only once the whole page is written, so readers never see a
        // half-filled walk. Only the root branch counts as main line.
        Set<Integer> mainLineIds = new HashSet<>();
        mainLineIds.add(mainLine.id);
        this.root = mainLine;
        this.moveMap = walk.moveMap;
        this.tokenNodes = walk.tokenNodes;
        this.branches = walk.branches;
        this.mainLineBranches = mainLineIds;

        AppUtils.postEvent(new PgnGameBodyRefreshInUiEvent(html.getHtml()));
    }

    public LinkedHashMap<Integer, Pair> getMoveMap() {
        return moveMap;
    }

    public SparseArray<GameMove> getTokenNodes() {
        return tokenNodes;
    }

    public SparseArray<Pair> getBranches() {
        return branches;
    }

    public Set<Integer> getMainLineBranches() {
        return mainLineBranches;
    }

    public BranchNode getRoot() {
        return root;
    }

    /**
     * Whether the rendered game has a line (the main line or a variation) with this branch id.
     */
    public boolean hasLine(int branchId) {
        return branches.get(branchId) != null;
    }

    /**
     * One rendering pass over a tree.
     */
    private static final class Walk {
        final HtmlWriter html = new HtmlWriter();
        final LinkedHashMap<Integer, Pair> moveMap = new LinkedHashMap<>();
        final SparseArray<GameMove> tokenNodes = new SparseArray<>();
        final SparseArray<Pair> branches = new SparseArray<>();
        final Context context;
        final TimeControl timeControl;
        final String commentClass;

        Walk(Context context, TimeControl timeControl, int colorIndex) {
            this.context = context;
            this.timeControl = timeControl;
            // The remainder keeps the class in com0 to com9 for any int, e.g. -13 gives -3, then
            // com3.
            this.commentClass = "com" + Math.abs(colorIndex % 10);
        }

        /**
         * Writes the branch's tokens in order; fen is the position where the branch starts. A
         * variation gets its line's quality when an engine or human tag opens it.
         */
        void writeBranch(BranchNode branch, String fen, int depth, MoveQuality lineQuality) {
            // A branch is registered before its nodes, so each variation's entry comes after its
            // parent's. A repeated id replaces the earlier entry.
            branches.put(branch.id, new Pair(branch, fen));
            List<MoveNode> nodes = branch.getNodes();
            String fenBefore = fen;
            String fenAfter = fen;
            GameMove lastMove = null;
            String[] lastClock = new String[2];
            for (int i = 0; i < nodes.size(); i++) {
                MoveNode node = nodes.get(i);
                if (node instanceof GameMove) {
                    GameMove move = (GameMove) node;
                    // Each move is played on the position the previous move left, so fenBefore is
                    // this move's starting position.
                    fenBefore = fenAfter;
                    Position position = new Position(fenBefore);
                    position.makeMove(move.getMove());
                    fenAfter = position.toFen();
                    lastMove = move;
                    tokenNodes.put(move.id, move);
                    // Only main-line moves go in moveMap, in playing order, since LinkedHashMap
                    // keeps insertion order.
                    if (depth == 0) {
                        moveMap.put(move.id, new Pair(move, fenBefore));
                    }
                    // A human line marks every move in it. Otherwise a move's quality comes from
                    // the tag of a variation that follows it.
                    MoveQuality quality = lineQuality != null ? lineQuality : markedQuality(nodes, i + 1);
                    html.openAnchor(String.valueOf(move.id));
                    html.appendMove(true, move.getSan(), quality, depth == 0 ? "mv main" : "mv var");
                    html.closeAnchor();
                } else if (node instanceof MoveNumberNode) {
                    String number = String.valueOf(((MoveNumberNode) node).getNumber());
                    // A number followed by text is written as one span; ++i skips that text so it
                    // is not written twice.
                    if (i + 1 < nodes.size() && nodes.get(i + 1) instanceof TextNode) {
                        number += ((TextNode) nodes.get(++i)).getText();
                    }
                    html.appendSpan(number, "num");
                } else if (node instanceof TextNode) {
                    html.appendSpan(((TextNode) node).getText(), "num");
                } else if (node instanceof AssessmentNag) {
                    String symbol = PgnNags.nagToSymbol((AssessmentNag) node);
                    // A NAG with no symbol is shown by its number, e.g. "$146".
                    html.appendSpan(StringUtils.isNotEmpty(symbol) ? symbol : "$" + ((AssessmentNag) node).getValue(), "nag");
                } else if (node instanceof CommentNode) {
                    // Only a comment that comes first in a variation can be that variation's tag.
                    writeComment(((CommentNode) node).getText(), i == 0 && depth > 0, lastMove, fenBefore, lastClock);
                } else if (node instanceof SymbolNode) {
                    html.appendSpan(((SymbolNode) node).getSymbol(), commentClass);
                } else if (node instanceof MarkerNode) {
                    html.appendSpan(((MarkerNode) node).getValue().getNotation(), "res");
                } else if (node instanceof EmptyNode) {
                    html.appendUnknown(((EmptyNode) node).getValue());
                } else if (node instanceof BranchNode) {
                    BranchNode variation = (BranchNode) node;
                    // A variation is the alternative to the move before it, so it starts where that
                    // move was played.
                    String variationFen = lastMove != null ? fenBefore : fen;
                    // Variations of the main line are blocks; nested ones stay inline.
                    boolean block = depth == 0;
                    html.beginElement(block ? "div" : "span", "var");
                    html.appendSpan("(", "par");
                    // Only a human tag passes down as the line's quality. Blunder and inaccuracy
                    // tags instead mark the move before, through markedQuality.
                    writeBranch(variation, variationFen, depth + 1, openingTag(variation) == MoveQuality.HUMAN ? MoveQuality.HUMAN : null);
                    html.appendSpan(")", "par");
                    html.closeTag(block ? "div" : "span");
                }
            }
        }

        /**
         * The quality of a move an engine line marks: the tag that opens one of the variations
         * following the move, before the next move.
         */
        private static MoveQuality markedQuality(List<MoveNode> nodes, int from) {
            // The search stops at the next move or move number. The first blunder or inaccuracy
            // tag wins; human tags are passed over.
            for (int i = from; i < nodes.size(); i++) {
                MoveNode node = nodes.get(i);
                if (node instanceof GameMove || node instanceof MoveNumberNode) {
                    break;
                }
                if (node instanceof BranchNode) {
                    MoveQuality quality = openingTag((BranchNode) node);
                    if (quality == MoveQuality.BLUNDER || quality == MoveQuality.INACCURACY) {
                        return quality;
                    }
                }
            }
            return null;
        }

        private static MoveQuality openingTag(BranchNode variation) {
            // An empty variation, or one not opened by a comment, has no tag.
            if (variation.getNodes().isEmpty() || !(variation.getNodes().get(0) instanceof CommentNode)) {
                return null;
            }
            String text = ((CommentNode) variation.getNodes().get(0)).getText();
            if (StringUtils.startsWith(text, BLUNDER_TAG)) {
                return MoveQuality.BLUNDER;
            }
            if (StringUtils.startsWith(text, INACCURACY_TAG)) {
                return MoveQuality.INACCURACY;
            }
            if (StringUtils.startsWith(text, HUMAN_TAG)) {
                return MoveQuality.HUMAN;
            }
            return null;
        }

        /**
         * An engine tag opening a variation is shown as a medal with its evaluation; a human tag is
         * not shown. Clock commands become the time spent on the move.
         */
        private void writeComment(String text, boolean opensVariation, GameMove lastMove, String fenBefore, String[] lastClock) {
            // The tag comment of a human line writes nothing.
            if (opensVariation && StringUtils.startsWith(text, HUMAN_TAG)) {
                return;
            }
            if (opensVariation && StringUtils.startsWith(text, BLUNDER_TAG)) {
                // The medal shows the label, then the text after the tag with each SEPARATOR
                // turned into a space.
                html.appendMedal(medal(R.string.movelist_blunder, text.substring(BLUNDER_TAG.length())), true, MoveQuality.BLUNDER);
                return;
            }
            if (opensVariation && StringUtils.startsWith(text, INACCURACY_TAG)) {
                html.appendMedal(medal(R.string.movelist_inaccuracy, text.substring(INACCURACY_TAG.length())), true, MoveQuality.INACCURACY);
                return;
            }
            List nodes = CommentParser.parseComment(text);
            TaggedElement clockNode = CommentParser.findClockNode(nodes);
            Pair shown;
            if (clockNode != null && lastMove != null) {
                // Side and move number come from the FEN before the move: "... b KQkq - 0 12"
                // gives side 1 and move 12. Missing fields give white and move 1.
                String[] fields = fenBefore.split(" ");
                int side = fields.length > 1 && "b".equals(fields[1]) ? 1 : 0;
                int moveNumber = fields.length > 5 ? Integer.parseInt(fields[5]) : 1;
                shown = CommentParser.buildClockText(nodes, clockNode, timeControl, moveNumber, lastClock[side]);
                // Each side's last clock is kept for the time spent on its next move. The array is
                // new for each branch, so a variation never uses its parent's clocks.
                lastClock[side] = (String) ((TaggedNode) clockNode).getArgs().get(0);
            } else {
                shown = CommentParser.buildEmtText(nodes);
            }
            // With a clock the parsed text is always shown; otherwise it is shown only when the
            // parser reports true, and the raw text is used when it does not.
            String comment = clockNode != null || (Boolean) shown.getSecond() ? (String) shown.getFirst() : text;
            // Comments that are empty or only whitespace write no span.
            if (StringUtils.hasText(comment)) {
                html.appendSpan(comment.trim(), commentClass);
            }
        }

        private String medal(int label, String evaluation) {
            return context.getString(label) + " " + evaluation.replace(AnnotatedGameUtils.SEPARATOR, " ");
        }
    }
}

/*
 * Turns PGN movetext into a tree of MoveNode objects and resolves its moves against chess
 * positions. parseGame trims the lines and joins them with " @EOLN@ " separators so semicolon
 * comments can find their end. parseMoves then scans that text one character at a time, adds nodes
 * to the current BranchNode and recurses into each parenthesised variation, while one IdCounter
 * numbers the nodes in creation order. Depending on the ParseLevel, moves are then resolved at the
 * root only or at every depth; the latter tracks positions with a stack of saved FEN and move
 * pairs.
 */
package app.pgn;

import parsing.IdCounter;
import parsing.ParseLevel;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.util.AppUtils;
import chess.GameResult;
import common.Pair;
import text.StringUtils;
import chess.Position;
import game.Game;
import game.GameTree;
import pgn.PgnGame;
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

/**
 * Reads moves from a list of lines and builds a tree of nodes.
 */
public abstract class PgnParser {

    /**
     * These are the lengths of the bare marker (6) and of the separator with its surrounding
     * spaces (8), used to step past line ends.
     */
    private static final int SHORT_EOLN_LENGTH = "@EOLN@".length();
    private static final int EOLN_SEPARATOR_LENGTH = " @EOLN@ ".length();

    /**
     * Castling written with zeros is normalised to the letter O. The long form is tested first
     * because "0-0" is a prefix of "0-0-0".
     */
    private static String parseCastling(String text, int idx, int len) {
        final int castlingLength = 5;
        String castle = text.substring(idx, Math.min(idx + castlingLength, len));
        if (castle.startsWith("0-0-0")) {
            return "O-O-O";
        } else if (castle.startsWith("0-0")) {
            return "O-O";
        } else {
            return null;
        }
    }

    private static int findVariationEnd(int idx, String text, int len) {
        /*
         Given text at position idx of a (, returns the position of the corresponding ). If not found, returns len.
         */

        // Important: *idx should always point to the next character to be read*
        idx++;
        // The count starts at 1 for the opening parenthesis. Each nested one raises it and each
        // closing one lowers it, so for "(a (b) c)" the position of the last ) is returned.
        int leftParCount = 1;
        for (; idx < len; ) {
            char c = text.charAt(idx);
            if (c == ';') {
                idx++;
                // Parentheses inside a semicolon comment are ignored by jumping past the separator
                // that ends it.
                idx = text.indexOf(" @EOLN@ ", idx) + EOLN_SEPARATOR_LENGTH;
                continue;
            } else if (c == '{') {
                idx++;
                // Brace comments are skipped whole for the same reason; an unclosed brace runs
                // to the end of the text, and so does the variation.
                int closing = text.indexOf("}", idx);
                idx = closing < 0 ? len : closing + 1;
                continue;
            } else if (c == '(') {
                leftParCount++;
            } else if (c == ')') {
                if (--leftParCount == 0) {
                    return idx;
                }
            }
            idx++;
        }
        // With no matching ), the variation takes the rest of the text.
        return len;
    }

    private static String matchEoln(String text, int idx, int len) {
        String token = text.substring(idx, Math.min(idx + SHORT_EOLN_LENGTH, len));
        if (token.startsWith("@EOLN@")) {
            return "@EOLN@";
        } else {
            return null;
        }
    }

    /**
     * Counts only GameMove nodes on the root branch, starting from 1, so n = 2 yields the first
     * move and n = 3 the second; any n below 2 or past the last move yields null.
     */
    public static GameMove findNthMove(PgnGame gameTree, int n) {
        if (gameTree == null || gameTree.getTree() == null || gameTree.getTree().getRoot() == null
                || gameTree.getTree().getRoot().getNodes() == null) {
            return null;
        }

        int turns = 1;
        for (MoveNode item : gameTree.getTree().getRoot().getNodes()) {
            if (item instanceof GameMove) {
                turns++;
                if (turns == n) {
                    return (GameMove) item;
                }
            }
        }
        return null;
    }

    private static GameResult matchSymbol(String text, int idx, int len) {
        final int longestSymbolLength = 7;
        // A notation longer than 7 characters could never match this window. Constants are tried
        // in declaration order, and the first one whose notation prefixes the text wins.
        String symbol = text.substring(idx, Math.min(idx + longestSymbolLength, len));
        for (GameResult s : GameResult.values()) {
            if (symbol.startsWith(s.getNotation())) {
                return s;
            }
        }
        return null;
    }

    /**
     * Walks the tree depth first in node order and throws as soon as the move is stored, which
     * unwinds every level of the recursion at once.
     */
    private static void collectMoveById(BranchNode node, int id, AtomicReference<GameMove> result) {
        if (node.getNodes() != null) {
            for (MoveNode item : node.getNodes()) {
                if (item instanceof GameMove && item.id == id) {
                    result.set((GameMove) item);
                    throw new RuntimeException();
                }
                if (item instanceof BranchNode) {
                    collectMoveById((BranchNode) item, id, result);
                }
            }
        }
    }

    public static GameMove findMoveById(PgnGame gameTree, int id) {
        AtomicReference<GameMove> reference = new AtomicReference<>();
        // Any exception ends the search; the reference then holds the found move, or null when no
        // move has that id.
        try {
            collectMoveById(gameTree.getTree().getRoot(), id, reference);
        } catch (Exception e) {
        }
        return reference.get();
    }

    private static boolean isMoveChar(char c) {
        // Letters, digits and + - # = make up a SAN token, so exd8=Q+ is read whole, while Nf3!
        // stops before the !.
        return Character.isDigit(c) || Character.isLetter(c) || c == '+' || c == '-' || c == '#' || c == '=';
    }

    public static GameTree parseGame(Game headerTags, List<String> lines, ParseLevel parseLevel) {
        if (parseLevel == null) {
            throw new IllegalArgumentException("Strategy cannot be null");
        }
        List<String> target = new ArrayList<>(lines.size());
        for (String s : lines) {
            target.add(s.trim());
        }

        BranchNode branch = new BranchNode();
        IdCounter counter = new IdCounter();
        branch.id = counter.next();
        // The trailing separator gives a semicolon comment on the last line an end to find; the
        // root branch takes the first id.
        parseMoves(StringUtils.join(target.iterator(), " @EOLN@ ") + " @EOLN@ ", branch, counter);

        // Any other ParseLevel skips resolving, so setMove is called on no GameMove.
        if (parseLevel == ParseLevel.ALL_LEVELS) {
            annotateAllLevels(AppUtils.getFenOrDefault(headerTags), branch);
        } else if (parseLevel == ParseLevel.ROOT_LEVEL) {
            annotateRootLevel(AppUtils.getFenOrDefault(headerTags), branch);
        }

        GameTree tree = new GameTree(branch);
        tree.setNextId(counter.current());

        return tree;
    }

    private static void parseMoves(String text, BranchNode currentBranch, IdCounter counter) {
        int len = text.length();
        int idx = 0;

        while (idx < len) {
            char c = text.charAt(idx);

            int prevIndex = idx;

            if (c == ';') {
                // Line comment up to the next @EOLN@
                idx++;
                int eoln = text.indexOf(" @EOLN@ ", idx);
                // The comment runs from just after ; up to the separator and is stored as a
                // SymbolNode; idx then lands after the separator.
                String comment = StringUtils.normalize(text.substring(idx, eoln));
                SymbolNode symbol = new SymbolNode(comment);
                currentBranch.add(symbol, counter);
                idx = eoln + EOLN_SEPARATOR_LENGTH;
            } else if (c == '{') {

                idx++;
                int eoc = text.indexOf("}", idx);
                // An unclosed comment, as in a truncated file, runs to the end of the text.
                if (eoc < 0) {
                    eoc = len;
                }
                // Separators inside a braced comment become single spaces, so a comment that spans
                // lines is stored as one line.
                String comment = StringUtils
                        .normalize(text.substring(idx, eoc).replace(" @EOLN@ ", " "));

                CommentNode bc = new CommentNode(comment);
                currentBranch.add(bc, counter);

                // This skips the }. For an unclosed comment, idx passes len and the loop ends.
                idx = eoc + 1;
            } else if (c == '(') {
                int eov = findVariationEnd(idx, text, len);
                // The branch records its parent's id and is added before its contents, so it gets
                // its id before any of its nodes. Only the text between the parentheses is parsed
                // into it; for example "d4 d5" is taken from "(d4 d5)".
                BranchNode b = new BranchNode(currentBranch.id);
                currentBranch.add(b, counter);
                idx++;
                parseMoves(text.substring(idx, eov), b, counter);
                idx = eov + 1;
            } else if (c == '0' && parseCastling(text, idx, len) != null) {
                //This needs to be done before checking for NAG and results
                String move = parseCastling(text, idx, len);
                GameMove gt = new GameMove(move);
                gt.setBranchId(currentBranch.id);
                currentBranch.add(gt, counter);
                idx += move.length();
            } else if ((c == '0' || c == '1' || c == '*') && matchSymbol(text, idx, len) != null) {
                // A 0 or 1 that does not start a result, as in "12.", fails this test and falls
                // through to the move-number branch.
                GameResult s = matchSymbol(text, idx, len);
                MarkerNode symbolToken = new MarkerNode(s);
                currentBranch.add(symbolToken, counter);
                idx += s.getNotation().length();
            } else if (Character.isDigit(c)) {
                /*
                Pattern    Interpretation
                7.         seventh move, by White
                8...       eighth move, by Black
                 */
                idx++;
                // All consecutive digits form the number, and the dots after it are left for the
                // next branch, so "8..." yields MoveNumberNode 8 and then TextNode "...".
                StringBuilder sb = new StringBuilder();
                sb.append(c);
                boolean abort = false;
                while (!abort && idx < len) {
                    char digit = text.charAt(idx);
                    if (Character.isDigit(digit)) {
                        sb.append(digit);
                        idx++;
                    } else {
                        abort = true;
                    }
                }
                String moveNumberString = sb.toString();
                BigInteger moveNumber = new BigInteger(moveNumberString, 10);
                MoveNumberNode node = new MoveNumberNode(moveNumber);
                currentBranch.add(node, counter);
            } else if (c == '.') {

                idx++;
                StringBuilder sb = new StringBuilder();
                sb.append(c);
                boolean abort = false;
                while (!abort && idx < len) {
                    char dot = text.charAt(idx);
                    if (dot == '.') {
                        sb.append(dot);
                        idx++;
                    } else {
                        abort = true;
                    }
                }
                String moveNumberString = sb.toString();

                currentBranch.add(new TextNode(moveNumberString), counter);
            } else if (c == '$') {

                idx++;
                StringBuilder sb = new StringBuilder();
                sb.append(c);
                char digit;
                // Unlike isNagToken, this loop takes any number of digits, so "$1000" or a bare
                // "$" becomes an EmptyNode holding the raw text rather than an AssessmentNag.
                while (idx < len && Character.isDigit(digit = text.charAt(idx))) {
                    sb.append(digit);
                    idx++;
                }
                String nagToken = sb.toString();
                MoveNode nag;
                if (PgnNags.isNagToken(nagToken)) {
                    int glyph = PgnNags.parseNagNumber(nagToken);
                    nag = new AssessmentNag(glyph);
                } else {
                    nag = new EmptyNode(nagToken);
                }
                currentBranch.add(nag, counter);
            } else if (Character.isLetter(c)) {

                idx++;

                StringBuilder sb = new StringBuilder();
                sb.append(c);
                char next;
                // A token that starts with a letter is read as a move, including O-O castling, and
                // it stops at the first character that isMoveChar rejects.
                while (idx < len && isMoveChar(next = text.charAt(idx))) {
                    sb.append(next);
                    idx++;
                }
                String move = sb.toString();
                GameMove gt = new GameMove(move);
                gt.setBranchId(currentBranch.id);

                currentBranch.add(gt, counter);
            } else if (c == '@' && matchEoln(text, idx, len) != null) {
                // The separator's leading space was already skipped as an unhandled character, so
                // adding 7 passes "@EOLN@" and its trailing space.
                idx += EOLN_SEPARATOR_LENGTH - 1;
            }

            // Any character that no branch consumed, such as a space, !, ? or a stray ), is
            // skipped one at a time, which also keeps the loop moving forward.
            if (prevIndex == idx) {
                ++idx;
            }
        }
    }

    /**
     * Renumbers the whole tree in the same depth-first order in which parseMoves creates nodes.
     * The root gets the first id and parent -1, each branch gets the next id and its parent's id,
     * and each move gets its branch's id. The tree receives the counter's final value.
     */
    public static void assignNodeIds(GameTree gameTree) {
        BranchNode root = gameTree.getRoot();
        IdCounter counter = new IdCounter();
        root.id = counter.next();
        root.setParentId(-1);
        assignNodeIdsRecursive(root, counter);
        gameTree.setNextId(counter.current());
    }

    private static void assignNodeIdsRecursive(BranchNode branchNode, IdCounter counter) {
        for (MoveNode item : branchNode.getNodes()) {
            if (item instanceof BranchNode) {
                item.id = counter.next();
                ((BranchNode) item).setParentId(branchNode.id);
                assignNodeIdsRecursive((BranchNode) item, counter);
            } else {
                item.id = counter.next();
                if (item instanceof GameMove) {
                    ((GameMove) item).setBranchId(branchNode.id);
                }
            }
        }
    }

    /**
     * Gives each GameMove the number of variations that follow it. Every BranchNode after a move,
     * up to the next move, counts toward it; comments and other nodes in between are ignored. Each
     * of those branches is then grouped recursively. For "e4 (d4) {c} (c4) e5", e4 gets 2. A
     * branch must come after some move in its list, because moveIndex starts at -1.
     */
    private static void groupVariations(BranchNode bnode) {
        int n = bnode.getNodes().size();
        List<MoveNode> nodeList = bnode.getNodes();
        int moveIndex = -1;

        int i = 0;
        while (i < n) {
            MoveNode item = nodeList.get(i);
            if (item instanceof GameMove) {
                moveIndex = i;
                i++;
            } else if (item instanceof BranchNode) {
                List<BranchNode> variations = new ArrayList<>();
                variations.add((BranchNode) nodeList.get(i));
                GameMove gameMove = (GameMove) nodeList.get(moveIndex);
                int variationCount = 1;
                i++;
                while (i < n) {
                    MoveNode node = nodeList.get(i);
                    if (node instanceof BranchNode) {
                        variations.add((BranchNode) node);
                        variationCount++;
                    } else if (node instanceof GameMove) {
                        break;
                    }
                    i++;
                }
                gameMove.setVariationCount(variationCount);
                for (BranchNode variation : variations) {
                    groupVariations(variation);
                }
            } else {
                i++;
            }
        }
    }

    public static void annotateAllLevels(String fen, BranchNode tree) {
        // Grouping must run first, because annotateRecursive pushes one stack entry for each
        // counted variation.
        groupVariations(tree);
        Deque<Pair<String, Integer>> stack = new ArrayDeque<>();
        annotateRecursive(fen, tree, stack);
    }

    /**
     * Only root-level moves are resolved; branches are passed over, so moves inside variations are
     * left unresolved.
     */
    private static void annotateRootLevel(String fen, BranchNode subtree) {
        Position pos = new Position(fen);
        for (MoveNode item : subtree.getNodes()) {
            if (item instanceof GameMove) {
                int move = annotateNode(pos, (GameMove) item);
                pos.makeMove(move);
            }
        }
    }

    private static int annotateNode(Position pos, GameMove node) {
        String moveSan = node.getSan();
        // SanParser reads the SAN against the position before the move; the value is stored on the
        // node and returned for the caller to play.
        int moveValue = SanParser.toMove(pos, moveSan);
        node.setMove(moveValue);
        return moveValue;
    }

    private static void annotateRecursive(String lastFen, BranchNode bnode, Deque<Pair<String, Integer>> stack) {
        String fen = lastFen;
        Position pos = new Position(fen);
        for (MoveNode item : bnode.getNodes()) {
            if (item instanceof GameMove) {
                GameMove node = (GameMove) item;
                int move = annotateNode(pos, node);
                // fen is taken before makeMove, so it is the position the move was played from.
                fen = pos.toFen();
                // One entry is pushed per variation of this move, so each BranchNode that follows
                // can pop its own. For e4 with 2 variations, two copies of the pre-e4 FEN and e4
                // are pushed.
                for (int i = node.getVariationCount() - 1; i >= 0; i--) {
                    stack.push(new Pair<>(fen, move));
                }
                pos.makeMove(move);
            } else if (item instanceof BranchNode) {

                BranchNode variation = (BranchNode) item;
                Pair<String, Integer> topTuple = stack.peek();
                // The variation branches from the position before the main move, so peek yields
                // the main move, which unmakeMove takes back.
                pos.unmakeMove(topTuple.getSecond());
                annotateRecursive(pos.toFen(), variation, stack);
                // Recursion pushes and pops in balance, so this pops the entry peeked above. The
                // position is rebuilt from the saved FEN and the main move is replayed, so the
                // main line continues after it.
                topTuple = stack.pop();
                pos = new Position(topTuple.getFirst());
                pos.makeMove(topTuple.getSecond());
            }
        }
    }


}

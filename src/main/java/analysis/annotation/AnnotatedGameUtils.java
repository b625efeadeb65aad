/*
 * Builds and edits engine-annotated chess game trees and converts them to and from PGN text.
 * Analysis results become variations that open with a marker comment ("ayc_blunder" or
 * "ayc_inaccuracy" plus an evaluation summary) and are inserted into the mainline after the
 * analysed move. Human variations get an "ayc_human_variation" marker and are returned to the
 * caller without being inserted. Each builder draws ids from the tree's nextId through an
 * IdCounter and writes the advanced value back, so nextId must be read before a build and set
 * after it. The copy methods rebuild the tree node by node, keeping ids, and can drop the marked
 * analysis variations by checking each branch's first node for those prefixes.
 */
package analysis.annotation;

import com.brarato.musca.chess.backgroundanalysis.model.report.BackgroundAnalysisReportedMove;
import com.brarato.musca.chess.backgroundanalysis.model.report.ChosenMoveInfo;
import com.brarato.musca.chess.backgroundanalysis.model.report.MoveBackgroundAnalysisQuality;
import com.brarato.musca.chess.backgroundanalysis.model.report.TopMoveInfo;

import common.Pair;
import text.StringUtils;

import selection.MoveSelection;

import game.Game;
import game.GameTree;
import pgn.PgnGame;

import parsing.IdCounter;
import parsing.ParseLevel;

import app.pgn.PgnHeaders;
import app.pgn.PgnParser;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import movetree.BranchNode;
import movetree.CommentNode;
import movetree.EmptyNode;
import movetree.AssessmentNag;
import movetree.GameMove;
import movetree.MarkerNode;
import movetree.MoveNode;
import movetree.MoveNumberNode;
import movetree.SymbolNode;
import movetree.TextNode;

import chess.MoveCodec;

import writer.GameSerializer;

import app.storage.PgnFormatter;

import app.util.AppUtils;

import serial.GameCopier;

import notation.MoveNotation;

/**
 * Holds static helpers only; besides the separator constant there is no state.
 */
public abstract class AnnotatedGameUtils {

    /**
     * Single character built from code point 8192; buildEvalComment puts it between the eval, best
     * and depth fields.
     */
    public static final String SEPARATOR = Character.toString((char) 8192);

    /**
     * Produces "(engine:" SEP "eval=" X SEP "best=" Y SEP "d=" depth ")", where X is the chosen
     * move's evaluation and Y the top move's, both passed through AppUtils.formatTwoDecimals.
     * buildTopVariation appends this whole string to the quality prefix, giving comments such as
     * "ayc_blunder(engine:...)".
     */
    private static String buildEvalComment(String engine, ChosenMoveInfo chosenMoveInfo, TopMoveInfo topMoveInfo) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append(engine);
        sb.append(":");
        sb.append(SEPARATOR);
        sb.append("eval=");
        sb.append(AppUtils.formatTwoDecimals(chosenMoveInfo.getMoveEvaluation()));
        sb.append(SEPARATOR);
        sb.append("best=");
        sb.append(AppUtils.formatTwoDecimals(topMoveInfo.getTopEvaluation()));
        sb.append(SEPARATOR);
        sb.append("d=");
        sb.append(topMoveInfo.getDepth());
        sb.append(")");
        return sb.toString();
    }

    private static String blunderComment(String engine) {
        return "ayc_blunder" + engine;
    }

    /**
     * Any quality other than BLUNDER, null included, yields the inaccuracy prefix. The engine
     * argument is appended unchanged, and buildTopVariation passes the full evaluation comment
     * there.
     */
    private static String qualityComment(
            MoveBackgroundAnalysisQuality quality,
            String engine) {

        if (quality == MoveBackgroundAnalysisQuality.BLUNDER) {
            return blunderComment(engine);
        } else {
            return inaccuracyComment(engine);
        }
    }

    private static String humanVariationComment(String engine) {
        return "ayc_human_variation" + engine;
    }

    private static String inaccuracyComment(String engine) {
        return "ayc_inaccuracy" + engine;
    }

    /**
     * Recognizes analysis variations by their first node only: the branch must start with a
     * CommentNode whose text begins with "ayc_blunder" or "ayc_inaccuracy". Human variations
     * ("ayc_human_variation") and branches whose marker is not first are not matched, so the copy
     * methods keep them.
     */
    private static boolean hasQualityComment(BranchNode variation) {
        if (variation.getNodes().isEmpty()) {
            return false;
        }
        MoveNode firstNode = variation.getNodes().get(0);
        if (!(firstNode instanceof CommentNode)) {
            return false;
        }
        String text = ((CommentNode) firstNode).getText();
        return StringUtils.startsWith(text, "ayc_blunder") || StringUtils.startsWith(text, "ayc_inaccuracy");
    }

    /**
     * Inserts the engine's top line into the root branch as a new variation. It goes after the
     * mainline move whose id equals the chosen move's token id, and after any NAGs, comments and
     * variations already following that move. Does nothing when the game has no tree or an empty
     * mainline, or when the analysis has no top variation.
     */
    public static void addTopVariation(
            String engine,
            PgnGame game,
            BackgroundAnalysisReportedMove analysisMove) {

        if (game == null
                || game.getTree() == null
                || game.getTree().getRoot() == null
                || game.getTree().getRoot().getNodes() == null
                || game.getTree().getRoot().getNodes().size() == 0) {
            return;
        }

        ArrayList<MoveNode> moveNodes = game.getTree().getRoot().getNodes();
        // Ids for the new variation's nodes start from the tree's nextId.
        int startId = game.getTree().getNextId();

        int rootId = game.getTree().getRoot().id;

        BranchNode variation =
                buildTopVariation(
                        rootId,
                        engine,
                        startId,
                        analysisMove,
                        game);

        if (variation == null) {
            return;
        }
        // The branch took one id and each of its nodes one more.
        game.getTree().setNextId(startId + 1 + variation.getNodes().size());

        // Only the root branch is searched, so a chosen move inside a side variation is not found.
        int chosenTokenId = analysisMove.getChosenMoveInfo().getTokenId();

        // Leaves offset at the matching index. If no node matches, the loop ends at the last
        // index, so offset + 1 equals the size and the variation is appended at the end.
        int offset = -1;
        for (MoveNode moveNode : moveNodes) {
            offset++;
            if (moveNode.id == chosenTokenId) {
                break;
            }
        }
        BranchNode root = game.getTree().getRoot();

        // Example: root nodes [number, move id 7, NAG, comment, branch, number, move] with chosen
        // token 7 give offset 1. The scan from index 2 skips the NAG, comment and branch and
        // returns 5, so the new variation lands after the existing one.
        int insertAt = indexOfFirstMove(root, offset + 1);
        moveNodes.add(insertAt, variation);
    }

    /**
     * Adds the move number, then a TextNode of "..." when black is to move or "." otherwise, each
     * taking an id from idCounter; both are separate nodes from the move itself.
     */
    private static void appendMoveNumber(
            boolean blackToMove,
            int moveFullNum,
            BranchNode variation,
            IdCounter idCounter) {

        MoveNumberNode moveNumberNode = new MoveNumberNode(moveFullNum);
        variation.add(moveNumberNode, idCounter);

        if (blackToMove) {
            variation.add(new TextNode("..."), idCounter);
        } else {
            variation.add(new TextNode("."), idCounter);
        }
    }

    /**
     * Copy that includes comments/NAGs but strips analysis variations
     * (comment starting with ayc_blunder / ayc_inaccuracy).
     */
    public static PgnGame copyStripped(PgnGame source) {
        if (source == null) {
            return null;
        }

        PgnGame dest = new PgnGame();

        // The source's Game object is passed as is, whereas copyFiltered passes one that went
        // through GameCopier.
        dest.setGame(source.getGame());

        dest.setIndex(source.getIndex());

        GameTree destTree = copyTree(source.getTree());

        dest.setTree(destTree);

        if (destTree != null) {
            // Body lines are regenerated from the copied tree rather than taken from the source,
            // so they match the variations kept.
            dest.setBodyLines(
                    toList(
                            StringUtils.split(GameSerializer.write(destTree.getRoot()).toString(), "\n")));
        }

        return dest;
    }

    /**
     * With allVariations true every branch is kept; with false, analysis variations are dropped as
     * in copyStripped.
     */
    public static PgnGame copyFiltered(PgnGame source, boolean allVariations) {
        if (source == null) {
            return null;
        }

        PgnGame dest = new PgnGame();

        // Round-trips the Game through GameCopier.serialize and deserialize instead of reusing the
        // source's object.
        Game g = (Game) GameCopier.deserialize(GameCopier.serialize(source.getGame()));

        dest.setGame(g);

        dest.setIndex(source.getIndex());

        GameTree destTree = copyTreeFiltered(source.getTree(), allVariations);

        dest.setTree(destTree);

        if (destTree != null) {
            dest.setBodyLines(
                    toList(
                            StringUtils.split(GameSerializer.write(destTree.getRoot()).toString(), "\n")));
        }

        return dest;
    }

    /**
     * Returns null when the source has no root. If the root itself begins with a quality comment,
     * copyNode returns null and the tree gets a null root. nextId is copied unchanged, so ids of
     * dropped variations are not handed out again.
     */
    private static GameTree copyTree(GameTree src) {
        if (src == null || src.getRoot() == null) {
            return null;
        }

        GameTree dest = new GameTree();

        BranchNode root = (BranchNode) copyNode(src.getRoot());

        dest.setRoot(root);

        dest.setNextId(src.getNextId());

        return dest;
    }

     private static GameTree copyTreeFiltered(GameTree src, boolean allVariations) {
        if (src == null || src.getRoot() == null) {
            return null;
        }

        GameTree dest = new GameTree();

        BranchNode root = (BranchNode) copyNodeFiltered(src.getRoot(), allVariations);

        dest.setRoot(root);

        dest.setNextId(src.getNextId());

        return dest;
    }

    /**
     * Recursively rebuilds a node. Branches are copied child by child, skipping any child that
     * comes back null, and each leaf type is recreated with its own fields set. A branch that
     * starts with a quality comment returns null, which drops it and every node under it. Each
     * copy keeps the source node's id.
     */
    private static MoveNode copyNode(MoveNode src) {

        if (src == null) {
            return null;
        }

        MoveNode dest;

        if (src instanceof BranchNode) {
            BranchNode node = (BranchNode) src;

            if (hasQualityComment(node)) {
                return null;
            }

            BranchNode branchCopy = new BranchNode(node.id);
            dest = branchCopy;

            if (node.getNodes() != null) {
                for (MoveNode child : node.getNodes()) {
                    MoveNode copiedChild = copyNode(child);
                    if (copiedChild != null) {
                        branchCopy.addNode(copiedChild);
                    }
                }
            }
        } else {
            if (src instanceof CommentNode) {
                CommentNode commentNode = new CommentNode();
                dest = commentNode;
                commentNode.setText(((CommentNode) src).getText());
            } else {
                if (src instanceof SymbolNode) {
                    SymbolNode symbolNode = new SymbolNode();
                    dest = symbolNode;
                    symbolNode.setSymbol(((SymbolNode) src).getSymbol());
                } else {
                    if (src instanceof TextNode) {
                        TextNode textNode = new TextNode();
                        dest = textNode;
                        textNode.setText(((TextNode) src).getText());
                    } else {
                        if (src instanceof MoveNumberNode) {
                            MoveNumberNode moveNumberNode = new MoveNumberNode();
                            dest = moveNumberNode;
                            moveNumberNode.setNumber(((MoveNumberNode) src).getNumber());
                        } else {
                            if (src instanceof AssessmentNag) {
                                AssessmentNag aNag = new AssessmentNag();
                                dest = aNag;
                                aNag.setValue(((AssessmentNag) src).getValue());
                            } else {
                                if (src instanceof GameMove) {
                                    GameMove gameMove = new GameMove();
                                    dest = gameMove;
                                    gameMove.setSan(((GameMove) src).getSan());
                                    gameMove.setMove(((GameMove) src).getMove());
                                    gameMove.setStatus(((GameMove) src).getStatus());
                                    gameMove.setBranchId(((GameMove) src).getBranchId());
                                } else {
                                    if (src instanceof MarkerNode) {
                                        MarkerNode markerNode = new MarkerNode();
                                        dest = markerNode;
                                        markerNode.setValue(((MarkerNode) src).getValue());
                                    } else {
                                        if (src instanceof EmptyNode) {
                                            EmptyNode emptyNode = new EmptyNode();
                                            dest = emptyNode;
                                            emptyNode.setValue(((EmptyNode) src).getValue());
                                        } else {
                                            // A node of any other type becomes a bare EmptyNode
                                            // with no value set, so its contents are not carried
                                            // over.
                                            EmptyNode emptyNode = new EmptyNode();
                                            dest = emptyNode;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        dest.id = src.id;

        return dest;
    }

    /**
     * Performs the same rebuild as copyNode, except that the quality-comment check applies only
     * when allVariations is false; with true, every node is copied.
     */
    private static MoveNode copyNodeFiltered(
            MoveNode src,
            boolean allVariations) {
        if (src == null) {
            return null;
        }

        MoveNode dest;

        if (src instanceof BranchNode) {
            BranchNode node = (BranchNode) src;

            if (!allVariations && hasQualityComment(node)) {
                return null;
            }

            BranchNode branchCopy = new BranchNode(node.id);

            dest = branchCopy;

            if (node.getNodes() != null) {
                for (MoveNode child : node.getNodes()) {
                    MoveNode copiedChild = copyNodeFiltered(child, allVariations);
                    if (copiedChild != null) {
                        branchCopy.addNode(copiedChild);
                    }
                }
            }
        } else {
            if (src instanceof CommentNode) {
                CommentNode commentNode = new CommentNode();
                dest = commentNode;
                commentNode.setText(((CommentNode) src).getText());
            } else {
                if (src instanceof SymbolNode) {
                    SymbolNode symbolNode = new SymbolNode();
                    dest = symbolNode;
                    symbolNode.setSymbol(((SymbolNode) src).getSymbol());
                } else {
                    if (src instanceof TextNode) {
                        TextNode textNode = new TextNode();
                        dest = textNode;
                        textNode.setText(((TextNode) src).getText());
                    } else {
                        if (src instanceof MoveNumberNode) {
                            MoveNumberNode moveNumberNode = new MoveNumberNode();
                            dest = moveNumberNode;
                            moveNumberNode.setNumber(((MoveNumberNode) src).getNumber());
                        } else {
                            if (src instanceof AssessmentNag) {
                                AssessmentNag aNag = new AssessmentNag();
                                dest = aNag;
                                aNag.setValue(((AssessmentNag) src).getValue());
                            } else {
                                if (src instanceof GameMove) {
                                    GameMove gameMove = new GameMove();
                                    dest = gameMove;
                                    gameMove.setSan(((GameMove) src).getSan());
                                    gameMove.setMove(((GameMove) src).getMove());
                                    gameMove.setStatus(((GameMove) src).getStatus());
                                    gameMove.setBranchId(((GameMove) src).getBranchId());
                                } else {
                                    if (src instanceof MarkerNode) {
                                        MarkerNode markerNode = new MarkerNode();
                                        dest = markerNode;
                                        markerNode.setValue(((MarkerNode) src).getValue());
                                    } else {
                                        if (src instanceof EmptyNode) {
                                            EmptyNode emptyNode = new EmptyNode();
                                            dest = emptyNode;
                                            emptyNode.setValue(((EmptyNode) src).getValue());
                                        } else {
                                            EmptyNode emptyNode = new EmptyNode();
                                            dest = emptyNode;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        dest.id = src.id;

        return dest;
    }

    /**
     * Wraps the split lines in a new raw ArrayList; a null array gives null.
     */
    private static List toList(String[] lines) {

        if (lines == null) {
            return null;
        }

        ArrayList result = new ArrayList(lines.length);

        Collections.addAll(result, lines);

        return result;
    }

    /**
     * Builds a one-move human variation parented to the root branch and returns the Pair of
     * (branch, move node) without inserting it; the caller must add the branch to the tree.
     * Returns null when the game has no tree, root or root node list.
     */
    public static Pair createHumanVariation(
            PgnGame game,
            String san,
            int moveNumber,
            int moveInt) {

        if (game == null
                || game.getTree() == null
                || game.getTree().getRoot() == null
                || game.getTree().getRoot().getNodes() == null) {
            return null;
        }

        int nextId = game.getTree().getNextId();
        int targetBranchId = game.getTree().getRoot().id;

        IdCounter idCounter = new IdCounter(nextId);

        Pair nodes =
                buildHumanVariation(idCounter, targetBranchId, san, moveNumber, moveInt);

        // Writes the counter back so the ids used here are not handed out again by later builders.
        game.getTree().setNextId(idCounter.current());

        return nodes;
    }

    /**
     * Same as createHumanVariation, but the branch is parented to the node of moveSource. There is no
     * null check, so a null game, tree or moveSource throws.
     */
    public static Pair createHumanVariationForMove(
            PgnGame game,
            MoveSelection moveSource,
            String san,
            int moveNumber,
            int moveInt) {

        int nextId = game.getTree().getNextId();

        IdCounter idCounter = new IdCounter(nextId);

        Pair nodes =
                buildHumanVariation(idCounter, moveSource.branch.id, san, moveNumber, moveInt);

        game.getTree().setNextId(idCounter.current());

        return nodes;
    }

    /**
     * Produces a branch that takes the next id and holds, in order, the "ayc_human_variation"
     * comment, the move number, the "." or "..." text and the move, each given the following id
     * from idCounter. The move's branchId is the new branch's id, not nodeId.
     */
    private static Pair buildHumanVariation(
            IdCounter idCounter,
            int nodeId,
            String san,
            int moveNumber,
            int moveInt) {

        BranchNode midNode = new BranchNode(nodeId);
        midNode.id = idCounter.next();

        CommentNode commentNode = new CommentNode(humanVariationComment(""));
        midNode.add(commentNode, idCounter);

        // The side of moveInt chooses between "..." and "." after the move number.
        boolean blackToMove = MoveCodec.getSide(moveInt) == 1;
        appendMoveNumber(blackToMove, moveNumber, midNode, idCounter);

        GameMove moveNode = createMoveNode(san, moveInt, midNode.id);
        midNode.add(moveNode, idCounter);

        return new Pair(midNode, moveNode);
    }

    /**
     * Creates a move with status 0 whose branchId is the id passed in; callers here pass the id of
     * the branch the move goes into.
     */
    public static GameMove createMoveNode(String san, int moveInt, int id) {
        GameMove gameMove = new GameMove();
        gameMove.setStatus(0);
        gameMove.setSan(san);
        gameMove.setMove(moveInt);
        gameMove.setBranchId(id);
        return gameMove;
    }

    /**
     * Builds the analysis branch: a quality comment, then the top line's moves with move numbers,
     * all with ids from an IdCounter starting at startId, of which the branch takes the first.
     * Returns null for a missing or empty top line. The starting move number comes from the chosen
     * move's index and, for a non-standard start, from the FEN's side to move and full-move field.
     */
    private static BranchNode buildTopVariation(
            int rootBranchId,
            String engine,
            int startId,
            BackgroundAnalysisReportedMove analysisMove,
            PgnGame game) {

        TopMoveInfo topMoveInfo = analysisMove.getTopMoveInfo();
        if (topMoveInfo.getTopVariation() == null || topMoveInfo.getTopVariation().size() == 0) {
            return null;
        }

        IdCounter idCounter = new IdCounter(startId);

        ChosenMoveInfo chosenMoveInfo = analysisMove.getChosenMoveInfo();

        boolean nonStandardStart = isNonStandardStart(game);
        int variationFullMoveNumber;
        if (!nonStandardStart) {
            // With the standard start, index 0 or 1 gives move 1 and index 5 gives move 3.
            variationFullMoveNumber = (chosenMoveInfo.getMoveIndex() / 2) + 1;

        } else {
            String fenTurn = game.getGame()
                    .getFen()
                    .split("\\s+")[1];
            if (StringUtils.equalsIgnoreCase(fenTurn, "w")) {
                // White to move in the FEN: with full-move 10 and move index 3, the number is 10 -
                // 1 + (3 / 2 + 1) = 11.
                variationFullMoveNumber = fullMoveNumber(game) - 1 + ((chosenMoveInfo.getMoveIndex() / 2) + 1);

            } else {
                // Black to move: the index is shifted by one before halving. With full-move 10,
                // index 0 gives 9 + (1 / 2 + 1) = 10 and index 1 gives 9 + (2 / 2 + 1) = 11.
                variationFullMoveNumber = fullMoveNumber(game) - 1 + (((chosenMoveInfo.getMoveIndex() + 1) / 2) + 1);
            }
        }

        BranchNode branchNode = new BranchNode(rootBranchId);
        branchNode.id = idCounter.next();

        String evalComment = buildEvalComment(engine, chosenMoveInfo, topMoveInfo);
        // The evaluation summary goes in the engine slot, so the text becomes "ayc_blunder(" or
        // "ayc_inaccuracy(" followed by the engine and scores, which hasQualityComment recognizes
        // by prefix.
        String commentTxt = qualityComment(chosenMoveInfo.getMoveQuality(), evalComment);

        CommentNode commentNode = new CommentNode(commentTxt);
        branchNode.add(commentNode, idCounter);

        // Each Pair holds the move as an Integer first and its SAN text second, as the casts below
        // read them, formatted from the position before the chosen move.
        List<Pair> moves =
                MoveNotation.formatMovePairs(
                        analysisMove.getBeforeFen(),
                        topMoveInfo.getTopVariation().toArray(new String[0]));

        // The side of the chosen move decides whether the first move gets a "..." move
        // number.
        boolean chosenMoveIsBlack = MoveCodec.getSide(chosenMoveInfo.getIntMove()) != 0;

        int i;
        int n;
        Pair move;
        // Example for a white chosen move at number 5 with e4 e5 Nf3: the nodes after the comment
        // are 5, ".", e4, e5, 6, ".", Nf3.
        if (!chosenMoveIsBlack) {
            for (Pair moveObj : moves) {
                // A move number is written only before moves whose side is 0, and the counter
                // advances only then.
                boolean blackMove = MoveCodec.getSide((Integer) moveObj.getFirst()) != 0;
                if (!blackMove) {
                    appendMoveNumber(false, variationFullMoveNumber, branchNode, idCounter);
                    variationFullMoveNumber++;
                }
                GameMove move1 = createMoveNode((String) moveObj.getSecond(), (Integer) moveObj.getFirst(), branchNode.id);

                branchNode.add(move1, idCounter);
            }
        } else {
            // For a black chosen move, the first move always gets a "..." number, and the loop
            // then numbers only side-0 moves. At number 5 with Nf6 Nc3 d5 this gives 5, "...",
            // Nf6, 6, ".", Nc3, d5.
            move = moves.get(0);
            appendMoveNumber(true, variationFullMoveNumber, branchNode, idCounter);
            variationFullMoveNumber++;
            GameMove move1 = createMoveNode((String) move.getSecond(), (Integer) move.getFirst(), branchNode.id);
            branchNode.add(move1, idCounter);

            i = 1;
            for (n = moves.size(); (i < n); ++i) {
                move = moves.get(i);

                boolean blackMove = MoveCodec.getSide((Integer) move.getFirst()) != 0;
                if (!blackMove) {
                    appendMoveNumber(false, variationFullMoveNumber, branchNode, idCounter);
                    variationFullMoveNumber++;
                }
                move1 = createMoveNode((String) move.getSecond(), (Integer) move.getFirst(), branchNode.id);
                branchNode.add(move1, idCounter);
            }
        }

        return branchNode;
    }

    /**
     * Removes the branch whose id is moveNodeId from anywhere below the root. Returns the last
     * GameMove visited before it in depth-first order, which may lie inside an earlier sibling
     * variation. If no branch matches, nothing is removed and the last move of the whole walk, or
     * null, is returned. Passing the root's id clears the root of every node except MarkerNodes
     * and returns null.
     */
    public static GameMove removeBranchAt(PgnGame game, int moveNodeId) {
        int rootBranchId = game.getTree().getRoot().id;
        if (moveNodeId == rootBranchId) {
            BranchNode branchNode = game.getTree().getRoot();
            Iterator iterator = branchNode.getNodes().iterator();
            while (iterator.hasNext()) {
                MoveNode childNode = (MoveNode) iterator.next();
                if (!(childNode instanceof MarkerNode)) {
                    iterator.remove();
                }
            }
            return null;
        } else {
            AtomicReference nodeHolder = new AtomicReference<>();
            try {
                // The catch ends the search once the branch is removed. Any other exception thrown
                // during the walk is absorbed the same way, and the current holder value is
                // returned.
                findAndRemoveNode(moveNodeId, game.getTree().getRoot(), nodeHolder);
            } catch (Exception exception) {
                // thrown to end the search once the branch has been removed
            }
            return (GameMove) nodeHolder.get();
        }
    }

    /**
     * Depth-first walk that records each GameMove it passes in nodeHolder and checks each branch's
     * id before recursing into it. The removal goes through the iterator before the throw, so it
     * persists after the exception unwinds.
     */
    private static void findAndRemoveNode(int targetNodeId,
                                          BranchNode branch,
                                          AtomicReference nodeHolder) {

        if (branch.getNodes() != null) {
            Iterator iterator = branch.getNodes().iterator();
            while (iterator.hasNext()) {
                MoveNode childNode = (MoveNode) iterator.next();
                if (childNode instanceof GameMove) {
                    nodeHolder.set(childNode);
                } else {
                    if (childNode instanceof BranchNode) {
                        if (childNode.id == targetNodeId) {
                            iterator.remove();
                            // stops the whole recursive search
                            throw new RuntimeException();
                        }
                        findAndRemoveNode(targetNodeId, (BranchNode) childNode, nodeHolder);
                    }
                }
            }
        }
    }

    /**
     * Writes each header through PgnHeaders.formatHeader in the map's iteration order, then the
     * move text from GameSerializer. A null game gives an empty string; a game whose Game or tree
     * is null throws.
     */
    public static String toPgnText(PgnGame game) {
        if (game == null) {
            return "";
        }
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        Game g = game.getGame();
        Iterator entryIterator = g.getHeaders().entrySet().iterator();

        while (entryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) entryIterator.next();
            printWriter.println(PgnHeaders.formatHeader((String) entry.getKey(), (String) entry.getValue()));
        }

        // The println of "\n" writes two line breaks, leaving a blank line between the headers and
        // the moves.
        printWriter.println("\n");

        GameTree tree = game.getTree();
        BranchNode rootBranchNode = tree.getRoot();
        StringBuilder moveBuilder = GameSerializer.write(rootBranchNode);
        printWriter.println(moveBuilder.toString());
        printWriter.flush();
        printWriter.close();
        return stringWriter.toString();
    }

    /**
     * Gives the same output as toPgnText, except that the serialized move text passes through
     * PgnFormatter.format before it is written.
     */
    public static String toPgnTextFormatted(PgnGame game) {
        if (game == null) {
            return "";
        }
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        Game g = game.getGame();
        Iterator entryIterator = g.getHeaders().entrySet().iterator();

        while (entryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) entryIterator.next();
            printWriter.println(PgnHeaders.formatHeader((String) entry.getKey(), (String) entry.getValue()));
        }

        printWriter.println("\n");

        GameTree tree = game.getTree();
        BranchNode rootBranchNode = tree.getRoot();
        StringBuilder moveBuilder = GameSerializer.write(rootBranchNode);

        String moves = moveBuilder.toString();
        String formattedMoves = PgnFormatter.format(moves);
        printWriter.println(formattedMoves);

        printWriter.flush();
        printWriter.close();
        return stringWriter.toString();
    }

    /**
     * Returns the first index at or after offset that holds something other than a NAG, comment or
     * branch, such as a move, move number or text node. If only those three kinds follow, it
     * returns the size. An offset at or past the end is returned unchanged.
     */
    public static int indexOfFirstMove(BranchNode variation, int offset) {

        ArrayList<MoveNode> moveNodes = variation.getNodes();

        int iLen = moveNodes.size();
        if (offset >= iLen) {
            return offset;
        }
        for (int i = offset; i < iLen; i++) {
            MoveNode moveNode = moveNodes.get(i);
            if (! (moveNode instanceof AssessmentNag)
                    && ! (moveNode instanceof CommentNode)
                    && ! (moveNode instanceof BranchNode)) {
                return i;
            }
        }
        return iLen;
    }

    /**
     * Reads the sixth whitespace-separated FEN field; a FEN with fewer fields or a non-numeric
     * value there throws.
     */
    private static int fullMoveNumber(PgnGame game) {

        String[] fenParts = game.getGame().getFen().split("\\s+");

        return Integer.parseInt(fenParts[5]);
    }

    /**
     * Any FEN that differs from the standard starting FEN as a whole string counts as
     * non-standard, including the starting position with other clocks or spacing. A FEN for which
     * hasText is false counts as standard.
     */
    private static boolean isNonStandardStart(PgnGame game) {

        String fenStdStart = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
        String fen = game.getGame().getFen();
        return StringUtils.hasText(fen) && !StringUtils.areEqual(fenStdStart, fen);
    }

    /**
     * Splits the text into header and body lines and parses it at every level. Blank lines are
     * dropped. Leading lines that pass isHeaderLine are headers until the first line that does
     * not; after that every line is body, whether it looks like a header or not. Any exception
     * yields null.
     */
    public static PgnGame parseGame(String lines) {

        BufferedReader br = null;

        try {
            List headerLines = new ArrayList();
            List bodyLines = new ArrayList();
            br = new BufferedReader(new StringReader(lines));
            String line = null;
            boolean firstLine = true;
            while ((line = br.readLine()) != null) {
                if (StringUtils.hasText(line)) {
                    if (firstLine) {
                        if (PgnHeaders.isHeaderLine(line)) {
                            headerLines.add(line);
                        } else {
                            firstLine = false;
                            bodyLines.add(line);
                        }
                    } else {
                        bodyLines.add(line);
                    }
                }
            }
            return createGame(headerLines, bodyLines, ParseLevel.ALL_LEVELS, -1L, -1L);
        } catch (Exception e) {
            return null;
        } finally {
            AppUtils.closeQuietly(br);
        }

    }

    public static PgnGame createGame(
            List headerLines,
            List bodyLines,
            ParseLevel level,
            long bodyLoOffset,
            long bodyHiOffset) {

        PgnGame pgnGame = new PgnGame();

        Game game = PgnHeaders.parseHeaders(headerLines);
        pgnGame.setGame(game);

        // Only these two levels skip move parsing: the first keeps the raw body lines, the second
        // only the offsets. The offsets are ignored at any other level.
        if ((level == ParseLevel.HEADERS_AND_BODYLINES) || (level == ParseLevel.HEADERS_AND_BODY_LINE_INDEXES)) {
            if (level == ParseLevel.HEADERS_AND_BODYLINES) {
                pgnGame.setBodyLines(bodyLines);
            } else {
                pgnGame.setFirstBodyLine(bodyLoOffset);
                pgnGame.setLastBodyLine(bodyHiOffset);
            }
        }
        else {
            // Every other level, including ALL_LEVELS from parseGame, builds the move tree from
            // the body lines.
            GameTree tree = PgnParser.parseGame(game, bodyLines, level);
            pgnGame.setTree(tree);
        }

        return pgnGame;
    }

    /**
     * Returns the GameMove with the given id, or null. The search also removes every CommentNode
     * and SymbolNode from each branch it visits, so calling it changes the tree; game and its tree
     * must not be null.
     */
    public static GameMove findMoveNode(
            PgnGame game,
            int moveNodeId) {

        AtomicReference nodeHolder = new AtomicReference<>();

        findMoveNodeIn(moveNodeId, game.getTree().getRoot(), nodeHolder);
        return (GameMove) nodeHolder.get();
    }

    private static void findMoveNodeIn(int targetNodeId,
                                       BranchNode branch,
                                       AtomicReference nodeHolder) {

        if (branch.getNodes() != null) {
            Iterator iterator = branch.getNodes().iterator();
            while (iterator.hasNext()) {
                MoveNode childNode = (MoveNode) iterator.next();
                if ((childNode instanceof CommentNode) ||
                        (childNode instanceof SymbolNode)) {
                    iterator.remove();
                } else {
                    // The walk does not stop on a match, so it visits and strips the whole tree,
                    // and with duplicate ids the last match wins.
                    if ((childNode instanceof GameMove) &&
                            (childNode.id == targetNodeId)) {
                        nodeHolder.set(childNode);
                    } else {
                        if (childNode instanceof BranchNode) {
                            findMoveNodeIn(targetNodeId, (BranchNode) childNode, nodeHolder);
                        }
                    }
                }
            }
        }
    }
}

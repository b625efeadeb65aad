package pgn;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.pgn.PgnParser;
import game.Game;
import game.GameTree;
import movetree.BranchNode;
import parsing.ParseLevel;

/**
 * One game of a PGN file: its headers, its number in the file, and its movetext, which is kept as
 * lines, as a line range of the file, or parsed into a tree.
 */
public class PgnGame {
    private Game game;
    private GameTree tree;
    private int index;
    private List<String> bodyLines;
    /**
     * -1 until set; with both bounds at -1, readBodyLines returns an empty list.
     */
    private long firstBodyLine = -1;
    private long lastBodyLine = -1;

    public Game getGame() {
        return game;
    }

    public void setGame(Game game) {
        this.game = game;
    }

    public GameTree getTree() {
        return tree;
    }

    public void setTree(GameTree tree) {
        this.tree = tree;
    }

    /**
     * The game's number in its file, counted from 1.
     */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Where a move made on the board in counter mode goes: the end of the main line.
     */
    public Cursor getCursor() {
        // Null while there is no tree.
        return tree == null ? null : new Cursor(tree.getRoot());
    }

    public static class Cursor {
        private final BranchNode branch;

        Cursor(BranchNode branch) {
            this.branch = branch;
        }

        public BranchNode getBranch() {
            return branch;
        }

        public boolean isMainLine() {
            // Only a branch with a negative parent id counts as the main line, as the root has by
            // default.
            return branch.getParentId() < 0;
        }

        /**
         * -1: after the branch's last node.
         */
        public int getInsertIndex() {
            return -1;
        }
    }

    public List<String> getBodyLines() {
        return bodyLines;
    }

    public void setBodyLines(List<String> bodyLines) {
        this.bodyLines = bodyLines;
    }

    /**
     * The movetext's first line in the file, counted from 0.
     */
    public long getFirstBodyLine() {
        return firstBodyLine;
    }

    public void setFirstBodyLine(long firstBodyLine) {
        this.firstBodyLine = firstBodyLine;
    }

    /**
     * The movetext's last line in the file, counted from 0 and included.
     */
    public long getLastBodyLine() {
        return lastBodyLine;
    }

    public void setLastBodyLine(long lastBodyLine) {
        this.lastBodyLine = lastBodyLine;
    }

    /**
     * Reads the movetext's line range from the file.
     */
    public List<String> readBodyLines(String filePath) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8))) {
            String line;
            for (long number = 0; number <= lastBodyLine && (line = reader.readLine()) != null; number++) {
                if (number >= firstBodyLine) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            // Unchecked, so the catch in parse turns it into a returned error.
            throw new IllegalStateException("Cannot read " + filePath + ": " + e.getMessage(), e);
        }
        return lines;
    }

    /**
     * Parses the movetext into the game's tree, from the lines kept in memory or else from the
     * file's line range. Returns the tree, or the Exception that stopped the parse.
     */
    public Object parse(String filePath, ParseLevel level) {
        try {
            // Lines kept in memory are used first; the file is read only when none were kept.
            List<String> lines = bodyLines != null ? bodyLines : readBodyLines(filePath);
            // The tree is replaced only when the parse succeeds; on failure the old tree stays.
            tree = PgnParser.parseGame(game, lines, level);
            return tree;
        } catch (Exception e) {
            // Callers must check whether the result is an Exception before using it as a tree.
            return e;
        }
    }
}

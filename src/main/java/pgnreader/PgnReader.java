package pgnreader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.pgn.PgnHeaders;
import parsing.ParseLevel;
import text.StringUtils;

/**
 * Splits a PGN file into games: each game's header lines, and its movetext lines with their line
 * range in the file (counted from 0). A header line after movetext starts the next game. Each game
 * found is handed to the listeners in file order.
 */
public class PgnReader {
    private final File file;
    private final List<PgnDatabaseBuilder> listeners = new ArrayList<>();

    public PgnReader(File file) {
        this.file = file;
    }

    public void addListener(PgnDatabaseBuilder listener) {
        listeners.add(listener);
    }

    /**
     * Reads the whole file. At HEADERS_AND_BODY_LINE_INDEXES the movetext lines are not kept, only
     * their range.
     */
    public void parse(ParseLevel level) throws IOException {
        // At HEADERS_AND_BODY_LINE_INDEXES the body lists stay empty, and games read their
        // movetext later from its line range.
        boolean keepLines = level != ParseLevel.HEADERS_AND_BODY_LINE_INDEXES;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            List<String> headers = new ArrayList<>();
            List<String> body = new ArrayList<>();
            long first = -1;
            long last = -1;
            String line;
            // number also advances past skipped blank lines, so ranges count every line of the
            // file.
            for (long number = 0; (line = reader.readLine()) != null; number++) {
                if (!StringUtils.hasText(line)) {
                    continue;
                }
                if (PgnHeaders.isHeaderLine(line)) {
                    // A header after movetext closes the game; header lines before any movetext
                    // all join the same game.
                    if (first != -1) {
                        gameFound(headers, body, first, last);
                        // Fresh lists, because the builder's threads still read the lists just
                        // handed over while reading goes on.
                        headers = new ArrayList<>();
                        body = new ArrayList<>();
                        first = -1;
                    }
                    headers.add(line);
                } else {
                    if (first == -1) {
                        first = number;
                    }
                    last = number;
                    if (keepLines) {
                        body.add(line);
                    }
                }
            }
            // A final game with headers but no movetext is still reported, with first at -1.
            if (first != -1 || !headers.isEmpty()) {
                gameFound(headers, body, first, last);
            }
        }
    }

    private void gameFound(List<String> headers, List<String> body, long first, long last) {
        for (PgnDatabaseBuilder listener : listeners) {
            listener.addGame(headers, body, first, last);
        }
    }
}

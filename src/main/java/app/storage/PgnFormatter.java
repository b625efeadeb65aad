package app.storage;

/**
 * Wraps movetext into lines of at most 80 characters, as PGN export asks. A ";" comment keeps
 * its place at the end of its line.
 */
public abstract class PgnFormatter {
    private static final int MAX_LINE_LENGTH = 80;

    public static String format(String moves) {
        StringBuilder out = new StringBuilder();
        // Each input line is wrapped on its own, and its line break is kept.
        for (String line : moves.split("\n")) {
            int comment = lineCommentStart(line);
            String tokens = comment < 0 ? line : line.substring(0, comment);
            int lineStart = out.length();
            for (String word : tokens.trim().split(" +")) {
                if (word.isEmpty()) {
                    continue;
                }
                if (out.length() > lineStart) {
                    // For example, a 76-character line plus a space plus "Nf3" makes 80 and fits,
                    // while "Nf3+" wraps. A word longer than 80 is never split.
                    if (out.length() - lineStart + 1 + word.length() > MAX_LINE_LENGTH) {
                        out.append('\n');
                        lineStart = out.length();
                    } else {
                        out.append(' ');
                    }
                }
                out.append(word);
            }
            if (comment >= 0) {
                String text = line.substring(comment);
                if (out.length() > lineStart) {
                    // The comment is never split; if it does not fit, it starts a line of its own.
                    out.append(out.length() - lineStart + 1 + text.length() > MAX_LINE_LENGTH ? '\n' : ' ');
                }
                out.append(text);
            }
            out.append('\n');
        }
        // Trimming drops the last appended newline.
        return out.toString().trim();
    }

    /**
     * The index of the ";" that starts a rest-of-line comment, or -1; a ";" inside braces is
     * comment text.
     */
    private static int lineCommentStart(String line) {
        int depth = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
            } else if (c == ';' && depth == 0) {
                return i;
            }
        }
        return -1;
    }
}

/*
 * Parses PGN move comments into a list of plain-text and [%clk ...] or [%emt ...] tag elements,
 * then rebuilds display text from that list. parseComment finds each tag with tagPattern, keeps
 * the text between tags as TextNode entries and splits each tag body with splitArgs into a
 * TaggedNode. buildClockText and buildEmtText walk the list in order, copying text and replacing
 * their own tag kind with a ClockUtils duration while dropping every other tag. findClockNode
 * tells the caller whether a clk tag is present before building clock text.
 */
package pgn.clock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import common.Pair;
import text.StringUtils;

public abstract class CommentParser
{
    /**
     * Group 1 is the tag name and group 2 its argument text up to the closing bracket; other
     * %-tags do not match and stay inside the surrounding text.
     */
    private static final Pattern tagPattern = Pattern.compile("\\[%(clk|emt) ([^]]+)]");

    /**
     * Empty slices are skipped, so "a,,b" yields only two arguments.
     */
    private static void addSlice(List chunks, String comment, int start, int end) {
        if (start < end) {
            chunks.add(comment.substring(start, end));
        }
    }

    public static Pair buildClockText(List nodes, TaggedElement clockNode, TimeControl timeControl, int moveNum, String prevMoveTime) {
        // Without a clock tag the caller gets null text and a false flag; any non-null node
        // enables the rebuild.
        if (clockNode == null) {
            return new Pair(null, Boolean.FALSE);
        }
        StringBuilder sb = new StringBuilder();
        for (Iterator i = nodes.iterator(); i.hasNext(); ) {
            TaggedElement element = (TaggedElement)i.next();
            if ((element instanceof TaggedNode)) {
                TaggedNode node = (TaggedNode)element;
                if ((node.getTag().getType() == CommentTagType.CLK) && (node.getArgs().size() > 0)) {
                    // prevMoveTime is the previous clock reading as text; if computeMoveTime
                    // returns -1, formatDuration yields empty text and the tag simply vanishes.
                    int moveTime = ClockUtils.computeMoveTime(timeControl, moveNum, prevMoveTime, (String)node.getArgs().get(0));
                    sb.append(ClockUtils.formatDuration(moveTime));
                }
            } else if ((element instanceof TextNode)) {
                sb.append(((TextNode)element).getText());
            }
        }
        return new Pair(sb.toString(), Boolean.TRUE);
    }

    public static TaggedElement findClockNode(List nodes) {
        for (Iterator i = nodes.iterator(); i.hasNext(); ) {
            TaggedElement element = (TaggedElement)i.next();

            if (((element instanceof TaggedNode)) && (((TaggedNode)element).getTag().getType() == CommentTagType.CLK)) {
                return element;
            }
        }
        return null;
    }

    public static Pair buildEmtText(List nodes) { StringBuilder sb = new StringBuilder();
        boolean containsTime = false;
        for (Iterator i = nodes.iterator(); i.hasNext(); ) {
            TaggedElement element = (TaggedElement)i.next();
            if ((element instanceof TaggedNode)) {
                TaggedNode node = (TaggedNode)element;
                if ((node.getTag().getType() == CommentTagType.EMT) && (node.getArgs().size() > 0)) {
                    // The flag is set only by an emt tag that has an argument; "[%emt 0:01:05]"
                    // becomes "1m5s".
                    containsTime = true;
                    sb.append(ClockUtils.formatDuration(ClockUtils.parseClockTime((String)node.getArgs().get(0))));
                }
            } else if ((element instanceof TextNode)) {
                sb.append(((TextNode)element).getText());
            }
        }
        return new Pair(sb.toString(), Boolean.valueOf(containsTime));
    }

    // Splits comma-separated arguments; a double-quoted argument is taken as a whole.
    private static List splitArgs(String args)
    {
        if (StringUtils.isEmpty(args)) {
            return new ArrayList();
        }
        List chunks = new ArrayList();
        int lastStart = 0;
        int length = args.length();
        int p;
        for (int i = 0; i < length; ) {
            char ch = args.charAt(i);
            if (ch == ',') {
                addSlice(chunks, args, lastStart, i);
                lastStart = ++i;
            }
            else if (ch == '"') {
                // A quote must open an argument, so the character before it has to be a comma;
                // anything else throws IllegalStateException.
                if (i > 0) {
                    p = i - 1;
                    if (args.charAt(p) != ',') {
                        throw new IllegalStateException(String.format("Inverted comma in the beginning %c", new Object[] { Character.valueOf(args.charAt(p)) }));
                    }
                }
                i++;
                // An unclosed quote runs to the end of the text.
                p = args.indexOf('"', i);
                if (p == -1) {
                    p = length;
                }
                addSlice(chunks, args, i, p);
                i = p + 1;
                // After the closing quote only a comma or the end may follow; '"x,y",z' yields
                // "x,y" and "z".
                if ((i < length) && (args.charAt(i) != ',')) {
                    throw new IllegalStateException(String.format("Inverted comma in the end %c", new Object[] { Character.valueOf(args.charAt(i)) }));
                }
                // lastStart points at the following comma, so the next comma adds an empty slice
                // that addSlice discards.
                lastStart = i;
            }
            else {
                i++;
            }
        }
        addSlice(chunks, args, lastStart, length);
        return chunks;
    }

    public static List parseComment(String comment) {
        if (StringUtils.isEmpty(comment)) {
            return new ArrayList();
        }
        Matcher matcher = tagPattern.matcher(comment);
        List slices = new ArrayList();
        int start = 0;
        // Each search resumes after the previous tag: "ok [%clk 0:10:00] fast" gives TextNode "ok
        // ", a clk TaggedNode with ["0:10:00"], and TextNode " fast".
        while (matcher.find(start))
        {
            int openBracketPos = matcher.start();
            if (start < openBracketPos) {
                slices.add(new TextNode(comment.substring(start, openBracketPos)));
            }
            String tag = matcher.group(1);
            String args = matcher.group(2);
            start = matcher.end();

            // splitArgs can throw IllegalStateException on misplaced quotes, which reaches the
            // caller.
            slices.add(new TaggedNode(new CommentTag(tag), splitArgs(args)));
        }
        // Text after the last tag, or the whole comment when there is no tag, becomes a final
        // TextNode.
        if (start < comment.length()) {
            slices.add(new TextNode(comment.substring(start, comment.length())));
        }
        return slices;
    }
}

/*
 * Builds an HTML page as one growing string that getHtml returns. Every call appends at the end,
 * and no tag order or nesting is enforced. Element content goes through encodeText, but attribute
 * values and appendIfNotEmpty text are written as given. A flag tracks whether a div was the last
 * tag written. replaceComClass can rewrite com-numbered class attributes afterwards.
 */
package webview;

import android.text.TextUtils;

import text.StringUtils;

public class HtmlWriter {

    /**
     * True only right after a div is opened, closed by closeTag or written by a non-inline
     * appendMove. Every other tag-writing helper resets it, while appendDoctype leaves it
     * unchanged.
     */
    private boolean lastTagWasDiv;
    private StringBuilder html = new StringBuilder(8 * 1024); // initial capacity, grows as needed

    /**
     * Writes key="val" with no leading space, so callers add the separator; val is not encoded. It
     * clears the div flag, which is why beginElement sets the flag only after calling it.
     */
    private void appendAttribute(String key, String val) {
        html.append(key).append("=").append("\"").append(val).append("\"");
        lastTagWasDiv = false;
    }

    private void appendCloseTag(String tag) {
        html.append("</").append(tag).append(">");
        lastTagWasDiv = false;
    }

    private void appendOpenTag(String tag) {
        html.append("<").append(tag).append(">");
        lastTagWasDiv = false;
    }

    /**
     * Writes a whole element with encoded content, e.g. ("span", "x", "a<b") gives <span
     * class="x">a&lt;b</span>.
     */
    private void appendElement(String tag, String clazz, String content) {
        html.append("<").append(tag).append(" ");

        appendAttribute("class", clazz);

        html.append(">");
        html.append(encodeText(content));

        appendCloseTag(tag);
    }

    /**
     * For index 3 this returns class="com3"; the closing quote keeps com1 from matching inside
     * com12.
     */
    private String classAttributeFor(int index) {
        return "class=\"com" + String.valueOf(index) + "\"";
    }

    /**
     * Replaces every occurrence of the matchIndex class by copying the whole buffer, and returns
     * false with nothing changed if there is none. The length can change, e.g. com3 to com12 adds
     * one char per hit, so marks taken earlier with getLength may no longer line up.
     */
    public boolean replaceComClass(int matchIndex, int highlightIndex) {
        String s = html.toString();
        String current = classAttributeFor(matchIndex);

        if (!s.contains(current)) {
            return false;
        }

        String replace = classAttributeFor(highlightIndex);
        html = new StringBuilder(s.replace(current, replace));
        return true;
    }

    /**
     * Opens a tag with a class but never closes it, so pair it with closeTag. A div sets the div
     * flag, and any other tag clears it.
     */
    public void beginElement(String tag, String clazz) {
        html.append("<").append(tag).append(" ");
        appendAttribute("class", clazz);
        html.append(">");
        lastTagWasDiv = "div".equalsIgnoreCase(tag);
    }

    public void openBody() {
        appendOpenTag("body");
    }

    public void appendDoctype() {
        html.append("<!DOCTYPE html>");
    }

    public void openHead() {
        appendOpenTag("head");
    }

    public void openHtml() {
        appendOpenTag("html");
    }

    /**
     * Produces e.g. <a href="" data-z="12" onclick="return z(this)">, with the position unencoded;
     * closeAnchor ends it.
     */
    public void openAnchor(String tokenPosition) {
        html.append("<").append("a").append(" ");
        appendAttribute("href", "");
        html.append(" ");
        appendAttribute("data-z", tokenPosition);
        html.append(" ");
        appendAttribute("onclick", "return z(this)");
        html.append(">");
    }

    public void addElement(String tag, String clazz, String content) {
        appendElement(tag, clazz, content);
    }

    /**
     * Inline moves become spans and clear the div flag. Others become divs and set the flag after
     * appendElement cleared it. A null quality falls through to normalCssClasses, e.g. (false,
     * "Nf3", null, "sc") gives <div class="sc">Nf3</div>.
     */
    public void appendMove(boolean isInline, String san, MoveQuality moveQuality, String normalCssClasses) {
        if (!isInline) {
            if (moveQuality == MoveQuality.BLUNDER) {
                appendElement("div", "sc blu", san);
            }
            else if (moveQuality == MoveQuality.INACCURACY) {
                appendElement("div", "sc ina", san);
            }
            else if (moveQuality == MoveQuality.HUMAN) {
                appendElement("div", "sc hum", san);
            }
            else {
                appendElement("div", normalCssClasses, san);
            }
            lastTagWasDiv = true;
        } else {
            if (moveQuality == MoveQuality.BLUNDER) {
                appendElement("span", "sc blu", san);
            }
            else if (moveQuality == MoveQuality.INACCURACY) {
                appendElement("span", "sc ina", san);
            }
            else if (moveQuality == MoveQuality.HUMAN) {
                appendElement("span", "sc hum", san);
            }
            else {
                appendElement("span", normalCssClasses, san);
            }
            lastTagWasDiv = false;
        }
    }

    public void appendSpan(String content, String clazz) {
        appendElement("span", clazz, content);
        lastTagWasDiv = false;
    }

    /**
     * Writes a void link element with no closing tag; the path goes in unencoded.
     */
    public void appendStylesheet(String path) {
        html.append("<").append("link");
        html.append(" ");
        appendAttribute("rel", "stylesheet");
        html.append(" ");
        appendAttribute("type", "text/css");
        html.append(" ");
        appendAttribute("href", path);
        html.append(">");
    }

    /**
     * Writes an explicit close tag, since an HTML script element needs one even when it is empty.
     */
    public void appendScript(String sourcePath) {
        html.append("<").append("script");
        html.append(" ");
        appendAttribute("type", "text/javascript");
        html.append(" ");
        appendAttribute("src", sourcePath);
        html.append(">");
        appendCloseTag("script");
    }


    /**
     * Quality counts only when isNewMoveAnnotated is true; otherwise the class is "med norm". When
     * annotated, a null quality gives "med rav".
     */
    public void appendMedal(String content, boolean isNewMoveAnnotated, MoveQuality moveQuality) {
        if (isNewMoveAnnotated) {
            if (moveQuality == MoveQuality.BLUNDER) {
                addElement("span", "med blu", content);
            } else if (moveQuality == MoveQuality.INACCURACY) {
                addElement("span", "med ina", content);
            } else if (moveQuality == MoveQuality.HUMAN) {
                addElement("span", "med hum", content);
            } else {
                addElement("span", "med rav", content);
            }
        } else {
            addElement("span", "med norm", content);
        }
        lastTagWasDiv = false;
    }

    /**
     * A move that is not past is "mv larg norm" whatever its quality; a past move with null
     * quality gets "mv larg rav".
     */
    public void appendLargeMove(boolean isPastMove, String content, MoveQuality moveQuality) {
        if (!isPastMove) {
            appendElement("span", "mv larg norm", content);
        } else if (moveQuality == MoveQuality.BLUNDER) {
            appendElement("span", "mv larg blu", content);
        }
        else if (moveQuality == MoveQuality.INACCURACY) {
            appendElement("span", "mv larg ina", content);
        }
        else if (moveQuality == MoveQuality.HUMAN) {
            appendElement("span", "mv larg hum", content);
        }
        else {
            appendElement("span", "mv larg rav", content);
        }
        lastTagWasDiv = false;
    }

    /**
     * Produces the same markup as appendLargeMove, with the content and the past-move flag in a
     * different order.
     */
    public void appendLargeMoveText(String content, boolean isPastMove, MoveQuality moveQuality) {
        if (isPastMove) {
            if (moveQuality == MoveQuality.BLUNDER) {
                addElement("span", "mv larg blu", content);
            } else if (moveQuality == MoveQuality.INACCURACY) {
                addElement("span", "mv larg ina", content);
            } else if (moveQuality == MoveQuality.HUMAN) {
                addElement("span", "mv larg hum", content);
            } else {
                addElement("span", "mv larg rav", content);
            }
        } else {
            addElement("span", "mv larg norm", content);
        }
        lastTagWasDiv = false;
    }

    /**
     * Uses the same rule with "pie" classes: non-past is "pie norm", and past with null quality is
     * "pie rav".
     */
    public void appendPieMove(boolean isPastMove, String content, MoveQuality moveQuality) {
        if (isPastMove) {
            if (moveQuality == MoveQuality.BLUNDER) {
                appendElement("span", "pie blu", content);
            } else if (moveQuality == MoveQuality.INACCURACY) {
                appendElement("span", "pie ina", content);
            } else if (moveQuality == MoveQuality.HUMAN) {
                appendElement("span", "pie hum", content);
            } else {
                appendElement("span", "pie rav", content);
            }
        } else {
            appendElement("span", "pie norm", content);
        }
        lastTagWasDiv = false;
    }

    /**
     * Appends the content raw, not encoded, so it may carry markup; empty input appends nothing.
     */
    public void appendIfNotEmpty(String content) {
        html.append(StringUtils.isNotEmpty(content) ? content : "");
        lastTagWasDiv = false;
    }

    public void appendUnknown(String content) {
        addElement("span", "unknown", content);
        lastTagWasDiv = false;
    }

    public String getHtml() {
        return html.toString();
    }

    /**
     * Escapes HTML special characters, e.g. "&" becomes "&amp;"; input that StringUtils rejects
     * returns "".
     */
    public String encodeText(String str) {
        return StringUtils.isNotEmpty(str) ? TextUtils.htmlEncode(str) : "";
    }

    public void closeAnchor() {
        appendCloseTag("a");
    }

    public void closeBody() {
        appendCloseTag("body");
    }

    public void closeHead() {
        appendCloseTag("head");
    }

    public void closeHtml() {
        appendCloseTag("html");
    }

    /**
     * The match is case-insensitive, so closing "DIV" also sets the div flag.
     */
    public void closeTag(String tag) {
        appendCloseTag(tag);
        lastTagWasDiv = "div".equalsIgnoreCase(tag);
    }

    /**
     * Pair with substringFrom: note the length before writing, then read back only what came after
     * it.
     */
    public int getLength() {
        return html.length();
    }

    public String substringFrom(int index) {
        return html.substring(index);
    }

    public boolean isLastTagDiv() {
        return lastTagWasDiv;
    }

}

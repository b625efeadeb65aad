/*
 * Lists the comment tag names the parser can classify, with UNKNOWN as the fallback.
 */
package pgn.clock;

import text.StringUtils;

public enum CommentTagType
{
    CLK("clk"),
    EGT("egt"),
    EMT("emt"),
    MCT("mct"),
    UNKNOWN("");

    private final String tag;

    /**
     * Scans every constant in declaration order; a name matching none gives UNKNOWN.
     */
    public static CommentTagType fromTag(String tag) {
        for (CommentTagType commentTagType : values()) {
            if (StringUtils.areEqual(commentTagType.getTag(), tag)) {
                return commentTagType;
            }
        }
        return UNKNOWN;
    }

    private CommentTagType(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return this.tag;
    }
}

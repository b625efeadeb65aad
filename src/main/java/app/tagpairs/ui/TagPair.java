/*
 * Holds one header row as a name and a value. The name is fixed at construction, while the
 * editor's dialogs replace the value in place before Save copies it into the game.
 */
package app.tagpairs.ui;

import java.io.Serializable;

public class TagPair implements Serializable
{
    private String tagName;
    private String tagValue;
    
    public TagPair(final String tagName, final String tagValue) {
        this.tagName = tagName;
        this.tagValue = tagValue;
    }
    
    public String getTagName() {
        return this.tagName;
    }
    
    public String getTagValue() {
        return this.tagValue;
    }
    
    public void setTagValue(final String tagValue) {
        this.tagValue = tagValue;
    }
}

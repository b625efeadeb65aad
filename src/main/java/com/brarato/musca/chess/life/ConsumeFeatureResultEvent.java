/*
 * Mutable result event holding a consumed flag plus a feature level and count; the empty
 * constructor leaves them false and 0 until the setters fill them in.
 */
package com.brarato.musca.chess.life;

public class ConsumeFeatureResultEvent {

    private boolean consumed;
    private int featureLevel;
    private int featureCount;

    public int getFeatureLevel() {
        return featureLevel;
    }

    public int getFeatureCount() {
        return featureCount;
    }

    public ConsumeFeatureResultEvent() {
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    public void setFeatureLevel(int featureLevel) {
        this.featureLevel = featureLevel;
    }

    public void setFeatureCount(int featureCount) {
        this.featureCount = featureCount;
    }
}

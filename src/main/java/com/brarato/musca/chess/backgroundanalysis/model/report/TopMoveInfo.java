/*
 * A mutable, serializable record of one top-move result: the topVariation list of strings, the
 * topEvaluation text, and the search depth, time in milliseconds, node count and nodes-per-second
 * figure. Setters fill it one field at a time. equals and hashCode compare all six fields, so two
 * records match only when every figure and both nullable references agree.
 */
package com.brarato.musca.chess.backgroundanalysis.model.report;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Top move info
 *
 */
public class TopMoveInfo implements Serializable {
    /**
     * This is a fixed stream identifier. Serialized records stay readable only while this value
     * and the field layout agree with the reading class.
     */
    private static final long serialVersionUID = -1287006854156093996L;

    /**
     * The list is held by reference: the setter keeps the caller's list and the getter returns
     * that same list. Changing it afterwards therefore changes this record's equals and hashCode
     * results.
     */
    private ArrayList<String> topVariation;
    private String topEvaluation;
    private int depth;
    private long evaluationTimeMillis;
    private long evaluationNodes;
    private long evaluationNps;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // This checks for the exact class, not instanceof, so a subclass instance never equals a
        // plain TopMoveInfo.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        TopMoveInfo topMoveInfo = (TopMoveInfo) o;

        if (depth != topMoveInfo.depth) {
            return false;
        }

        if (evaluationTimeMillis != topMoveInfo.evaluationTimeMillis) {
            return false;
        }

        if (evaluationNodes != topMoveInfo.evaluationNodes) {
            return false;
        }

        if (evaluationNps != topMoveInfo.evaluationNps) {
            return false;
        }
        // The comparison is null-safe: a null list matches only null, and an empty list is not
        // equal to null.
        if (topVariation != null ? !topVariation.equals(topMoveInfo.topVariation) : topMoveInfo.topVariation != null) {
            return false;
        }

        return topEvaluation != null ? topEvaluation.equals(topMoveInfo.topEvaluation) :
                topMoveInfo.topEvaluation == null;
    }

    public int getDepth() {
        return depth;
    }

    /**
     * Getter fn
     *
     * @return evaluation nodes count
     */
    public long getEvaluationNodes() {
        return evaluationNodes;
    }

    public long getEvaluationNps() {
        return evaluationNps;
    }

    /**
     * Getter fn
     *
     * @return evaluation move time (millis)
     */
    public long getEvaluationTimeMillis() {
        return evaluationTimeMillis;
    }

    /**
     * Get evaluation
     *
     * @return evaluation
     */
    public String getTopEvaluation() {
        return topEvaluation;
    }

    /**
     * Variation
     *
     * @return variation
     */
    public ArrayList<String> getTopVariation() {
        return topVariation;
    }

    @Override
    public int hashCode() {
        // A null reference contributes 0, so records with null fields still hash alike when equal.
        int result = (topVariation != null) ? topVariation.hashCode() : 0;

        result = (31 * result) + ((topEvaluation != null) ? topEvaluation.hashCode() : 0);
        result = (31 * result) + depth;

        // Each long is folded into an int by XORing its upper 32 bits into the lower ones. For
        // example, 4294967301 (2^32 + 5) gives 5 ^ 1 = 4, while a value under 2^32, such as 1500,
        // contributes itself.
        result = (31 * result) + (int) (evaluationTimeMillis ^ (evaluationTimeMillis >>> 32));
        result = (31 * result) + (int) (evaluationNodes ^ (evaluationNodes >>> 32));
        result = (31 * result) + (int) (evaluationNps ^ (evaluationNps >>> 32));

        return result;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setEvaluationNodes(long evaluationNodes) {
        this.evaluationNodes = evaluationNodes;
    }

    public void setEvaluationNps(long evaluationNps) {
        this.evaluationNps = evaluationNps;
    }

    /**
     * Setter fn
     *
     * @param evaluationTimeMillis evaluation move time millis
     */
    public void setEvaluationTimeMillis(long evaluationTimeMillis) {
        this.evaluationTimeMillis = evaluationTimeMillis;
    }

    /**
     * Setter fn
     *
     * @param topEvaluation top evaluation
     */
    public void setTopEvaluation(String topEvaluation) {
        this.topEvaluation = topEvaluation;
    }

    /**
     * Setter fn
     *
     * @param topVariation top variation
     */
    public void setTopVariation(ArrayList<String> topVariation) {
        this.topVariation = topVariation;
    }
} // TopMoveInfo

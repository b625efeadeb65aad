package com.brarato.musca.chess.ecoexplorer;

/**
 * One entry of the opening data: ECO code, opening name, and the position it names in
 * Position.toFen form.
 */
public class OpeningInfo {
    /**
     * These fields have no setters and are filled by name from the opening data, so renaming them
     * breaks loading.
     */
    private String c;
    private String n;
    private String f;

    public String getCode() {
        return c;
    }

    public String getName() {
        return n;
    }

    public String getFen() {
        return f;
    }
}

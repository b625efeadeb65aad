package com.brarato.musca.chess.webviewmovelist.events;

/**
 * Posted when a move of the move-list page is touched. It carries the move's token id as the page
 * sends it and, for a long press, the press info the page adds.
 */
public class WebViewMoveTouchEvent {

    private final String tokenText;
    private final String pressInfo;

    /**
     * A plain touch: the press info stays null.
     */
    public WebViewMoveTouchEvent(String tokenText) {
        this(tokenText, null);
    }

    public WebViewMoveTouchEvent(String tokenText, String pressInfo) {
        this.tokenText = tokenText;
        this.pressInfo = pressInfo;
    }

    public String getTokenText() {
        return tokenText;
    }

    /**
     * Null for a plain touch, which is how a long press is told apart.
     */
    public String getPressInfo() {
        return pressInfo;
    }
}

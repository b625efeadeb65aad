/*
 * Move grades that HtmlWriter turns into CSS classes; null gets normal styling.
 */
package webview;

public enum MoveQuality {

    BLUNDER, INACCURACY, HUMAN

}

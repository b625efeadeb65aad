/*
 * Three-way score category: a normal score, or either side of a checkmate.
 */
package app.analysis;

public enum ScoreKind {
  STANDARD,
  GOT_CHECKMATED,
  DELIVER_CHECKMATE
}

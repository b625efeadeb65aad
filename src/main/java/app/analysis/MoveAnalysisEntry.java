/*
 * Mutable holder for one analysed move: the engine line and its evaluation text, a token id, SAN
 * and FEN strings, blunder and top-move flags, a move code and two quality grades. Setters fill it
 * one field at a time. Every field takes part in equals and hashCode, so changing an entry after
 * putting it in a HashSet or using it as a HashMap key leaves it in the wrong bucket.
 */
package app.analysis;

import com.brarato.musca.chess.backgroundanalysis.model.report.MoveBackgroundAnalysisQuality;

import engine.EvaluationResult;

/**
 * Represents an annotated game move with evaluation and classification information
 */
public class MoveAnalysisEntry {
  private EvaluationResult engineLine;
  private String evaluation;
  private int tokenId;
  private String san;
  private boolean isBlunder;
  private String fen;
  /**
   * Both grades start as GOOD_MOVE, so an entry never given a grade compares and hashes with that
   * value rather than with null.
   */
  private MoveBackgroundAnalysisQuality quality = MoveBackgroundAnalysisQuality.GOOD_MOVE;
  private MoveBackgroundAnalysisQuality bestQuality = MoveBackgroundAnalysisQuality.GOOD_MOVE;
  private int moveCode;
  private boolean isTopMove;

  /** @return engineLine */
  public EvaluationResult getEngineLine() {
    return engineLine;
  }

  /** @return evaluation */
  public String getEvaluation() {
    return evaluation;
  }

  /** @return tokenId */
  public int getTokenId() {
    return tokenId;
  }

  /** @return san */
  public String getSan() {
    return san;
  }

  /** @return fen */
  public String getFen() {
    return fen;
  }

  /** @return bestQuality */
  public MoveBackgroundAnalysisQuality getBestQuality() {
    return bestQuality;
  }

  /** @return moveCode */
  public int getMoveCode() {
    return moveCode;
  }

  /** @return is top move */
  public boolean isTopMove() {
    return isTopMove;
  }

  /** @return is blunder */
  public boolean isBlunder() {
    return isBlunder;
  }

  /** @param engineLine the engineLine to set */
  public void setEngineLine(EvaluationResult engineLine) {
    this.engineLine = engineLine;
  }

  /**
   * @param topMove top move
   */
  public void setTopMove(boolean topMove) {
    isTopMove = topMove;
  }

  /**
   * @param evaluation the evaluation to set
   */
  public void setEvaluation(String evaluation) {
    this.evaluation = evaluation;
  }

  /**
   * @param tokenId the tokenId to set
   */
  public void setTokenId(int tokenId) {
    this.tokenId = tokenId;
  }

  /**
   * @param san the san to set
   */
  public void setSan(String san) {
    this.san = san;
  }

  /**
   * @param blunder blunder
   */
  public void setBlunder(boolean blunder) {
    isBlunder = blunder;
  }

  /**
   * @param fen the fen to set
   */
  public void setFen(String fen) {
    this.fen = fen;
  }

  /**
   * The value set here takes part in equals and hashCode.
   */
  public void setQuality(MoveBackgroundAnalysisQuality quality) {
    this.quality = quality;
  }

  public void setBestQuality(MoveBackgroundAnalysisQuality bestQuality) {
    this.bestQuality = bestQuality;
  }

  public void setMoveCode(int moveCode) {
    this.moveCode = moveCode;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing getClass rather than using instanceof means a subclass instance never equals a
    // MoveAnalysisEntry, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) return false;

    MoveAnalysisEntry that = (MoveAnalysisEntry) o;

    if (isTopMove != that.isTopMove) return false;
    if (tokenId != that.tokenId) return false;
    if (isBlunder != that.isBlunder) return false;
    if (moveCode != that.moveCode) return false;
    // Nullable object fields count as equal when both are null or when equals holds. The enum
    // grades further down are compared by identity, which is enough for enum constants.
    if (fen != null ? !fen.equals(that.fen) : that.fen != null) return false;
    if (engineLine != null ? !engineLine.equals(that.engineLine) : that.engineLine != null) return false;
    if (san != null ? !san.equals(that.san) : that.san != null) return false;
    if (evaluation != null ? !evaluation.equals(that.evaluation) : that.evaluation != null)
      return false;
    if (quality != that.quality) return false;
    return bestQuality == that.bestQuality;
  }

  @Override
  public int hashCode() {
    // Uses a 31-multiplier chain over the same ten fields that equals checks. Booleans add 1 or 0
    // and nulls add 0, so entries that are equal under equals always get the same hash.
    int result = fen != null ? fen.hashCode() : 0;
    result = 31 * result + (engineLine != null ? engineLine.hashCode() : 0);
    result = 31 * result + (isTopMove ? 1 : 0);
    result = 31 * result + tokenId;
    result = 31 * result + (san != null ? san.hashCode() : 0);
    result = 31 * result + (evaluation != null ? evaluation.hashCode() : 0);
    result = 31 * result + (quality != null ? quality.hashCode() : 0);
    result = 31 * result + (bestQuality != null ? bestQuality.hashCode() : 0);
    result = 31 * result + (isBlunder ? 1 : 0);
    result = 31 * result + moveCode;
    return result;
  }
}

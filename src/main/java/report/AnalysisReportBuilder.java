/*
 * Builds the background analysis report from the rated moves and draws its statistics dialog.
 * build walks the entries once: for each played move it pairs the rating stored in the entry
 * (ChosenMoveInfo) with the engine's line for that position (TopMoveInfo), keeps the position
 * before the move, and adds the move's quality to one statistics object shared by the whole pass.
 * The finished report holds the engine name, the moves in the entries' order and those totals.
 * createStatisticsDialog reads such totals back into eight text views of a dialog and needs
 * nothing from build but the statistics object.
 */
package report;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import analysis.variation.VariationAccumulator;
import app.analysis.MoveAnalysisEntry;
import app.resources2.R;
import chess.Position;
import com.brarato.musca.chess.backgroundanalysis.model.report.BackgroundAnalysisFullReport;
import com.brarato.musca.chess.backgroundanalysis.model.report.BackgroundAnalysisReportStatistics;
import com.brarato.musca.chess.backgroundanalysis.model.report.BackgroundAnalysisReportedMove;
import com.brarato.musca.chess.backgroundanalysis.model.report.ChosenMoveInfo;
import com.brarato.musca.chess.backgroundanalysis.model.report.MoveBackgroundAnalysisQuality;
import com.brarato.musca.chess.backgroundanalysis.model.report.TopMoveInfo;
import engine.EvaluationResult;

/**
 * Turns the background analysis' rated moves into its report, and shows the report's statistics.
 */
public class AnalysisReportBuilder {

    /**
     * One reported move per entry that has a played move, in game order. An entry's key is
     * "index|fen": the move's index on the main line and the position before it. The entry after
     * the last move, the final position, has no played move and is left out.
     */
    public BackgroundAnalysisFullReport build(String engineName, ArrayList<Map.Entry<String, MoveAnalysisEntry>> entries) {
        final ArrayList<BackgroundAnalysisReportedMove> reportedMoves = new ArrayList<>();
        final BackgroundAnalysisReportStatistics statistics = new BackgroundAnalysisReportStatistics();
        for (Map.Entry<String, MoveAnalysisEntry> entry : entries) {
            final MoveAnalysisEntry analysis = entry.getValue();
            // The played move's code; the final position's entry holds Integer.MIN_VALUE.
            if (analysis.getMoveCode() == Integer.MIN_VALUE) {
                continue;
            }
            final String key = entry.getKey();
            // Side to move in the position before the move, that is the side that played it; it
            // turns the engine score around for the top-move evaluation and picks the colour
            // tallied at the end of the loop.
            final int side = new Position(analysis.getFen()).getSideToMove();
            final EvaluationResult line = analysis.getEngineLine();

            final ChosenMoveInfo chosen = new ChosenMoveInfo();
            chosen.setIntMove(analysis.getMoveCode());
            chosen.setTokenId(analysis.getTokenId());
            // The index is the text before the first '|': "12|rnbqkbnr/..." gives 12. A key
            // without '|' makes substring(0, -1) throw, and a non-numeric prefix throws
            // NumberFormatException, ending the whole build.
            chosen.setMoveIndex(Integer.parseInt(key.substring(0, key.indexOf('|'))));
            chosen.setMoveQuality(analysis.getBestQuality());
            chosen.setStringMove(analysis.getSan());
            chosen.setMoveEvaluation(analysis.getEvaluation());

            // The engine's score is turned to the same side as the played move's score, so the
            // two compare as the rating compared them.
            final TopMoveInfo top = new TopMoveInfo();
            // A missing principal variation becomes an empty list, so the report never holds null
            // here; the copy also gives a resizable list instead of the fixed-size view
            // Arrays.asList returns.
            top.setTopVariation(line.pv == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(line.pv)));
            top.setTopEvaluation(VariationAccumulator.normalizeScore(line.score, side));
            top.setDepth(line.depth);
            top.setEvaluationTimeMillis(line.time);
            top.setEvaluationNodes(line.nodes);
            top.setEvaluationNps(line.nps);

            final BackgroundAnalysisReportedMove reportedMove = new BackgroundAnalysisReportedMove();
            reportedMove.setBeforeFen(analysis.getFen());
            reportedMove.setChosenMoveInfo(chosen);
            reportedMove.setTopMoveInfo(top);
            reportedMoves.add(reportedMove);
            // Side 0 is counted for White and any other value for Black, using the same quality
            // stored in the chosen move above.
            count(statistics, analysis.getBestQuality(), side == 0);
        }
        final BackgroundAnalysisFullReport report = new BackgroundAnalysisFullReport();
        report.setEngineName(engineName);
        report.setReportedMoves(reportedMoves);
        report.setStatistics(statistics);
        return report;
    }

    private static void count(BackgroundAnalysisReportStatistics statistics, MoveBackgroundAnalysisQuality quality, boolean white) {
        // Qualities other than these four leave every counter as it was; a null quality throws
        // NullPointerException at the switch.
        switch (quality) {
            case TOP_MOVE:
                if (white) statistics.setTopMovesWhite(statistics.getTopMovesWhite() + 1);
                else statistics.setTopMovesBlack(statistics.getTopMovesBlack() + 1);
                break;
            case GOOD_MOVE:
                if (white) statistics.setGoodMovesWhite(statistics.getGoodMovesWhite() + 1);
                else statistics.setGoodMovesBlack(statistics.getGoodMovesBlack() + 1);
                break;
            case INACCURACY:
                if (white) statistics.setInaccuraciesWhite(statistics.getInaccuraciesWhite() + 1);
                else statistics.setInaccuraciesBlack(statistics.getInaccuraciesBlack() + 1);
                break;
            case BLUNDER:
                if (white) statistics.setBlundersWhite(statistics.getBlundersWhite() + 1);
                else statistics.setBlundersBlack(statistics.getBlundersBlack() + 1);
                break;
        }
    }

    /**
     * The dialog that shows how many top, good, inaccurate and blundered moves each side played.
     */
    public static Dialog createStatisticsDialog(BackgroundAnalysisReportStatistics statistics, Activity activity, int theme) {
        // Inflated without a parent; the layout has to contain each of the eight ids below as a
        // TextView, or setCount fails on a null or mis-typed view.
        final View view = activity.getLayoutInflater().inflate(R.layout.analysis_statistics_dialog, null);
        setCount(view, R.id.stat_top_white, statistics.getTopMovesWhite());
        setCount(view, R.id.stat_top_black, statistics.getTopMovesBlack());
        setCount(view, R.id.stat_good_white, statistics.getGoodMovesWhite());
        setCount(view, R.id.stat_good_black, statistics.getGoodMovesBlack());
        setCount(view, R.id.stat_inaccuracies_white, statistics.getInaccuraciesWhite());
        setCount(view, R.id.stat_inaccuracies_black, statistics.getInaccuraciesBlack());
        setCount(view, R.id.stat_blunders_white, statistics.getBlundersWhite());
        setCount(view, R.id.stat_blunders_black, statistics.getBlundersBlack());
        // The dialog is only created, not shown, so the caller calls show(). The OK button has no
        // listener, so pressing it just dismisses the dialog.
        return new AlertDialog.Builder(activity, theme)
                .setTitle(R.string.analysis_report_title)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    private static void setCount(View view, int id, int count) {
        ((TextView) view.findViewById(id)).setText(String.valueOf(count));
    }
}

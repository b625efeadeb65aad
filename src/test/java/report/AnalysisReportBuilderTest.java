package report;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.brarato.musca.chess.backgroundanalysis.model.report.BackgroundAnalysisFullReport;
import com.brarato.musca.chess.backgroundanalysis.model.report.MoveBackgroundAnalysisQuality;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

import app.analysis.MoveAnalysisEntry;
import app.resources2.R;
import engine.EvaluationResult;

@RunWith(RobolectricTestRunner.class)
public class AnalysisReportBuilderTest {

    private static Map.Entry<String, MoveAnalysisEntry> entry(int index, String fen, int moveCode, MoveBackgroundAnalysisQuality quality) {
        EvaluationResult line = new EvaluationResult();
        line.score = "0.3";
        line.pv = new String[] {"e2e4"};
        MoveAnalysisEntry entry = new MoveAnalysisEntry();
        entry.setPgn(fen);
        entry.setPosition(line);
        entry.setScore(moveCode);
        entry.setBestQuality(quality);
        return new AbstractMap.SimpleEntry<>(index + "|" + fen, entry);
    }

    @Test
    public void theStatisticsDialogCountsEachSidesMovesWithoutTheFinalPosition() {
        ArrayList<Map.Entry<String, MoveAnalysisEntry>> entries = new ArrayList<>();
        entries.add(entry(0, "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", 1, MoveBackgroundAnalysisQuality.TOP_MOVE));
        entries.add(entry(1, "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", 2, MoveBackgroundAnalysisQuality.BLUNDER));
        entries.add(entry(2, "rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq e6 0 2", 3, MoveBackgroundAnalysisQuality.INACCURACY));
        entries.add(entry(3, "rnbqkbnr/pppp1ppp/8/4p2Q/4P3/8/PPPP1PPP/RNB1KBNR b KQkq - 1 2", Integer.MIN_VALUE, MoveBackgroundAnalysisQuality.GOOD_MOVE));

        BackgroundAnalysisFullReport report = new AnalysisReportBuilder().build("Stockfish", entries);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = AnalysisReportBuilder.createStatisticsDialog(report.getStatistics(), activity, R.style.dialog_theme);
        dialog.show();

        assertEquals(3, report.getReportedMoves().size());
        assertEquals("1", ((TextView) dialog.findViewById(R.id.stat_top_white)).getText().toString());
        assertEquals("1", ((TextView) dialog.findViewById(R.id.stat_inaccuracies_white)).getText().toString());
        assertEquals("1", ((TextView) dialog.findViewById(R.id.stat_blunders_black)).getText().toString());
        assertEquals("0", ((TextView) dialog.findViewById(R.id.stat_good_white)).getText().toString());
        assertEquals("0", ((TextView) dialog.findViewById(R.id.stat_good_black)).getText().toString());
    }
}

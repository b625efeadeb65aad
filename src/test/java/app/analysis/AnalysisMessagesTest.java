package app.analysis;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalysisMessagesTest {

    @Test
    public void aValueBelowItsRangeNamesTheMinimum() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Time min must be at least 1000",
                AnalysisMessages.rangeError(context, "Time min", "999", 1000, 6000));
    }

    @Test
    public void aMaximumBelowTheMinimumGivesItsMessage() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Depth max must not be less than Depth min",
                AnalysisMessages.percentageWarning(context, "Depth max", "Depth min", "12", "14", 100));
    }
}

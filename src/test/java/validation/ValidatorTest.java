package validation;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValidatorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void valuesMustLieInTheirRangeAndKeepTheirGap() {
        assertEquals("", Validator.validateLength(context, "Minimum", "1000", 1000, 6000));
        assertEquals("Minimum must be from 1000 to 6000.", Validator.validateLength(context, "Minimum", "999", 1000, 6000));
        assertEquals("Maximum must be at least 125% of Minimum.",
                Validator.validateOrder(context, "Maximum", "Minimum", "1249", "1000", 125));
        assertEquals("", Validator.validateOrder(context, "Maximum", "Minimum", "1250", "1000", 125));
    }
}

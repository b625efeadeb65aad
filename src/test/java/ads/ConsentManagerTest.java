/*
 * Checks that ConsentManager allows ad requests while the IAB TCF key "IABTCF_gdprApplies" is
 * absent from the default preferences, and refuses them once it is 1.
 */
package ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsentManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void adsNeedConsentOnlyWhereGdprApplies() {
        ConsentManager consentManager = new ConsentManager(context);
        assertTrue(consentManager.canRequestAds());

        // commit writes at once, and the same manager then sees the change, so the key is read on
        // each call, not cached at construction.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("IABTCF_gdprApplies", 1).commit();
        assertFalse(consentManager.canRequestAds());
    }
}

/*
 * Turns the IAB TCF consent strings stored in default shared preferences into one of three ad
 * consent states. Each string holds one character per purpose or vendor id, and a '1' at position
 * id-1 means granted. getAdsConsentStatus reads four such strings, checks vendor 755 and fixed
 * sets of purpose ids, and returns the first state whose conditions all hold.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ConsentUtils {
    private static List getPurposes2710() {
        final List purposes2710 = new ArrayList(4);
        purposes2710.add(2);
        purposes2710.add(7);
        purposes2710.add(9);
        purposes2710.add(10);

        return purposes2710;
    }

    private static List getPurpose1() {
        final List purpose1 = new ArrayList(1);
        purpose1.add(1);

        return purpose1;
    }

    private static List getPurposes134() {
        final List purposes134 = new ArrayList(3);
        purposes134.add(1);
        purposes134.add(3);
        purposes134.add(4);

        return purposes134;
    }

    public static AdsConsentStatus getAdsConsentStatus(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String purposeConsentString = prefs.getString("IABTCF_PurposeConsents", "");
        final String vendorConsentString = prefs.getString("IABTCF_VendorConsents", "");
        final String vendorLegitimateInterestString = prefs.getString("IABTCF_VendorLegitimateInterests", "");
        final String purposeLegitimateInterestString = prefs.getString("IABTCF_PurposeLegitimateInterests", "");

        // Vendor consent gates both ad states, while vendor legitimate interest only serves the
        // legitimate-interest path in hasAdConsent.
        final boolean vendorConsent = isConsentGiven(vendorConsentString, 755);
        final boolean vendorLegitimateInterest = isConsentGiven(vendorLegitimateInterestString, 755);

        final List purposes2710 = getPurposes2710();
        final List purposes134 = getPurposes134();

        final boolean purposes134Consent = allConsentGiven(purposes134, purposeConsentString);
        final boolean isPersonalized = purposes134Consent && vendorConsent;

        final boolean purposesConsent = hasAdConsent(purposes2710, purposeLegitimateInterestString, vendorLegitimateInterest, purposeConsentString, vendorConsent);

        final List purposes1 = getPurpose1();
        final boolean purposes1Consent = allConsentGiven(purposes1, purposeConsentString);
        final boolean isNonPersonalized = purposes1Consent && vendorConsent;

        // Personalized is tested first because its purpose set 1, 3, 4 includes purpose 1.
        // Example: with purposes 1 and 3 granted but not 4, vendor consent granted, and purposes
        // 2, 7, 9 and 10 all granted, the result is NON_PERSONALIZED_ADS.
        if (isPersonalized && purposesConsent) {
            return AdsConsentStatus.PERSONALIZED_ADS;
        } else if (isNonPersonalized && purposesConsent) {
            return AdsConsentStatus.NON_PERSONALIZED_ADS;
        }

        return AdsConsentStatus.OTHER_CASE;
    }

    private static boolean isConsentGiven(String consentString, int id) {
        final int index = id - 1;
        // Ids are 1-based, so id 3 reads the third character. An id past the end of the string, or
        // below 1, counts as not given.
        if (index >= 0 && index < consentString.length()) {
            return consentString.charAt(index) == '1';
        }

        return false;
    }

    /**
     * An empty id list returns true; the first id without a '1' stops the loop.
     */
    private static boolean allConsentGiven(List ids, String consentString) {
        final Iterator iterator = ids.iterator();
        while (iterator.hasNext()) {
            final Integer id = (Integer) iterator.next();

            if (!isConsentGiven(consentString, id)) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasAdConsent(List purposes2710,
                                        String purposeLegitimateInterestString,
                                        boolean selectedBasicAds, // vendorLegitimateInterest
                                        String purposeConsentString,
                                        boolean selectedAdPersonalization // vendorConsent
    ) {
        // Purposes 2, 7, 9 and 10 must all be granted in one string, paired with the vendor flag
        // of that same basis. Mixing consent for some with legitimate interest for others gives
        // false.
        return (allConsentGiven(purposes2710, purposeLegitimateInterestString) && selectedBasicAds)
                || (allConsentGiven(purposes2710, purposeConsentString) && selectedAdPersonalization);
    }

    public static boolean isGdprApplies(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as 0, so GDPR is treated as not applying until the value 1 is
        // stored.
        return prefs.getInt("IABTCF_gdprApplies", 0) == 1;
    }

    public enum AdsConsentStatus {
        PERSONALIZED_ADS, NON_PERSONALIZED_ADS, OTHER_CASE;
    }
}

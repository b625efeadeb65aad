package ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.util.ConsentUtils;
import consent.ConsentFormError;

/**
 * The ad-consent state, read from the IAB TCF values that app.util.ConsentUtils interprets. No
 * consent form is served here: the stored values stay as they are, and asking for a form reports
 * that none is available. Results arrive on the main thread, after the call returns.
 */
public class ConsentManager {

    public interface OnConsentResultListener {
        /**
         * error is null when the step succeeded.
         */
        void onConsentResult(ConsentFormError error);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ConsentManager(Context context) {
        // The application context is kept so that no activity is held by this manager.
        this.context = context.getApplicationContext();
    }

    /**
     * Brings the consent information up to date; the stored values are all there is, so this
     * succeeds.
     */
    public void requestConsentInfo(Activity activity, OnConsentResultListener listener) {
        // Posted rather than called, so the listener runs only after this call has returned.
        mainHandler.post(() -> listener.onConsentResult(null));
    }

    /**
     * Ads may be requested where consent is not required, or where the stored consent allows
     * personalized or non-personalized ads.
     */
    public boolean canRequestAds() {
        // Where GDPR applies, only the OTHER_CASE status blocks ads; any other status allows them.
        return !ConsentUtils.isGdprApplies(context)
                || ConsentUtils.getAdsConsentStatus(context) != ConsentUtils.AdsConsentStatus.OTHER_CASE;
    }

    public boolean isConsentFormAvailable() {
        return false;
    }

    public void showConsentForm(Activity activity, OnConsentResultListener listener) {
        // Posted like the other results, so the failure also arrives after the call returns.
        mainHandler.post(() -> listener.onConsentResult(
                new ConsentFormError(ConsentFormError.INVALID_OPERATION, "No consent form is available.")));
    }
}

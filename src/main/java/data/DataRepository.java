package data;

import android.content.Context;

import app.util.ConsentUtils;

/**
 * The app-wide ads data: whether the user's ad consent is needed here (GDPR applies).
 */
public class DataRepository {
    private static DataRepository instance;

    private final Context context;

    private DataRepository(Context context) {
        // The application context is kept instead of the caller's, so the singleton never holds an
        // activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; later calls ignore theirs.
     */
    public static synchronized DataRepository getInstance(Context context) {
        if (instance == null) {
            instance = new DataRepository(context);
        }
        return instance;
    }

    public boolean needsConsent() {
        return ConsentUtils.isGdprApplies(context);
    }
}

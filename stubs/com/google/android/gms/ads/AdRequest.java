// Stand-in for the Google Mobile Ads SDK's AdRequest: a request with no targeting.
package com.google.android.gms.ads;

public class AdRequest {
    /**
     * The ad request was made but no ad was returned.
     */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

// Stand-in for the Google Mobile Ads SDK's InitializationStatus: no adapter is ready here.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {

    @Override
    public String toString() {
        return "InitializationStatus{no ad network adapters}";
    }
}

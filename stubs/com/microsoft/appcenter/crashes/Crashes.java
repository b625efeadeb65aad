// Stand-in for App Center Crashes: a crash reporting service that is not rebuilt here; it
// reports nothing.
package com.microsoft.appcenter.crashes;

public class Crashes {
}

// Stand-in for the Google Mobile Ads SDK's RewardItem: the reward a watched rewarded ad earns.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}

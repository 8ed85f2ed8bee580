// Stand-in for the AdMob SDK's RewardItem: the reward a watched video gives.
package com.google.android.gms.ads.reward;

/**
 * Lacks getType, which AdMob's RewardItem has.
 */
public interface RewardItem {
    int getAmount();
}

/*
 * Stand-in for the ad SDK that calls the wrappers in com.qh.dot.SnakeDottingListeners; it loads and shows no ads.
 * Only the members that the wrappers name. Compiled with the code as a provided dependency, left out of the jar.
 */
package com.bytedance.msdk.api.reward;

public interface RewardItem {

    String getRewardName();

    float getAmount();
}

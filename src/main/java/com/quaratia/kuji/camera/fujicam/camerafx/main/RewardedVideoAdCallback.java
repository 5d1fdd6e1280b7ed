/*
 * Lists the rewarded-video events a screen receives; only onRewarded signals the earned reward.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main;

/**
 * Events of the rewarded-video service, as BaseActivity passes them on to the screen's callback.
 */
public interface RewardedVideoAdCallback {

    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdOpened();

    void onRewardedVideoStarted();

    void onRewardedVideoAdClosed();

    void onRewardedVideoAdLeftApplication();

    /**
     * i is the service's failure code.
     */
    void onRewardedVideoAdFailedToLoad(int i);

    /** The video was watched: the user earned the reward. */
    void onRewarded();
}

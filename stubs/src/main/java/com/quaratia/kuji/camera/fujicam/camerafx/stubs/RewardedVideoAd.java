// Stand-in for the rewarded-video ad service (not rebuilt): loads at once, plays nothing, and reports the events and the reward.
package com.quaratia.kuji.camera.fujicam.camerafx.stubs;

import com.quaratia.kuji.camera.fujicam.camerafx.main.RewardedVideoAdCallback;

public class RewardedVideoAd {

    private final RewardedVideoAdCallback listener;
    private boolean loaded = false;

    public RewardedVideoAd(RewardedVideoAdCallback listener) {
        this.listener = listener;
    }

    /** Loads a video and reports it loaded. */
    public void loadAd() {
        loaded = true;
        listener.onRewardedVideoAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the loaded video: opened, started, the reward, closed. The video is used up. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        listener.onRewarded();
        listener.onRewardedVideoAdClosed();
    }
}

package com.quaratia.kuji.camera.fujicam.camerafx.main.details;

import android.widget.Toast;

import com.quaratia.kuji.camera.fujicam.camerafx.R;

/**
 * Shows the reward_text toast for a long duration, using the fragment's getContext() as context. Run it on
 * the main thread.
 */
class RewardToastTask implements Runnable {
    final PictureDetailsFragment fragment;

    RewardToastTask(PictureDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Toast.makeText(fragment.getContext(), R.string.reward_text, Toast.LENGTH_LONG).show();
    }
}

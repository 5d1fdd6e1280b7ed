/*
 * Shows the long reward toast using the context of the fragment held by the given RewardListener,
 * which calls run() directly when a reward is granted.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main.details;

import android.widget.Toast;

import com.quaratia.kuji.camera.fujicam.camerafx.R;

class RewardToastRunnable implements Runnable {
    final PictureListFragment.RewardListener listener;

    RewardToastRunnable(PictureListFragment.RewardListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Toast.makeText(listener.fragment.getContext(), R.string.reward_text, Toast.LENGTH_LONG).show();
    }
}

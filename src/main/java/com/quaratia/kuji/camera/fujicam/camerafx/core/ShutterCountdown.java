/*
 * Shows a seconds countdown in a TextView, fading each number out over one second, then hides the
 * label and notifies a FinishListener. All ticks run on the Handler of the thread that constructs
 * the object, which for a plain Handler() must be a Looper thread such as the main thread.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.core;

import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

public class ShutterCountdown {

    private int remaining;

    public interface FinishListener {
        void onFinished(ShutterCountdown sender);
    }

    private Handler handler = new Handler();
    private FinishListener listener;
    private TextView label;
    private Animation fadeOut;
    private int seconds;

    public ShutterCountdown(TextView label, int seconds) {
        this.label = label;
        this.seconds = seconds;
        fadeOut = new AlphaAnimation(1f, 0);
        fadeOut.setDuration(1000);
    }

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (remaining > 0) {
                label.setText("" + remaining);
                label.startAnimation(fadeOut);
                remaining--;
            } else {
                label.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onFinished(ShutterCountdown.this);
                }
            }
        }
    };

    /**
     * Clears any pending ticks, then queues seconds+1 runs at 0, 1000, 2000 ms and so on. With 3
     * seconds the label shows 3, 2 and 1, and the run at 3000 ms hides it and calls the listener.
     */
    public void start() {
        handler.removeCallbacks(tickRunnable);

        label.setText("" + seconds);
        label.setVisibility(View.VISIBLE);
        remaining = seconds;
        handler.post(tickRunnable);

        for (int s = 1; s <= seconds; s++) {
            handler.postDelayed(tickRunnable, 1000 * s);
        }
    }

    /**
     * Cancels pending ticks without calling the listener.
     */
    public void stop() {
        handler.removeCallbacks(tickRunnable);
        label.setText("");
        label.setVisibility(View.GONE);
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public void setFinishListener(FinishListener listener) {
        this.listener = listener;
    }
}

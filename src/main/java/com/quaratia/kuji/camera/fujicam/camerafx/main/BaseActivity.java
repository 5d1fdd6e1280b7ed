/*
 * Base activity that the screens extend. onCreate builds the picture repository and one rewarded
 * video, whose events are forwarded to whatever rewardedVideoAdCallback the current screen has
 * set. onResume loads a video and tells the state listener it is ready, and onPause tells it to
 * close. onDestroy stops the background thread before closing the repository. Fragments are
 * swapped into one container, and back presses go to the shown BaseFragment first.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.quaratia.kuji.camera.fujicam.camerafx.R;
import com.quaratia.kuji.camera.fujicam.camerafx.core.PictureRepository;
import com.quaratia.kuji.camera.fujicam.camerafx.stubs.RewardedVideoAd;

/**
 * Base of the app's screens: the picture repository, the fragment container, a background
 * handler, storage permission, a timed progress dialog and the rewarded video.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions; the result comes back to
     * onRequestPermissionsResult with this number.
     */
    public static final int REQUEST_STORAGE_PERMISSION = 10001;

    /**
     * Created in onCreate and closed in onDestroy, so it is usable only between the two.
     */
    public PictureRepository repository;

    /** Usage session; GalleryActivity starts it with AppSettings.usage().startSession(). */
    protected AppSettings.Session session;

    /** The shown screen's rewarded-video callback; the video's events go to whichever is set. */
    public RewardedVideoAdCallback rewardedVideoAdCallback;

    private RewardedVideoAd rewardedVideoAd;
    private Handler backgroundHandler;
    private StateListener stateListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repository = new PictureRepository(this);
        // The ad keeps one fixed forwarding callback, so screens can swap rewardedVideoAdCallback
        // at any time without touching the ad; events that arrive while no callback is set are
        // dropped.
        rewardedVideoAd = new RewardedVideoAd(new RewardedVideoAdCallback() {
            @Override
            public void onRewardedVideoAdLoaded() {
                if (rewardedVideoAdCallback != null) rewardedVideoAdCallback.onRewardedVideoAdLoaded();
            }

            @Override
            public void onRewardedVideoAdOpened() {
                if (rewardedVideoAdCallback != null) rewardedVideoAdCallback.onRewardedVideoAdOpened();
            }

            @Override
            public void onRewardedVideoStarted() {
                if (rewardedVideoAdCallback != null) rewardedVideoAdCallback.onRewardedVideoStarted();
            }

            @Override
            public void onRewardedVideoAdClosed() {
                if (rewardedVideoAdCallback != null) rewardedVideoAdCallback.onRewardedVideoAdClosed();
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                if (rewardedVideoAdCallback != null) rewardedVideoAdCallback.onRewardedVideoAdLeftApplication();
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                if (rewardedVideoAdCallback != null) rewardedVideoAdCallback.onRewardedVideoAdFailedToLoad(i);
            }

            @Override
            public void onRewarded() {
                if (rewardedVideoAdCallback != null) rewardedVideoAdCallback.onRewarded();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The shown screens have set their callbacks by now, so they hear of the loaded video.
        loadRewardedVideo();
        // Only an active listener is told, so a listener that reports inactive gets neither
        // onReady nor onClose.
        if (stateListener != null && stateListener.isActive()) {
            stateListener.onReady();
        }
    }

    @Override
    protected void onPause() {
        if (stateListener != null && stateListener.isActive()) {
            // Runs before super.onPause, mirroring onResume, where the listener runs after
            // super.onResume.
            stateListener.onClose();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (backgroundHandler != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // quitSafely, on API 18 and up, lets messages already due be handled before
                // stopping; the older quit drops all pending work.
                backgroundHandler.getLooper().quitSafely();
            } else {
                backgroundHandler.getLooper().quit();
            }
            // Cleared so a later getBackgroundHandler call starts a new thread instead of posting
            // to a stopped looper.
            backgroundHandler = null;
        }
        super.onDestroy();
        // Closed after the fragments' own onDestroy, which may still read it.
        repository.close();
    }

    /** Shows the fragment in the content container, optionally on the back stack. */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes whatever is in the container, and the tag is the class's simple name, so
        // findFragmentByTag with that name finds the shown fragment.
        transaction.replace(R.id.main_content_fragment_layout, fragment, fragment.getClass().getSimpleName());
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // commit runs the change later on the main thread, and it throws IllegalStateException
        // once the activity's state has been saved.
        transaction.commit();
    }

    /** The shown fragment handles back first; otherwise the usual back. */
    @Override
    public void onBackPressed() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_content_fragment_layout);
        // handleBackPressed returning true consumes the press; false, or a fragment that is not a
        // BaseFragment, falls through to the default back.
        if (shown instanceof BaseFragment && ((BaseFragment) shown).handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /** A handler on a thread of its own for slow work (saving, developing). */
    public Handler getBackgroundHandler() {
        // Created on first use; all work shares this one thread and runs in posting order.
        if (backgroundHandler == null) {
            HandlerThread handlerThread = new HandlerThread("background");
            handlerThread.start();
            backgroundHandler = new Handler(handlerThread.getLooper());
        }
        return backgroundHandler;
    }

    /** Nothing locks the app in this build. */
    public boolean isLocked() {
        return false;
    }

    /** Loads a new rewarded video (GalleryActivity keeps its own, empty, version). */
    public void reload() {
        loadRewardedVideo();
    }

    private void loadRewardedVideo() {
        // Skipped when the offer is off or a video is already loaded, so repeated resumes do not
        // request another video.
        if (AppSettings.isRewardEnabled() && !rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.loadAd();
        }
    }

    public boolean isRewardedVideoLoaded() {
        return rewardedVideoAd.isLoaded();
    }

    public void showRewardedVideo() {
        rewardedVideoAd.show();
    }

    /** Shows a progress dialog for the given time. */
    public void showProgress(int millis) {
        // Call on the main thread: the dialog needs it, and new Handler() binds to the calling
        // thread's looper.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.processing));
        dialog.setCancelable(false);
        dialog.show();
        // The dialog stays for the full time whatever the work does; for example, 1500 shows it
        // for 1.5 seconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The check avoids dismissing a dialog that is already gone.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }, millis);
    }

    public boolean hasStoragePermission() {
        // Checks only WRITE_EXTERNAL_STORAGE.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestStoragePermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
    }

    /** The listener is told onReady when the screen resumes and onClose when it pauses, while it is active. */
    public void setStateListener(StateListener stateListener) {
        // Replaces any earlier listener, and null stops both notifications.
        this.stateListener = stateListener;
    }
}

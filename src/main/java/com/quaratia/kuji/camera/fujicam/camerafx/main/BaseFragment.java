/*
 * Gives every fragment of the app a typed link to its BaseActivity host, set in onAttach and
 * cleared in onDetach, and routes navigation and exit through that link. One ProgressDialog is
 * created on first use, reused for later messages, and closed on detach so it does not outlive the
 * fragment. As a StateListener the fragment counts as active exactly while it is added.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments: the hosting BaseActivity (null while detached), fragment
 * navigation, back handling and a progress dialog.
 */
public class BaseFragment extends Fragment implements StateListener {

    /**
     * Non-null only between onAttach and onDetach, so showFragment and cleanupAndExit need the
     * fragment to be attached.
     */
    protected BaseActivity activity;

    private ProgressDialog progressDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException for any other kind of host, so these fragments can
        // only live in a BaseActivity.
        activity = (BaseActivity) context;
    }

    @Override
    public void onDetach() {
        // Closed before the host link is cleared, so a dialog left showing goes away together with
        // the fragment.
        hideProgressDialog();
        activity = null;
        super.onDetach();
    }

    public void showFragment(Fragment fragment, boolean addToBackStack) {
        activity.showFragment(fragment, addToBackStack);
    }

    /** Returns true when the fragment has handled the back press itself. */
    public boolean handleBackPressed() {
        return false;
    }

    /** Ads are for users without premium. */
    public boolean isAdEnabled() {
        return !AppSettings.isPremiumUser();
    }

    /** Whether the screen has room for a banner ad (no banner service in this build). */
    protected boolean hasBannerAd() {
        return isAdEnabled();
    }

    /** Leaves the screen. */
    public void cleanupAndExit() {
        activity.onBackPressed();
    }

    /** Shows the progress dialog with the message, or changes the message of the one shown. */
    public void showProgressDialog(String message) {
        if (progressDialog == null) {
            // getContext() is the host here, so this also needs the fragment to be attached. The
            // dialog cannot be cancelled by the user, so only hideProgressDialog closes it.
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public Context getAppContext() {
        Context context = getContext();
        // Returns null while detached instead of throwing.
        return context != null ? context.getApplicationContext() : null;
    }

    // StateListener: the activity calls these on resume and pause while the fragment is added.

    @Override
    public void onReady() {
    }

    @Override
    public void onClose() {
    }

    @Override
    public boolean isActive() {
        return isAdded();
    }
}

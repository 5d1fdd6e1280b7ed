/*
 * Displays one saved picture from the file path in its arguments, and one onClick switch on the
 * view id handles each button. Save and share use the displayed file; delete, after a confirm
 * dialog, removes the repository record and that file; manual editing and re-develop run only for
 * premium users, and others get the premium dialog. Re-develop decodes the unfiltered original on
 * the activity's background handler, reapplies the filters, overwrites the filtered file and
 * thumbnail and stamps the modified date. It then posts a toast, and a view reload if the shown
 * file was overwritten, to the UI thread. The reward button depends on a callback the fragment
 * installs on the activity.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main.details;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ShareEvent;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.quaratia.kuji.camera.fujicam.camerafx.R;
import com.quaratia.kuji.camera.fujicam.camerafx.data.model.ManualMode;
import com.quaratia.kuji.camera.fujicam.camerafx.main.AppSettings;
import com.quaratia.kuji.camera.fujicam.camerafx.main.BaseFragment;
import com.quaratia.kuji.camera.fujicam.camerafx.main.DialogHelper;
import com.quaratia.kuji.camera.fujicam.camerafx.main.FilterHelper;
import com.quaratia.kuji.camera.fujicam.camerafx.main.RewardedVideoAdCallback;
import com.quaratia.kuji.camera.fujicam.camerafx.main.details.crop.ProcessingFragment;
import com.quaratia.kuji.camera.fujicam.camerafx.model.Picture;
import com.quaratia.kuji.camera.fujicam.camerafx.core.PhotoUtils;
import com.quaratia.kuji.camera.fujicam.camerafx.core.PictureRepository;
import com.quaratia.kuji.camera.fujicam.camerafx.core.VoidCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Shows one stored picture full screen, with save, share, delete, re-develop, manual editing and
 * an optional rewarded-video button. The paths, id and dates are read through getArguments() under the
 * KEY_PICTURE_* keys.
 */
public class PictureDetailsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in initViews and null after onDestroyView, so code that runs later, such as the
     * re-develop task, must test it first.
     */
    private SubsamplingScaleImageView photoView;
    private View trashButton;
    private View shareButton;
    private View backButton;
    private View saveButton;
    private TextView dateView;
    private View rewardButton;
    /**
     * Kept only so onDestroyView can compare identities with the activity's field. It stays null
     * when the reward branch of initViews is skipped; the activity field is then not this
     * fragment's and is left alone.
     */
    private RewardedVideoAdCallback rewardCallback;

    private View rootView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_picture_details, container, false);

        // initViews looks up every view through rootView, so rootView must be assigned before this
        // call.
        initViews();

        return rootView;
    }

    /**
     * The shown file and the with-filter file are the processed picture, the no-filter file its
     * original.
     */
    public static BaseFragment newInstance(Picture picture) {
        PictureDetailsFragment fragment = new PictureDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("KEY_PICTURE_URL", picture.getFilePath());
        bundle.putString("KEY_PICTURE_URL_NO_FILTER", picture.getOriginalPath());
        bundle.putString("KEY_PICTURE_URL_WITH_FILTER", picture.getFilePath());
        bundle.putString("KEY_PICTURE_THUMBNAIL_URL", picture.getThumbnailPath());
        bundle.putLong("KEY_PICTURE_ID", picture.getId());
        bundle.putSerializable("KEY_PICTURE_DATE", picture.getCreatedDate());
        bundle.putSerializable("KEY_ORIGINAL_CREATION_DATE", picture.getTakenDate());
        fragment.setArguments(bundle);
        return fragment;
    }

    private void initViews() {
        // Precondition: the arguments must hold KEY_PICTURE_URL, since the path is later wrapped
        // in a File for the image uri.
        String imageUrl = getPictureUrl();

        if (AppSettings.isFeatureEnabled()){
        }


        trashButton = rootView.findViewById(R.id.trash);
        trashButton.setOnClickListener(this);

        shareButton = rootView.findViewById(R.id.share);
        shareButton.setOnClickListener(this);

        backButton = rootView.findViewById(R.id.back);
        backButton.setOnClickListener(this);

        saveButton = rootView.findViewById(R.id.save);
        saveButton.setOnClickListener(this);

        rootView.findViewById(R.id.redevelop).setOnClickListener(this);

        dateView = (TextView) rootView.findViewById(R.id.date);
        // Shows the created date (KEY_PICTURE_DATE), not the taken date, formatted by
        // PhotoUtils.formatDate.
        dateView.setText(PhotoUtils.formatDate(getPictureDate()));

        photoView = (SubsamplingScaleImageView) rootView.findViewById(R.id.photo_view);

        rootView.findViewById(R.id.manual).setOnClickListener(this);

        // The view receives a file uri and loads the image from it itself; no Bitmap of the full
        // picture is held by this fragment.
        Uri imageUri = Uri.fromFile(new File(imageUrl));
        photoView.setImage(ImageSource.uri(imageUri));

        rewardButton = rootView.findViewById(R.id.reward);

        // Premium users and a disabled reward feature both hide the button for good; no callback
        // is installed then.
        if (AppSettings.isPremiumUser() || !AppSettings.isRewardEnabled()) {
            rewardButton.setVisibility(View.GONE);
        } else {
            rewardButton.setOnClickListener(this);

            // Stay hidden until a rewarded video has been loaded
            if (!activity.isRewardedVideoLoaded()) {
                rewardButton.setVisibility(View.GONE);
            }

            // One instance goes to both the activity field, which the ad code calls, and
            // rewardCallback, which onDestroyView compares against.
            activity.rewardedVideoAdCallback = rewardCallback = new RewardedVideoAdCallback() {

                @Override
                public void onRewardedVideoAdLoaded() {
                    Log.d("onRewardedVideoAdLoaded", "Reward Loaded");
                    // Runs when a video loads while this view exists, making the button hidden
                    // above visible.
                    rewardButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onRewardedVideoAdOpened() {

                }

                @Override
                public void onRewardedVideoStarted() {

                }

                @Override
                public void onRewardedVideoAdClosed() {

                }

                @Override
                public void onRewardedVideoAdLeftApplication() {

                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int i) {

                }

                @Override
                public void onRewarded() {
                    // run() is called directly, not posted, so the toast shows on whatever thread
                    // delivers onRewarded; RewardToastTask needs that to be the main thread.
                    new RewardToastTask(PictureDetailsFragment.this).run();
                }
            };

        }

    }

    /**
     * Releases photoView and clears the field. The null check makes a second call harmless, and
     * the background re-develop task checks the field before it touches the view. The activity's
     * ad callback is dropped too while it is still this view's; initViews sets it again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (activity != null && activity.rewardedVideoAdCallback == rewardCallback) {
            activity.rewardedVideoAdCallback = null;
        }
        if (photoView != null) {
            photoView.recycle();
            photoView = null;
        }
    }

    @Override
    public void onPause() {
        // Only these four buttons are hidden while paused; onResume shows the same four again, and
        // redevelop, manual and reward keep their visibility.
        trashButton.setVisibility(View.INVISIBLE);
        saveButton.setVisibility(View.INVISIBLE);
        shareButton.setVisibility(View.INVISIBLE);
        backButton.setVisibility(View.INVISIBLE);
        super.onPause();
    }

    @Override
    public void onResume() {
        trashButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        super.onResume();
    }

    @Override
    protected boolean hasBannerAd() {
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save:

                // Saves the displayed file, which is the filtered picture, not the unfiltered
                // original.
                PhotoUtils.saveAndNotify(getPictureUrl(), getActivity(), true, true);

                break;
            case R.id.back:
                goBack();
                break;
            case R.id.manual:

                Boolean installedFromGooglePlayStore = isInstalledFromStore(activity.getApplicationContext());

                if (AppSettings.isPremiumUser()) {
                    ManualMode.onOpened();
                    // ManualMode.onOpened runs before the editor is shown. The editor gets the
                    // unfiltered original twice and rotation index 0, plus the displayed path,
                    // thumbnail path, id and both dates.
                    showFragment(ProcessingFragment.newInstance(getPictureUrlNoFilter(), 0, getPictureUrlNoFilter(), getPictureUrl(), getThumbnailUrl(), getPictureId(), getPictureDate(), getOriginalCreationDate()), true);
                } else {
                    DialogHelper.showPremiumDialog(activity);
                }

                break;
            case R.id.share:
                sharePicture();
                break;
            case R.id.redevelop:
                if (AppSettings.isPremiumUser()) {
                    redevelop();
                } else {
                    DialogHelper.showPremiumDialog(activity);
                }
                break;
            case R.id.reward:
                // The activity plays the video; a reward later arrives through
                // rewardCallback.onRewarded.
                activity.showRewardedVideo();

                break;
            case R.id.trash:
                // Read at click time and captured as final so the dialog's confirm callback can
                // use it.
                final PictureRepository repository = activity.repository;

                // deletePicture runs only from the confirm callback; the cancel callback is null.
                DialogHelper.showDeleteDialog(getContext(), new VoidCallback() {
                    @Override
                    public void onDone() {
                        deletePicture(repository);
                    }
                }, null);
                break;
        }
    }

    /**
     * True only when the installer package name reported by the PackageManager is one of the two
     * listed; an unknown installer comes back as null and gives false.
     */
    public static boolean isInstalledFromStore(Context context) {
        List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
        final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer != null && validInstallers.contains(installer);
    }

    private void redevelop() {
        DialogHelper.showConfirmDialog(getContext(), new VoidCallback() {
            @Override
            public void onDone() {

                // The progress display starts before redevelopPicture, which only posts work and
                // returns at once.
                activity.showProgress(1500);
                redevelopPicture();
            }
        }, new VoidCallback() {
            @Override
            public void onDone() {

            }
        }, R.string.redevelop, R.string.redevelop_confirm_message, R.string.redevelop);

    }

    /**
     * Does nothing when the fragment is detached (activity is null). All the heavy work runs on
     * the activity's background handler, so the UI thread is free during decoding and filtering.
     */
    private void redevelopPicture() {

        if (activity != null) {
            // The application context outlives the activity, so the success toast can still be
            // shown if the fragment is detached before the work ends.
            final Context context = activity.getApplicationContext();
            Log.d("Redevelopment", "Start");

            activity.getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {

                    // A separate repository is opened for this thread and closed once the
                    // transaction below has finished, or the original could not be decoded.
                    final PictureRepository repository = activity.repository.forDefaultRealm();

                    Log.d("Redevelopment", "Start Processing");

                    // Decodes the unfiltered original. A null result skips all processing, writes
                    // nothing and shows no toast, but the repository is still closed below.
                    Bitmap originalBitmap = PhotoUtils.decodeFile(
                            getPictureUrlNoFilter());
                    if (originalBitmap != null) {
                        // Filters are rebuilt from the original each time, so repeated re-develops
                        // do not stack effects. The date, this thread's repository and the id are
                        // passed in.
                        Bitmap redevelopedBitmap = FilterHelper.applyFilters(context, originalBitmap, getPictureDate(), repository, getPictureId());

                        // Overwrites the with-filter file, which newInstance sets to the same path
                        // as the displayed file.
                        PhotoUtils.saveBitmapToFile(getPictureUrlWithFilter(), redevelopedBitmap);

                        // A null or empty thumbnail path means no thumbnail is written; otherwise
                        // a scaled-down copy of the new bitmap replaces it.
                        if (getThumbnailUrl() != null && !getThumbnailUrl().equals("")) {
                            PhotoUtils.saveBitmapToFile(
                                    getThumbnailUrl(),
                                    FilterHelper.scaleBitmapDown(redevelopedBitmap, 400.0F));
                        }

                        repository.executeTransaction(new VoidCallback() {
                            @Override
                            public void onDone() {
                                // Runs inside the transaction; the id must match a stored picture,
                                // because getPicture's result is used directly.
                                repository.getPicture(getPictureId()).setModifiedDate(new Date());
                            }
                        });

                        // Recycled only after both files are written, since the thumbnail is
                        // scaled from this bitmap.
                        redevelopedBitmap.recycle();

//                        GC if necessary
                        Runtime.getRuntime().gc();
                        originalBitmap.recycle();

                        // Checked again because the fragment may have been detached while the work
                        // ran.
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, R.string.redevelopment_successfull, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        // The view is reloaded, on the UI thread, only when the displayed file is
                        // the one that was just overwritten.
                        if (getPictureUrl().equals(getPictureUrlWithFilter())) {
                            // The uri is built on the background thread and captured as final for
                            // the UI-thread Runnable.
                            final Uri imageUri = Uri.fromFile(new File(getPictureUrl()));

                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (photoView != null) {
                                            photoView.setImage(ImageSource.uri(imageUri));
                                        }
                                    }
                                });
                            }

                        }

                        Log.d("Redevelopment", "End Processing");
                    }
                    // Reached whether or not decoding succeeded, so the repository opened above is
                    // closed in both cases.
                    repository.close();

                }
            });
        }

    }

    private String getThumbnailUrl() {
        return getArguments() != null ? getArguments().getString("KEY_PICTURE_THUMBNAIL_URL") : null;
    }

    private void goBack() {
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * Order matters: the record and file are removed first, then goBack leaves the screen, which
     * would be left showing a deleted picture otherwise.
     */
    private void deletePicture(PictureRepository repository) {
        repository.deletePicture(getPictureId());
        deleteFile(getPictureUrl());
        goBack();
    }

    public static void deleteFile(String filePath) {
        File fdelete = new File(filePath);
        // File.delete reports failure only through its boolean result, so a missing file passes
        // without any error.
        fdelete.delete();
    }

    private void sharePicture() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");

        // The displayed, filtered file is shared; PhotoUtils.getFileUri turns its path into the
        // uri handed to the receiving app.
        shareIntent.putExtra(Intent.EXTRA_STREAM, PhotoUtils.getFileUri(activity, getPictureUrl()));


        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
        // Logged to Crashlytics Answers once the chooser is started, whether or not the user then
        // picks an app.
        Answers.getInstance().logShare(new ShareEvent());
    }

    /**
     * Like the other argument getters, this is also called from the background re-develop thread.
     */
    public String getPictureUrl() {
        return getArguments() != null ? getArguments().getString("KEY_PICTURE_URL") : null;
    }

    public String getPictureUrlNoFilter() {
        return getArguments() != null ? getArguments().getString("KEY_PICTURE_URL_NO_FILTER") : null;
    }

    public String getPictureUrlWithFilter() {
        return getArguments() != null ? getArguments().getString("KEY_PICTURE_URL_WITH_FILTER") : null;
    }

    public Date getPictureDate() {
        // The cast requires a Date (or null) under the key; newInstance stores getCreatedDate()
        // there.
        return getArguments() != null ? (Date) getArguments().getSerializable("KEY_PICTURE_DATE") : null;
    }

    public Date getOriginalCreationDate() {
        return getArguments() != null ? (Date) getArguments().getSerializable("KEY_ORIGINAL_CREATION_DATE") : null;
    }

    /**
     * A missing key gives 0, Bundle's default for getLong. The result is null only when getArguments()
     * returns null.
     */
    public Long getPictureId() {
        return getArguments() != null ? getArguments().getLong("KEY_PICTURE_ID") : null;
    }

}

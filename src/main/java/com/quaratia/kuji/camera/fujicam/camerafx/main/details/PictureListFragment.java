/*
 * Shows the stored pictures in a grid backed by repository results. The user can open a picture in
 * a full-screen pager, select several to save, share or delete, switch between original and
 * processed thumbnails, and import a photo. setupViews wires every control to onClick and builds
 * the adapter with two callbacks. A tap opens an ImageViewer whose PictureViewerOverlay actions
 * work on selectedPosition, and a selection event toggles a picture in selectedPictures, the same
 * list instance handed to the adapter. An import goes from the picker through onActivityResult and
 * the importer to onPhotoReady, which scales and rotates the bitmap and saves it on the activity's
 * background handler while the AppSettings importing flag and the processing view stay on.
 * Purchase and reward callbacks hide or show the upgrade and reward views; the purchase listener
 * is added in setupViews and removed in onDestroy under the same key.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main.details;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.media.ExifInterface;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ShareEvent;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.stfalcon.frescoimageviewer.ImageViewer;
import com.quaratia.kuji.camera.fujicam.camerafx.R;
import com.quaratia.kuji.camera.fujicam.camerafx.model.Picture;
import com.quaratia.kuji.camera.fujicam.camerafx.data.model.Adjustment;
import com.quaratia.kuji.camera.fujicam.camerafx.data.model.CropSettings;
import com.quaratia.kuji.camera.fujicam.camerafx.core.BitmapCallback;
import com.quaratia.kuji.camera.fujicam.camerafx.core.ImagePicker;
import com.quaratia.kuji.camera.fujicam.camerafx.core.KeyedCallback;
import com.quaratia.kuji.camera.fujicam.camerafx.core.ObjectCallback;
import com.quaratia.kuji.camera.fujicam.camerafx.core.PhotoUtils;
import com.quaratia.kuji.camera.fujicam.camerafx.core.PictureRepository;
import com.quaratia.kuji.camera.fujicam.camerafx.core.VoidCallback;
import com.quaratia.kuji.camera.fujicam.camerafx.main.AppSettings;
import com.quaratia.kuji.camera.fujicam.camerafx.main.BaseFragment;
import com.quaratia.kuji.camera.fujicam.camerafx.main.DialogHelper;
import com.quaratia.kuji.camera.fujicam.camerafx.main.FilterHelper;
import com.quaratia.kuji.camera.fujicam.camerafx.main.KujiApplication;
import com.quaratia.kuji.camera.fujicam.camerafx.main.MainActivity;
import com.quaratia.kuji.camera.fujicam.camerafx.main.RewardedVideoAdCallback;
import com.quaratia.kuji.camera.fujicam.camerafx.main.adapters.PictureAdapter;
import com.quaratia.kuji.camera.fujicam.camerafx.main.details.crop.ProcessingFragment;
import com.quaratia.kuji.camera.fujicam.camerafx.main.views.PictureViewerOverlay;

import io.realm.RealmResults;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PictureListFragment extends BaseFragment implements View.OnClickListener, BitmapCallback {
    private View rootView;
    private RecyclerView recyclerView;
    private PictureAdapter adapter;
    private KujiApplication app;
    private TextView filmsLabel;
    /**
     * Results shown by the adapter and the viewer; the same object as picturesResults, since
     * loadPictures assigns and returns one instance.
     */
    private RealmResults<Picture> pictures;
    /**
     * Non-null while the full-screen pager is open; the close action nulls it and clears Fresco's
     * memory caches.
     */
    private ImageViewer imageViewer;
    /**
     * Closes the overlay of the viewer opened most recently; the purchase listener calls it so a
     * user who has just become premium leaves the viewer.
     */
    private VoidCallback viewerCloseAction;

    @Override
    public void onStop() {
        super.onStop();
        // An open viewer is dismissed whenever the fragment stops.
        if (imageViewer != null) {
            imageViewer.dismiss();
        }
    }

    /**
     * Pictures picked in selection mode; the same list instance is passed to the adapter, and
     * save, share and trash act on its contents.
     */
    private List<Picture> selectedPictures = new ArrayList<>();
    private ImagePicker importer;
    private View cancelButton;
    private TextView stateLabel;
    private Boolean showOriginal = true;
    private ImageView trashButton;
    private ImageView saveButton;
    private ImageView shareButton;
    private View upgradeView;
    private View rewardView;
    /**
     * Whether the select-all button last selected everything, which decides whether the next press
     * selects or clears.
     */
    private boolean allSelected = false;
    private TextView selectAllButton;
    private ImageView settingsButton;
    private Button importButton;
    private View selectButton;
    private View backButton;
    private View processingView;
    /**
     * Pager index of the picture the viewer shows; the overlay's share, save, delete and
     * manual-process actions read it when clicked.
     */
    private int selectedPosition;
    /**
     * Id of the picture the pager last moved to; null after opening until the first image change
     * event.
     */
    private Long selectedPictureId = null;
    /**
     * Kept so that loadPictures and onDestroy can detach change listeners from the current
     * results.
     */
    private RealmResults<Picture> picturesResults;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_picture_list, container, false);
        // app must be set before setupViews, which registers the purchase listener on it.
        app = (KujiApplication) activity.getApplication();
        setupViews();

        // Pre-flips the flag so that toggleOriginal flips it back: true becomes false here and
        // true again there, which leaves showOriginal unchanged but sets the label to
        // show_original and puts the adapter in the same mode.
        showOriginal = !showOriginal;
        toggleOriginal();
        return rootView;
    }

    /**
     * Runs when a license is restored; for a premium user it hides the upgrade and reward views
     * and closes the viewer if one is open.
     */
    private VoidCallback purchaseListener = new VoidCallback() {
        @Override
        public void onDone() {
            Log.d("Purchase", "Restore license. Ui update");
            if (AppSettings.isPremiumUser()) {
                upgradeView.setVisibility(View.GONE);
                rewardView.setVisibility(View.GONE);

                //Close image viewer
                if (imageViewer != null && viewerCloseAction != null) {
                    viewerCloseAction.onDone();
                }
            }
        }
    };

    private void setupViews() {
        // Registered under the key that onDestroy removes.
        app.addListener("PictureListFragment", purchaseListener);
        // The importer reports picked photos back to this fragment through onPhotoReady;
        // onActivityResult forwards activity results to it.
        importer = new ImagePicker(getContext(), this, this);
        // Adds 20 pixels of top padding when there is no status bar inset or the user is premium.
        if (!AppSettings.hasStatusBarInset() || AppSettings.isPremiumUser()) {
            rootView.setPadding(0, 20, 0, 0);
        }

        rootView.findViewById(R.id.back).setOnClickListener(this);

        processingView = rootView.findViewById(R.id.processing);

        rewardView = rootView.findViewById(R.id.reward);
        // The reward button is clickable only for non-premium users with rewards enabled, is
        // hidden unless the activity is locked, and is shown later by RewardListener when an ad
        // loads.
        if (!AppSettings.isPremiumUser() && AppSettings.isRewardEnabled()) {
            rewardView.setOnClickListener(this);
            if (!activity.isLocked()) rewardView.setVisibility(View.GONE);

            activity.rewardedVideoAdCallback = new RewardListener(this);
        } else {
            rewardView.setVisibility(View.GONE);
        }

        upgradeView = rootView.findViewById(R.id.upgrade);
        upgradeView.setOnClickListener(this);
        if (AppSettings.isPremiumUser()) {
            upgradeView.setVisibility(View.GONE);
        }

        trashButton = (ImageView) rootView.findViewById(R.id.trash);
        saveButton = (ImageView) rootView.findViewById(R.id.save);
        saveButton.setOnClickListener(this);
        shareButton = (ImageView) rootView.findViewById(R.id.share);
        shareButton.setOnClickListener(this);

        importButton = (Button) rootView.findViewById(R.id.import_button);
        importButton.setOnClickListener(this);

        // The importing flag lives in AppSettings, so a recreated view still shows the progress
        // view while a save from onPhotoReady is pending.
        if (AppSettings.isImportRunning()) {
            processingView.setVisibility(View.VISIBLE);
        }

        stateLabel = (TextView) rootView.findViewById(R.id.state);
        settingsButton = (ImageView) rootView.findViewById(R.id.settings);

        cancelButton = rootView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        selectAllButton = (TextView) rootView.findViewById(R.id.select_all);
        selectAllButton.setOnClickListener(this);

        selectButton = rootView.findViewById(R.id.select);
        backButton = rootView.findViewById(R.id.back);

        selectButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        rootView.findViewById(R.id.redevelop).setOnClickListener(this);

        trashButton.setOnClickListener(this);
        stateLabel.setOnClickListener(this);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        filmsLabel = (TextView) rootView.findViewById(R.id.films_production_label);

        GridLayoutManager mLayoutManager;

        // Six columns in landscape, three in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLayoutManager = new GridLayoutManager(getContext(), 6);
        } else {
            mLayoutManager = new GridLayoutManager(getContext(), 3);
        }

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setVisibility(View.VISIBLE);

        pictures = loadPictures();
        // The first callback handles a tap at an adapter position; the second toggles one picture
        // in the selection.
        adapter = new PictureAdapter(getContext(), pictures, selectedPictures, new KeyedCallback<String>() {
            @Override
            public void onEntry(Long position, String key) {
                // Opening the viewer drops any multi-selection.
                selectedPictures.clear();
                selectedPosition = position.intValue();
                // Reset so the delete action can tell that the pager has not moved yet.
                selectedPictureId = null;

                Log.d("Position", "" + position.intValue());
                final PictureViewerOverlay view = new PictureViewerOverlay(activity);

                final List<Uri> images = new ArrayList<>();

                // URIs follow the order of pictures, so pager index i always refers to
                // pictures.get(i).
                for (Picture picture : pictures) {
                    images.add(Uri.fromFile(new File(picture.getFilePath())));
                }

                // Closes the pager, nulls the field so later checks see no viewer, and frees
                // Fresco's memory caches; does nothing if the viewer is already closed.
                final VoidCallback closeAction = new VoidCallback() {
                    @Override
                    public void onDone() {
                        if (imageViewer != null) {
                            imageViewer.close();
                            imageViewer = null;

                            Fresco.getImagePipeline().clearMemoryCaches();
                        }
                    }
                };

                Uri[] imagesArray = new Uri[pictures.size()];
                images.toArray(imagesArray);

                imageViewer = new ImageViewer.Builder<>(getContext(), imagesArray)
                        .setStartPosition(position.intValue())
                        .hideStatusBar(true)
                        .setOverlayView(view)
                        .setImageChangeListener(new ImageViewer.OnImageChangeListener() {
                            @Override
                            public void onImageChange(int i) {
                                // An index past the end means the results have shrunk under the
                                // pager, so the viewer closes; otherwise the current id and
                                // position are recorded for the overlay actions.
                                if (i >= pictures.size()) {
                                    closeAction.onDone();
                                } else {
                                    selectedPictureId = pictures.get(i).getId();
                                    selectedPosition = i;
                                }
                            }
                        })
                        .show();

                // The overlay actions are set after show(), and each reads selectedPosition at
                // click time rather than the start position.
                view.setCloseAction(closeAction);

                view.setShareAction(new VoidCallback() {
                    @Override
                    public void onDone() {
                        sharePicture(pictures.get(selectedPosition));
                    }
                });
                view.setSaveAction(new VoidCallback() {
                    @Override
                    public void onDone() {
                        String filePath = pictures.get(selectedPosition).getFilePath();
                        PhotoUtils.saveAndNotify(filePath, getAppContext(), true, true);
                    }
                });
                view.setDeleteAction(new VoidCallback() {
                    @Override
                    public void onDone() {
                        // Once the user confirms, the picture to delete is chosen and removed.
                        DialogHelper.showDeleteDialog(getContext(), new VoidCallback() {
                            @Override
                            public void onDone() {
                                Picture picture;
                                // position is the start index captured when the viewer opened. If
                                // that was the last item, the picture is looked up by
                                // selectedPictureId, and a toast shows an error if the pager never
                                // reported a change; otherwise the current pager position is used.
                                // Example: with 5 pictures opened at index 4, 4+1 >= 5 takes the
                                // id branch.
                                if (position + 1 >= pictures.size()) {
                                    if (selectedPictureId != null) {
                                        picture = activity.repository.getPicture(selectedPictureId);
                                    } else {
                                        Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                } else {
                                    picture = pictures.get(selectedPosition);
                                }
                                // Once the files and the record are gone, deletePicture closes the
                                // viewer through closeAction.
                                deletePicture(activity.repository, picture, closeAction);
                            }
                        }, null);
                    }
                });
                view.setManualProcessAction(new VoidCallback() {
                    @Override
                    public void onDone() {
                        // Manual processing is for premium users only; others get the upgrade
                        // dialog.
                        if (AppSettings.isPremiumUser()) {
                            Adjustment.onManualProcess();

                            final Picture picture = pictures.get(selectedPosition);
                            // Crop settings stored under the negated picture id are deleted in a
                            // transaction before ProcessingFragment opens with the picture's
                            // paths, id and dates.
                            final CropSettings cropSettings = activity.repository.getSettings(-picture.getId());
                            if (cropSettings != null) {
                                activity.repository.executeTransaction(new VoidCallback() {
                                    @Override
                                    public void onDone() {
                                        cropSettings.deleteRecord();
                                    }
                                });
                            }
                            showFragment(ProcessingFragment.newInstance(picture.getOriginalPath(), 0, picture.getOriginalPath(), picture.getFilePath(), picture.getThumbnailPath(),
                                    picture.getId(), picture.getCreatedDate(), picture.getTakenDate()), true);

                            // The viewer's close() runs 200 ms after the processing fragment is shown.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    imageViewer.close();
                                }
                            }, 200);
                        } else {
                            DialogHelper.showUpgrade(activity);
                        }
                    }
                });

                // Replaced on every tap, so it always targets the most recent overlay.
                viewerCloseAction = new VoidCallback() {
                    @Override
                    public void onDone() {
                        view.close();
                    }
                };
            }
        }, new ObjectCallback() {
            @Override
            public void onEvent(Object event) {
                // The toggle uses List.contains and remove, which compare through Picture.equals.
                if (selectedPictures.contains(event)) {
                    selectedPictures.remove(event);
                } else {
                    selectedPictures.add((Picture) event);
                }
                updateActionColors();

            }
        });

        recyclerView.setAdapter(adapter);
    }

    /**
     * Action icons are gray when nothing is selected and white otherwise; every selection change
     * calls this to keep them in step.
     */
    private void updateActionColors() {
        if (selectedPictures.size() == 0) {
            trashButton.setColorFilter(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.gray), PorterDuff.Mode.SRC_IN);
            saveButton.setColorFilter(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.gray), PorterDuff.Mode.SRC_IN);
            shareButton.setColorFilter(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.gray), PorterDuff.Mode.SRC_IN);
        } else {
            trashButton.setColorFilter(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
            saveButton.setColorFilter(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
            shareButton.setColorFilter(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Every result is passed on, and the importer decides whether it applies.
        importer.onActivityResult(requestCode, resultCode, resultData);
    }

    private RealmResults<Picture> loadPictures() {
        // The previous results have removeAllChangeListeners() called on them before being
        // replaced, as onDestroy does.
        if (picturesResults != null) {
            picturesResults.removeAllChangeListeners();
        }

        picturesResults = activity.repository.getPictures();
        return picturesResults;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                //When you are in the root of an activity, then back should open main activity
                if (activity.isTaskRoot()) {
                    Intent intent = new Intent(activity, MainActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing MainActivity
                    // in the task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(intent);
                } else {
                    activity.onBackPressed();
                }
                break;
            case R.id.cancel:
                exitSelectionMode();
                break;
            case R.id.import_button:
                importer.pick();
                break;
            case R.id.reward:
                activity.reload();
                break;
            case R.id.save:
                DialogHelper.confirmSave(getContext(), new VoidCallback() {
                    @Override
                    public void onDone() {
                        // Saves the processed file of every selected picture, then leaves
                        // selection mode.
                        for (Picture picture : selectedPictures) {
                            PhotoUtils.saveAndNotify(picture.getFilePath(), getAppContext(), true, true);
                        }
                        selectedPictures.clear();
                        exitSelectionMode();
                    }
                }, null);
                break;
            case R.id.select:
                // Entering selection mode swaps the toolbar to cancel, select-all and the three
                // actions, and forces original thumbnails whatever showOriginal holds.
                backButton.setVisibility(View.GONE);
                selectButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                selectAllButton.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.GONE);
                trashButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                importButton.setVisibility(View.GONE);

                if (adapter != null) {
                    adapter.setShowOriginal(true);
                    adapter.notifyDataSetChanged();
                }
                break;
            case R.id.select_all:
                // The first press copies every current result into selectedPictures and the second
                // empties it; both redraw the grid and recolor the actions.
                if (!allSelected) {
                    selectedPictures.clear();

                    for (Picture pic : picturesResults) {
                        selectedPictures.add(pic);
                    }
                    adapter.notifyDataSetChanged();
                    selectAllButton.setText(R.string.deselect_all);
                    updateActionColors();
                    allSelected = true;
                } else {
                    selectedPictures.clear();
                    adapter.notifyDataSetChanged();
                    selectAllButton.setText(R.string.select_all);
                    allSelected = false;
                    updateActionColors();
                }
                break;
            case R.id.settings:
                DialogHelper.showSettings(activity, null, null, true, false);
                break;
            case R.id.share:
                // One chooser intent carries all selected files as URIs from PhotoUtils, and the
                // list is built before the selection is cleared. With nothing selected, an empty
                // stream list is still sent.
                ArrayList<Uri> uris = new ArrayList<>(selectedPictures.size());
                final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("image/jpeg");

                for (Picture picture : selectedPictures) {
                    uris.add(PhotoUtils.getFileUri(activity, picture.getFilePath()));
                }

                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(intent, getString(R.string.share)));
                Answers.getInstance().logShare(new ShareEvent());

                // Selection ends as soon as the chooser starts, not when the share completes.
                selectedPictures.clear();
                exitSelectionMode();
                break;
            case R.id.state:
                onStateClicked();
                break;
            case R.id.trash:
                DialogHelper.showDeleteDialog(getContext(), new VoidCallback() {
                    @Override
                    public void onDone() {
                        // All record deletions run in one repository transaction; each picture's
                        // files are removed before its record, and null entries or null paths are
                        // skipped.
                        activity.repository.executeTransaction(new VoidCallback() {
                            @Override
                            public void onDone() {
                                for (Picture picture : selectedPictures) {
                                    if (picture != null) {
                                        if (picture.getFilePath() != null) {
                                            PictureDetailsFragment.deleteFile(picture.getFilePath());
                                        }

                                        if (picture.getOriginalPath() != null) {
                                            PictureDetailsFragment.deleteFile(picture.getOriginalPath());
                                        }

                                        if (picture.getThumbnailPath() != null) {
                                            PictureDetailsFragment.deleteFile(picture.getThumbnailPath());
                                        }

                                        picture.deleteRecord();
                                    }
                                }
                                selectedPictures.clear();

                                // The adapter refresh and the exit from selection mode happen
                                // inside the transaction callback.
                                recyclerView.getAdapter().notifyDataSetChanged();
                                exitSelectionMode();
                            }
                        });
                    }
                }, null);
                break;
            case R.id.upgrade:
                DialogHelper.showUpgrade(activity);
                break;
        }
    }

    /**
     * Restores the normal toolbar and the thumbnails that showOriginal names. It clears the selection
     * and the select-all state itself, so callers that cleared the selection already are unaffected.
     */
    private void exitSelectionMode() {
        backButton.setVisibility(View.VISIBLE);
        selectButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        selectAllButton.setVisibility(View.GONE);
        selectAllButton.setText(R.string.select_all);
        allSelected = false;
        settingsButton.setVisibility(View.VISIBLE);
        trashButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        importButton.setVisibility(View.VISIBLE);

        if (adapter != null) {
            // Puts the adapter back in the user's chosen thumbnail mode after selection mode
            // forced originals.
            adapter.setShowOriginal(showOriginal);
            adapter.notifyDataSetChanged();
        }
        selectedPictures.clear();
    }

    private void toggleOriginal() {
        // Flips the mode, then updates the label and the adapter; setupViews must have created
        // both first.
        showOriginal = !showOriginal;
        if (showOriginal) {
            stateLabel.setText(R.string.show_original);
        } else {
            stateLabel.setText(R.string.show_processed);
        }
        adapter.setShowOriginal(showOriginal);
        adapter.notifyDataSetChanged();
    }

    private void onStateClicked() {
        // Only premium users can switch between original and processed thumbnails.
        if (AppSettings.isPremiumUser()) {
            toggleOriginal();
        } else {
            DialogHelper.showUpgrade(activity);
        }
    }

    @Override
    public void onDestroy() {
        // removeAllChangeListeners() is called only while the repository is still open.
        if (picturesResults != null && activity.repository.isOpen()) {
            picturesResults.removeAllChangeListeners();
        }

        super.onDestroy();
        // Detaches the adapter and removes the listener key registered in setupViews.
        recyclerView.setAdapter(null);
        app.removeListener("PictureListFragment");
    }

    // imported image selected
    @Override
    public void onPhotoReady(Bitmap unscaledBitmap, ExifInterface exif) {
        // Dimensions are read before anything can be recycled.
        int originalWidth = unscaledBitmap.getWidth();
        int originalHeight = unscaledBitmap.getHeight();

        Bitmap scaledBitmap;

        // Target size: 1440 when small-image mode is off; in small-image mode, 2000 when memory is
        // short, 4000 when the longest side exceeds 4000, and otherwise the bitmap is kept as it
        // is. Example: a 6000x4000 bitmap in small-image mode with free memory goes to
        // scaleBitmapDown with 4000.
        if (!AppSettings.isSmallImageMode()) {
            scaledBitmap = FilterHelper.scaleBitmapDown(unscaledBitmap, 1440f);
        } else if (!FilterHelper.hasFreeMemory()) {
            scaledBitmap = FilterHelper.scaleBitmapDown(unscaledBitmap, 2000f);
        } else if (Math.max(originalWidth, originalHeight) > 4000) {
            scaledBitmap = FilterHelper.scaleBitmapDown(unscaledBitmap, 4000f);
        } else {
            scaledBitmap = unscaledBitmap;
        }

        // The source is recycled only when scaling produced a new bitmap, because recycling the
        // bitmap still in use would break the save.
        if (scaledBitmap != unscaledBitmap) {
            unscaledBitmap.recycle();
        }

        int rotationAmount;
        // A missing tag reads as normal. Every other orientation, including the EXIF mirrored
        // ones, gives 0 with no mirroring.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationAmount = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationAmount = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationAmount = 270;
                break;
            default:
                rotationAmount = 0;
        }


        final PictureRepository repository = activity.repository;
        final Context context = activity.getApplicationContext();

        Date dt = null;
        String photoDate = null;
        if (photoDate != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd hh:mm:ss");
            try {
                dt = dateFormat.parse(photoDate);
                System.out.println("Date ->" + dt);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        Log.d("Import", "Photo Date " + photoDate);

        Log.d("Import", "Image  Selected");
        // Set before the background work starts and cleared in the save callback, or at once when
        // there is no bitmap. setupViews reads it to keep the progress view showing.
        AppSettings.setImporting(true);
        processingView.setVisibility(View.VISIBLE);
        Log.d("Import", "Image  Selected");

        // If scaling returns null, the flag and the progress view are reset at once and a save
        // error is shown.
        if (scaledBitmap == null) {
            AppSettings.setImporting(false);
            processingView.setVisibility(View.GONE);
            Toast.makeText(context, R.string.picture_save_error, Toast.LENGTH_SHORT).show();
        } else {
            final Bitmap finalScaledBitmap = scaledBitmap;
            final int finalRotationAmount = rotationAmount;
            final Date finalDt = dt;

            // Rotation and saving run on the activity's background handler; the final copies carry
            // the values into the runnable.
            activity.getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    Log.d("Import", "Start Processing");

                    Bitmap rotated = FilterHelper.rotateBitmapJni(finalRotationAmount, finalScaledBitmap, false);

                    // The done callback clears the importing flag on its own thread, then, only if
                    // activity is still set, moves to the UI thread for the toast and the progress
                    // view.
                    MainActivity.saveCapturedPicture(rotated, context, repository, null, new VoidCallback() {
                        @Override
                        public void onDone() {
                            AppSettings.setImporting(false);
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getContext(), R.string.import_successful, Toast.LENGTH_SHORT).show();
                                        processingView.setVisibility(View.GONE);
                                        recyclerView.scrollToPosition(1);
                                    }
                                });
                            }
                        }
                    }, finalDt);
                    Log.d("Import", "End Processing");
                }
            });
        }
    }

    private void sharePicture(Picture picture) {
        // Sends one picture's file as a URI through a chooser and logs a share event; the viewer
        // overlay's share action uses it.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        Uri fileUri = PhotoUtils.getFileUri(activity, picture.getFilePath());
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);

        startActivity(Intent.createChooser(intent, getString(R.string.share)));
        Answers.getInstance().logShare(new ShareEvent());
    }

    /**
     * A null picture only runs the callback; otherwise the processed, original and thumbnail files
     * are deleted, then the record by id, then the callback runs.
     */
    private void deletePicture(final PictureRepository repository, final Picture picture, final VoidCallback callback) {

        if (picture == null) {
            callback.onDone();
        } else {
            if (picture.getFilePath() != null) {
                deleteFile(picture.getFilePath());
            }

            if (picture.getOriginalPath() != null) {
                deleteFile(picture.getOriginalPath());
            }

            if (picture.getThumbnailPath() != null) {
                deleteFile(picture.getThumbnailPath());
            }

            repository.deletePicture(picture.getId());
            callback.onDone();
        }
    }

    public static void deleteFile(String filePath) {
        // The result of File.delete() is ignored, so a missing file raises no error.
        File file = new File(filePath);
        file.delete();
    }

    // Rewarded video callbacks; shows the reward button once a video is loaded
    static class RewardListener implements RewardedVideoAdCallback {
        /**
         * Strong reference to the fragment whose reward view it shows.
         */
        final PictureListFragment fragment;

        RewardListener(PictureListFragment fragment) {
            this.fragment = fragment;
        }

        public void onRewardedVideoAdLoaded() {
            Log.d("onRewardedVideoAdLoaded", "Reward Loaded");
            // A loaded ad never shows the button to premium users.
            if (!AppSettings.isPremiumUser())
                fragment.rewardView.setVisibility(View.VISIBLE);
        }

        public void onRewardedVideoAdOpened() {

        }

        public void onRewardedVideoStarted() {

        }

        public void onRewardedVideoAdClosed() {

        }

        public void onRewardedVideoAdLeftApplication() {

        }

        public void onRewardedVideoAdFailedToLoad(int i) {

        }

        public void onRewarded() {
            // Shows the reward toast by calling RewardToastRunnable's run() directly.
            new RewardToastRunnable(this).run();
        }
    }
}

/*
 * Lets the user crop and rotate one picture, then writes the crop to the final url and stores the
 * crop settings. The source comes from a file path or a content uri in the arguments, together
 * with its EXIF data, which is copied onto the saved file. Saved settings are read under the
 * picture id and its negation, with the negated record holding the edits. The ratio, reset and
 * crop-window callbacks share the reset button and ratio tint state: fixing a ratio shows reset
 * and tints the button accent, while moving the window or pressing reset hides reset and greys it.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main.details.crop;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quaratia.kuji.camera.fujicam.camerafx.R;
import com.quaratia.kuji.camera.fujicam.camerafx.data.model.AspectRatio;
import com.quaratia.kuji.camera.fujicam.camerafx.data.model.CropSettings;
import com.quaratia.kuji.camera.fujicam.camerafx.main.BaseFragment;
import com.quaratia.kuji.camera.fujicam.camerafx.main.DialogHelper;
import com.quaratia.kuji.camera.fujicam.camerafx.main.FilterHelper;
import com.quaratia.kuji.camera.fujicam.camerafx.main.views.manual.CropImageView;
import com.quaratia.kuji.camera.fujicam.camerafx.core.PhotoUtils;
import com.quaratia.kuji.camera.fujicam.camerafx.core.ValueCallback;
import com.quaratia.kuji.camera.fujicam.camerafx.core.VoidCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class PrepareFragment extends PictureBaseFragment implements View.OnClickListener {

    private View rootView;
    private CropImageView cropView;

    private ImageView ratioButton;
    private View resetButton;

    /**
     * The last rectangle reported by the crop-window listener; it is fed back into the view by
     * applyCropRect.
     */
    private Rect cropRect;

    private Bitmap sourceBitmap;
    /**
     * Read from the same source as the bitmap so its tags can be copied onto the saved crop.
     */
    private ExifInterface exifSource;

    private CropSettings cropSettings;
    /**
     * When no edited record exists, cropSettings refers to this same object, and onClick tells the
     * two cases apart by that identity.
     */
    private CropSettings originalCropSettings;
    /**
     * Index into FilterHelper.aspectRatios of the last ratio picked in the dialog; passed to the
     * dialog as the current choice.
     */
    private int ratioIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_prepare, container, false);

        initViews();

        return rootView;
    }

    private void initViews() {
        cropView = (CropImageView) rootView.findViewById(R.id.cropImageView);
        ratioButton = (ImageView) rootView.findViewById(R.id.ratio);
        ratioButton.setOnClickListener(this);

        rootView.findViewById(R.id.next).setOnClickListener(this);
        rootView.findViewById(R.id.rotate_left).setOnClickListener(this);

        resetButton = rootView.findViewById(R.id.reset);
        resetButton.setOnClickListener(this);

        rootView.findViewById(R.id.cancel).setOnClickListener(this);

        try {
            // A file path takes priority; without one the parcelable uri from the arguments is
            // used.
            sourceBitmap = MediaStore
                    .Images.Media.getBitmap(getActivity().getContentResolver(), getPictureUrl() != null ? Uri.parse("file://" + getPictureUrl()) : getPictureUri());

            if (getPictureUrl() != null) {
                exifSource = new ExifInterface(getPictureUrl());
            } else {
                // The EXIF data is read from a separate stream that is closed right after
                // ExifInterface has parsed it.
                InputStream exifStream = getContext().getContentResolver().openInputStream(getPictureUri());
                exifSource = new ExifInterface(exifStream);
                exifStream.close();
            }

            cropView.setImageBitmap(sourceBitmap, exifSource);

            AspectRatio aspectRatio = cropView.getAspectRatio();
            // Slot 0 of the shared static aspectRatios array is replaced with this picture's own
            // ratio, so the default and reset choice matches the image.
            FilterHelper.aspectRatios[0] = aspectRatio;
        } catch (Exception e) {
            e.printStackTrace();
            onLoadFailed();
        }

        cropView.setAspectRatio(FilterHelper.aspectRatios[0].getRatioX(), FilterHelper.aspectRatios[0].getRatioY());
        setupCropView();

        // Edited crop settings are stored under the negated picture id
        originalCropSettings = activity.repository.getSettings(getPictureId());
        cropSettings = activity.repository.getSettings(-getPictureId());

        // With no edited record yet, the unedited settings are shown.
        if (cropSettings == null) {
            cropSettings = originalCropSettings;
        }

        if (cropSettings != null) {
            cropView.setCroppingBorders(cropSettings);
            // Turned off so the stored borders stay in place instead of a fresh initial selection.
            cropView.setActiveInitialSelection(false);

            if (cropSettings.getRotation() != null) {
                rotation = cropSettings.getRotation();
                // The stored rotation is applied in one step, and the rotation field starts from
                // it so later turns add on.
                cropView.rotateImage(rotation);
            }

        }
    }

    private void setupCropView() {
        cropView.setFixedAspectRatio(true);
        applyRatio(FilterHelper.aspectRatios[0]);
        cropView.setActiveInitialSelection(true);

        // Any change of the crop window drops the fixed ratio, hides reset, greys the ratio button
        // and writes the rectangle back to the view.
        cropView.setOnCropWindowChangedListener(new ValueCallback<Rect>() {
            @Override
            public void onValue(Rect rect) {
                cropRect = rect;
                resetButton.setVisibility(View.GONE);
                ratioButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.gray), PorterDuff.Mode.SRC_IN);
                cropView.setFixedAspectRatio(false);
                applyCropRect();
            }
        });
    }

    private void applyCropRect() {
        cropView.setCropRect(cropRect);
    }

    public static BaseFragment newInstance(final String selectedImageUrl, String finalUrl, String thumbnailUrl, Long id, Date pictureDate, Date originalCreationDate) {
        PrepareFragment fragment = new PrepareFragment();
        Bundle bundle = new Bundle();
        bundle.putString("KEY_PICTURE_URL", selectedImageUrl);
        bundle.putString("KEY_PICTURE_FINAL_URL", finalUrl);
        bundle.putString("KEY_PICTURE_THUMBNAIL_URL", thumbnailUrl);
        bundle.putLong("KEY_PICTURE_ID", id);
        bundle.putSerializable("KEY_PICTURE_DATE", pictureDate);
        bundle.putSerializable("KEY_ORIGINAL_CREATION_DATE", originalCreationDate);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public boolean isAdEnabled() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                cleanupAndExit();
                break;
            case R.id.next:
                final Rect cropped = cropView.getCroppedRect();
                final Bitmap croppedImage = cropView.getCroppedImage();

                final int[] actualRect = cropView.getActualCropRect();

                // A fresh record is made when nothing is stored yet or cropSettings still points
                // at the unedited object: a copy of it, or a blank one, under the negated id,
                // stored by saveSettings. An already stored edited record is changed inside
                // executeTransaction instead.
                if (cropSettings == null || cropSettings == originalCropSettings) {
                    cropSettings = originalCropSettings == null ? new CropSettings() : new CropSettings(originalCropSettings);
                    cropSettings.setPictureId(-getPictureId());
                    saveCropSettings(cropped, actualRect);
                    activity.repository.saveSettings(cropSettings);
                } else {
                    activity.repository.executeTransaction(new VoidCallback() {
                        @Override
                        public void onDone() {
                            saveCropSettings(cropped, actualRect);
                        }
                    });
                }

                // The crop is written to the final url; a failure copying EXIF tags is ignored, so
                // the image is kept without them.
                File saved = PhotoUtils.saveBitmapToFile(getFinalUrl(), croppedImage);
                try {
                    PhotoUtils.copyExifTags(exifSource, saved);
                } catch (IOException ignored) {
                }

                // Recycled once the file is written; cleanupAndExit then recycles the source
                // bitmap.
                croppedImage.recycle();

                cleanupAndExit();
                break;
            case R.id.ratio:
                DialogHelper.showRatioDialog(getContext(), ratioIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The ratio is applied first and the index recorded after, so the dialog
                        // opens on it next time.
                        applyRatio(FilterHelper.aspectRatios[which]);
                        ratioIndex = which;
                    }
                });
                break;
            case R.id.reset:
                // Back to the initial selection with slot 0, the picture's own ratio; applyRatio
                // shows reset and tints the button, and the two lines after it undo that.
                cropView.setActiveInitialSelection(true);
                cropView.setFixedAspectRatio(false);
                applyRatio(FilterHelper.aspectRatios[0]);
                resetButton.setVisibility(View.GONE);
                ratioButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.gray), PorterDuff.Mode.SRC_IN);
                break;
            case R.id.rotate_left:
                rotate(90);
                break;
        }
    }

    /**
     * setupCropView resets the selection before each turn. Only the 90 degree step is passed to
     * the view, while rotation keeps the total mod 360: 270 + 90 gives 0.
     */
    private void rotate(int degrees) {
        setupCropView();
        rotation += degrees;
        rotation %= 360;
        cropView.rotateImage(degrees);
    }

    /**
     * The view-space rectangle is always stored; the actual-crop fields change only when the view
     * returns an array, read as left, top, right, bottom.
     */
    private void saveCropSettings(Rect cropped, int[] actualRect) {
        cropSettings.setTop(cropped.top);
        cropSettings.setBottom(cropped.bottom);
        cropSettings.setRight(cropped.right);
        cropSettings.setLeft(cropped.left);

        if (actualRect != null) {
            cropSettings.setActualCropLeft(actualRect[0]);
            cropSettings.setActualCropTop(actualRect[1]);
            cropSettings.setActualCropRight(actualRect[2]);
            cropSettings.setActualCropBottom(actualRect[3]);
        }

        cropSettings.setRotation(rotation);
    }

    @Override
    public void cleanupAndExit() {
        sourceBitmap.recycle();
        activity.onBackPressed();
    }

    /**
     * Locks the crop window to the given ratio, shows reset and tints the ratio button accent to
     * mark a fixed ratio.
     */
    private void applyRatio(AspectRatio aspectRatio) {
        resetButton.setVisibility(View.VISIBLE);
        cropView.setFixedAspectRatio(true);
        cropView.setAspectRatio(aspectRatio.getRatioX(), aspectRatio.getRatioY());
        ratioButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
    }
}

/*
 * Lets a fragment pick an image from the device and turns the choice into a Bitmap plus EXIF data
 * for a BitmapCallback. pick asks for read-storage permission through requestPermission, then
 * launchPicker opens a system picker. The host must route that picker's result into
 * onActivityResult, which decodes the chosen Uri and calls the callback. If the permission is not
 * yet held, the grant arrives through the host's own permission-result handling rather than here,
 * so onGranted is not run in that case.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.quaratia.kuji.camera.fujicam.camerafx.R;
import com.quaratia.kuji.camera.fujicam.camerafx.main.BaseFragment;

import java.io.IOException;
import java.io.InputStream;

public class ImagePicker {

    private final Context context;
    private final BaseFragment host;
    private final BitmapCallback callback;

    protected String pendingMimeType;

    public ImagePicker(Context context, BaseFragment host, BitmapCallback callback) {
        this.context = context;
        this.host = host;
        this.callback = callback;
    }

    /**
     * On API levels below 23 onGranted runs at once. From 23 up it runs only when the permission
     * is already held; otherwise a request is sent with the given code.
     */
    public void requestPermission(int code, String permission, VoidCallback onGranted) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(context, permission);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // after an earlier denial the reason is shown before the permission is requested again
                if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(host.getActivity(), permission)) {
                    Toast.makeText(host.getContext(), R.string.storage_permission_not_granted, Toast.LENGTH_SHORT).show();
                }
                host.requestPermissions(new String[]{permission}, code);
            } else {
                onGranted.onDone();
            }
        } else {
            onGranted.onDone();
        }
    }

    public void launchPicker(String mime) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(mime);
        // Request code 10002 is the one onActivityResult matches, so changing either one alone
        // drops the picked image.
        host.startActivityForResult(intent, 10002);
    }

    public void setPendingMimeType(String mime) {
        pendingMimeType = mime;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 10002:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Only a RESULT_OK for request 10002 with non-null data is handled;
                        // cancels and other codes are ignored without calling back.
                        if (data != null) {
                            Uri selectedImage = data.getData();
                            try {
                                Bitmap bmp = MediaStore.Images.Media.getBitmap(host.getActivity().getContentResolver(), selectedImage);
                                // EXIF is read from a separate stream opened on the same Uri,
                                // after the full bitmap has been decoded.
                                InputStream exifStream = context.getContentResolver().openInputStream(selectedImage);
                                android.support.media.ExifInterface exif = new android.support.media.ExifInterface(exifStream);
                                exifStream.close();
                                callback.onPhotoReady(bmp, exif);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(host.getContext(), R.string.failed_to_import_photo, Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                }
                break;
        }
    }

    protected void pickWithPermission(final String mime) {
        // Permission request code 10003 is kept separate from the picker's 10002.
        requestPermission(10003, Manifest.permission.READ_EXTERNAL_STORAGE, new VoidCallback() {
            @Override
            public void onDone() {
                setPendingMimeType(mime);
                launchPicker(mime);
            }
        });
    }

    public void pick() {
        pickWithPermission("image/*");
    }


}

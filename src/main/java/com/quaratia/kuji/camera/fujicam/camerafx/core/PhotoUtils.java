/*
 * Static helpers for file, image and timing work: encoding bitmaps to JPEG and writing them under
 * the app's pictures folder, copying finished files into the public Pictures/KujiCam folder and
 * asking the media scanner to index them, copying EXIF tags between images, angle normalisation,
 * and small date, duration and countdown formatters. The save path runs saveBitmap or saveJpeg
 * into writeBytes, then saveAndNotify calls exportToGallery, copyFile and scanMedia. The class has
 * no fields, so no state is kept between calls.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.quaratia.kuji.camera.fujicam.camerafx.R;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PhotoUtils {


    /**
     * Updates tvCountdown once a second for millis milliseconds with whatever the supplier returns
     * at that tick. The returned timer is already started, and the caller cancels it to stop the
     * updates early.
     */
    public static CountDownTimer startCountdown(Activity activity, final TextView tvCountdown, final long millis, final Supplier<String> resourceStringSupplier) {
        CountDownTimer countDown = new CountDownTimer(millis, 1000) {
            public void onTick(long millisUntilFinished) {
                tvCountdown.setText(resourceStringSupplier.get());
            }

            public void onFinish() {
            }
        }.start();
        return countDown;
    }

    public static String formatDate(Date date) {
        // Day, short month name and four-digit year, then the hour on the 12-hour clock and the
        // minute, with no AM/PM marker, in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm");
        return sdf.format(date);
    }

    public static Uri getFileUri(Activity activity, String filename) {
        // The authority string must equal the one declared for the FileProvider in the manifest,
        // or getUriForFile throws.
        return android.support.v4.content.FileProvider.getUriForFile(activity, "com.quaratia.kuji.camera.fujicam.camerafx.GenericFileProvider", new File(filename));
    }

    /**
     * Copies the whole Realm into export.realm in the external cache and returns a content Uri for
     * sharing it, or null if the copy fails.
     */
    public static Uri exportRealm(Realm realm, Activity activity) {
        File file = null;
        try {
            // Any previous export.realm is deleted first, so writeCopyTo always starts with no file at
            // that path.
            file = new File(activity.getExternalCacheDir(), "export.realm");
            file.delete();
            realm.writeCopyTo(file);
        } catch (io.realm.internal.IOException e) {
            e.printStackTrace();
            return null;
        }
        return android.support.v4.content.FileProvider.getUriForFile(activity, "com.quaratia.kuji.camera.fujicam.camerafx.GenericFileProvider", file);
    }

    /**
     * Encodes at JPEG quality 90 and replaces any file at path. Write errors are only logged, so
     * the returned File may be empty or missing.
     */
    public static File saveBitmapToFile(String path, Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        byte[] data = bytes.toByteArray();
        File file = new File(path);
        file.delete();

        return writeBytes(data, file);
    }

    public static String currentTimestamp() {
        // 24-hour fields joined by dashes, with no spaces or colons, so the result can go straight
        // into a file name.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        return formatter.format(new Date());
    }

    public static File saveJpeg(Context context, String timestamp, byte[] byteArray, boolean cropped) {
        // For example, a timestamp T with cropped true gives KUJICAM_T_developed.jpg inside the
        // KujiCam folder from getAlbumDir; an existing file of that name is overwritten.
        File outputFile = new File(getAlbumDir(context, "KujiCam"), "KUJICAM_" + timestamp + (cropped ? "_developed" : "") + ".jpg");

        return writeBytes(byteArray, outputFile);
    }

    public static File saveBitmap(Context context, String timestamp, Bitmap bitmap, boolean cropped) {

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        byte[] byteArray = os.toByteArray();

        return saveJpeg(context, timestamp, byteArray, cropped);
    }

    /**
     * Writes all bytes and returns outputFile whether or not the write worked; failures go to
     * Crashlytics instead of being thrown. The finally block closes the stream when write throws
     * before the close inside the try.
     */
    private static File writeBytes(byte[] byteArray, File outputFile) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(outputFile);
            outputStream.write(byteArray);
            outputStream.close();
        } catch (IOException e) {
            com.crashlytics.android.Crashlytics.log(1, "Cannot write to " + outputFile, e.getMessage());
        } finally {
            if (outputStream != null)
                try {
                    outputStream.close();
                } catch (IOException e) {
                    com.crashlytics.android.Crashlytics.log(1, "Cannot close file " + outputFile, e.getMessage());
                }
        }
        return outputFile;
    }

    public static File getAlbumDir(Context context, String fileName) {
        // Get the app's own pictures directory on external storage.
        File file = null;
        file = new File(context.getExternalFilesDir(
                Environment.DIRECTORY_PICTURES), fileName);


        // mkdirs also returns false when the directory already exists, so this log line appears on
        // later calls too and does not stop the method.
        if (!file.mkdirs() ) {
            Log.e("LOG_TAG", "Directory not created");
        }
        return file;
    }

    public static void scanMedia(Uri uri, Context context) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(uri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Copies source into the public Pictures/KujiCam folder under the same name, creating the
     * folder if needed; copyFile overwrites an existing file of that name.
     */
    public static File exportToGallery(File source) throws IOException {
        File externalDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File exportDir = new File(externalDirectory, "KujiCam/");
        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }

        File destination = new File(exportDir, source.getName());
        try {
            destination.createNewFile();
            copyFile(source, destination);
        } catch (IOException e) {
            throw e;
        }
        return destination;
    }

    /**
     * Streams in 1024-byte chunks until read reports end of file; try-with-resources closes both
     * streams even when a copy step throws.
     */
    public static void copyFile(File source, File destination) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE already granted: when it is missing the method only shows a
     * toast and never requests it. With withFeedback false no success toast shows; otherwise
     * singlePicture picks between the single and the plural message.
     */
    public static void saveAndNotify(String path, Context context, boolean singlePicture, boolean withFeedback) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, R.string.storage_permission_not_granted, Toast.LENGTH_SHORT).show();
        } else {
            File source = new File(path);
            try {
                File destination = PhotoUtils.exportToGallery(source);
                PhotoUtils.scanMedia(Uri.fromFile(destination), context);
                if (withFeedback && singlePicture) {
                    Toast.makeText(context, R.string.picture_saved, Toast.LENGTH_SHORT).show();
                } else if (withFeedback) {
                    Toast.makeText(context, R.string.photos_saved_message, Toast.LENGTH_SHORT).show();
                }
            } catch (IOException e) {
                // A full disk is recognised only by this text in the exception message. Any other
                // I/O error is wrapped with the permission state and path, logged to Crashlytics
                // and shown as a generic error.
                if (e.getMessage().contains("No space left on device")) {
                    Toast.makeText(context, context.getString(R.string.not_enough_free_space), Toast.LENGTH_SHORT).show();
                } else {
                    String info = "Has write permission= " + (android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) + "\n"
                            + "url= " + path;
                    io.realm.internal.IOException exc = new io.realm.internal.IOException(info, e);
                    exc.printStackTrace();
                    com.crashlytics.android.Crashlytics.logException(exc);
                    Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    /**
     * Returns whatever BitmapFactory decodes from the file; a missing file is only logged, not
     * thrown.
     */
    public static Bitmap decodeFile(String path) {
        File f = new File(path);
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Shifts angleToNormalize by whole turns to lie near reference, comparing two candidates: the
     * angle in reference's 360-degree block and the one a block below. For reference 400 and angle
     * 90 the block is 1, so 450 (distance 50) wins over 90 (distance 310). For reference 370 and
     * angle 350 the lower candidate 350 (distance 20) beats 710.
     */
    public static Integer normalizeAngle(Integer angleToNormalize, Integer reference) {
        int angleDividableBy360 = (reference - reference % 360) / 360;
        int actualAngle = angleToNormalize % 360;

        Integer normalizedAngle = actualAngle;

        int middleDiff = Math.abs(reference - (actualAngle + angleDividableBy360 * 360));
        int lessDiff = Math.abs(reference - (actualAngle + ((angleDividableBy360 - 1) * 360)));

        if (middleDiff < lessDiff) {
            normalizedAngle = normalizedAngle + (angleDividableBy360 * 360);
        } else {
            normalizedAngle = normalizedAngle + ((angleDividableBy360 - 1) * 360);
        }
        return normalizedAngle;
    }

    /**
     * Reads each listed tag from oldExif and writes the present ones into newFile's EXIF, leaving
     * absent tags untouched. saveAttributes then rewrites the file.
     */
    public static void copyExifTags(android.support.media.ExifInterface oldExif, File newFile) throws IOException {
        String[] toCopy = new String[]{
                "ColorSpace",
                "CFAPattern",
                "BrightnessValue",
                "ApertureValue",
                "DateTime",
                "DateTimeDigitized",
                "ExposureTime",
                "Flash",
                "FocalLength",
                "GPSAltitude",
                "GPSAltitudeRef",
                "GPSDateStamp",
                "GPSLatitude",
                "GPSLatitudeRef",
                "GPSLongitude",
                "GPSLongitudeRef",
                "GPSProcessingMethod",
                "GPSTimeStamp",
                "ImageLength",
                "ImageWidth",
                "ISOSpeedRatings",
                "Make",
                "Model",
                "SubSecTime",
                "DateTimeDigitized",
                "WhiteBalance",
        };
        ExifInterface newExif = new ExifInterface(newFile.getAbsolutePath());
        for (int i = 0; i < toCopy.length; i++) {
            String oldValue = oldExif.getAttribute(toCopy[i]);
            if (oldValue != null) {
                newExif.setAttribute(toCopy[i], oldValue);
            }
        }
        newExif.saveAttributes();
    }

    /**
     * Sets the Software tag to the app name and rewrites the file's EXIF block.
     */
    public static void writeSoftwareTag(File f, Context context, Location lastLocation) throws IOException {
        ExifInterface newExif = new ExifInterface(f.getAbsolutePath());
        newExif.setAttribute(ExifInterface.TAG_SOFTWARE, context.getString(R.string.app_name));
        newExif.saveAttributes();
    }

    /**
     * Bytes of heap the runtime has claimed minus its free part, or -1 if reading them throws.
     */
    public static long getUsedMemory() {
        Long usedMemory = -1L;
        try {
            Runtime runtime = Runtime.getRuntime();
            long totalMemory = runtime.totalMemory();
            long freeMemory = runtime.freeMemory();
            usedMemory= (totalMemory - freeMemory);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return usedMemory;
    }

    /**
     * Returns a new Calendar one hour after startMillis in the default time zone.
     */
    public static Calendar addHourFrom(long startMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startMillis);
        calendar.add(Calendar.MINUTE, 60);
        return calendar;
    }

    /**
     * Splits millis into whole hours, minutes and seconds, dropping the remainder. 3,725,000 ms
     * gives 1 h; the 125,000 ms left give 2 min and 5 s, so the result is "01: 02: 05". Hours are
     * not capped, so long spans print more than two digits.
     */
    public static String formatDuration(long millis) {
        long hour = millis / (60*60*1000);
        long min = (millis - (hour*60*60*1000)) / (60*1000);
        long sec = (millis - (hour*60*60*1000) - (min * 60*1000)) / (1000);
        String h = String.format("%02d", hour);
        String m = String.format("%02d", min);
        String s = String.format("%02d", sec);
        return h + ": " + m+ ": " + s;
    }

}

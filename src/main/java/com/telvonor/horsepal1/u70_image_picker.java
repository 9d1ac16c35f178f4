/*
 * pickImage launches a chooser for the gallery with the camera offered beside it, and
 * getImageFromResult turns the answer into a Bitmap. For a Uri, it reads the picture's bounds
 * first and picks a power-of-two sample size against the floor set by setMinQuality. It then
 * decodes again with that sample size.
 */
package com.telvonor.horsepal1;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Photo picking for the stable, horse and horse document screens: pickImage opens a chooser between
 * the gallery and the camera, and the caller's onActivityResult hands the answer to
 * getImageFromResult.
 */
public class u70_image_picker {

    /** The request code the callers' onActivityResult handles as the picked image. */
    public static final int REQUEST_CODE = 9999;

    private static int min_width = 1;
    private static int min_height = 1;

    /** A large picture is decoded sub-sampled, but never below this size. */
    public static void setMinQuality(int width, int height) {
        // Clamped to 1 because a floor of 0 would keep the doubling loop in getImageFromResult
        // going without end.
        min_width = Math.max(width, 1);
        min_height = Math.max(height, 1);
    }

    public static void pickImage(Activity activity, String title) {
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        Intent chooser = Intent.createChooser(gallery, title);
        // The camera intent is offered as an extra entry in the same chooser, so both answers
        // arrive under REQUEST_CODE.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        activity.startActivityForResult(chooser, REQUEST_CODE);
    }

    /**
     * The gallery answers with the picture's Uri; the camera, asked for no output file, with a small
     * bitmap in the "data" extra. Null for another request, a cancelled pick or an unreadable picture.
     */
    public static Bitmap getImageFromResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        Uri uri = data.getData();
        if (uri == null) {
            Bundle extras = data.getExtras();
            Object thumbnail = extras == null ? null : extras.get("data");
            return thumbnail instanceof Bitmap ? (Bitmap) thumbnail : null;
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // This pass reads only the size into bounds and returns no bitmap. The Uri is opened
            // again for the real decode because this stream is consumed.
            bounds.inJustDecodeBounds = true;
            decode(activity, uri, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample while both halved sides stay at or above the floor: 4000x3000
            // with a floor of 1000x1000 stops at 2, decoding 2000x1500.
            while (bounds.outWidth / (options.inSampleSize * 2) >= min_width
                    && bounds.outHeight / (options.inSampleSize * 2) >= min_height) {
                options.inSampleSize *= 2;
            }
            return decode(activity, uri, options);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap decode(Activity activity, Uri uri, BitmapFactory.Options options) throws IOException {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}

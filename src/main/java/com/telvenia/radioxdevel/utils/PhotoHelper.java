package com.telvenia.radioxdevel.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gets a photo for a fragment: from the camera when the device has one, otherwise picked from the
 * gallery. Also saves photos into the app's pictures, where the gallery finds them, and lays a
 * logo over a photo.
 */
public class PhotoHelper {

    private static final String TAG = PhotoHelper.class.getSimpleName();
    private static final String AUTHORITY = "com.telvenia.radiobahia.provider";
    private static final int MAX_SIZE = 2048;

    public static final int REQUEST_TAKE_PHOTO = 4491;
    public static final int REQUEST_PICK_IMAGE = 4492;

    private final Fragment fragment;

    public PhotoHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    private File cameraFile() {
        return new File(fragment.getContext().getExternalCacheDir(), "camera_photo.jpg");
    }

    public void takePhoto() {
        Context context = fragment.getContext();
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, AUTHORITY, cameraFile()));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            fragment.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            fragment.startActivityForResult(intent, REQUEST_PICK_IMAGE);
        }
    }

    /**
     * The photo a result delivered, or null when there is none or it cannot be read.
     */
    public PickedImage getPickedImage(int requestCode, int resultCode, Intent data) {
        Uri uri = requestCode == REQUEST_TAKE_PHOTO ? Uri.fromFile(cameraFile())
                : data != null ? data.getData() : null;
        if (resultCode != android.app.Activity.RESULT_OK || uri == null) return null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(uri, options);
            options.inSampleSize = AppUtils.calculateInSampleSize(options, MAX_SIZE, MAX_SIZE);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = decode(uri, options);
            return bitmap != null ? new PickedImage(bitmap) : null;
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        try (InputStream in = fragment.getContext().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * Writes the photo as a JPEG into the app's pictures and has the media scanner add it to the
     * gallery. Returns the file, or null when it cannot be written.
     */
    public static File saveBitmap(Bitmap bitmap, Context context) {
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "photo_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return null;
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, new String[]{"image/jpeg"}, null);
        return file;
    }

    public static void openInGallery(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(context, AUTHORITY, file), "image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * A copy of the photo with the overlay drawn centred along its bottom edge.
     */
    public static Bitmap overlayBitmap(Bitmap base, Bitmap overlay) {
        Bitmap result = base.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(overlay, (base.getWidth() - overlay.getWidth()) / 2f,
                base.getHeight() - overlay.getHeight(), null);
        return result;
    }

    public static class PickedImage {
        private final Bitmap bitmap;

        PickedImage(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}

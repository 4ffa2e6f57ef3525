/*
 * Static helpers for color arithmetic, dip-to-pixel conversion, a two-pass scaled bitmap download,
 * a day-key to tab-name lookup, bitmap sharing through a FileProvider, progress bar restyling and
 * connectivity checks. getBitmapFromUrl relies on calculateInSampleSize to pick its downscale, and
 * isNetworkAvailable calls isInternetReachable after checking the active network. Some helpers
 * read static colors from MainActivity or the screen size from RadioTelveniaApplication at call
 * time.
 */
package com.telvenia.radioxdevel.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.ProgressBar;

import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUtils {
  private static final String TAG = AppUtils.class.getSimpleName();

  /**
   * Multiplies red, green and blue by factor, rounding and capping at 255, and keeps alpha; e.g.
   * red 200 gives 100 at factor 0.5 and 255 (from 300) at factor 1.5.
   */
  public static int darkenColor(int color, float factor){
    int a = Color.alpha(color);
    int r = Color.red(color);
    int g = Color.green(color);
    int b = Color.blue(color);

    return Color.argb(a,
        Math.min(Math.round(r * factor), 255),
        Math.min(Math.round(g * factor), 255),
        Math.min(Math.round(b * factor), 255));
  }

  /**
   * Scales by the screen's horizontal physical dpi over the 160 dpi baseline, so 10 dips at an
   * xdpi of 320 give 20 pixels.
   */
  public static int dpToPixels(Context context, int sizeInDips) {
    return Math.round(sizeInDips * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
  }

  /**
   * options must already hold the image size from a bounds-only decode. For 4000x3000 asked down
   * to 1000x700, the halves 2000x1500 still meet the request at 1 and 2 but not at 4 (375 < 700),
   * giving 4 and a 1000x750 decode; an image already within the request gives 1.
   */
  public static int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight) {
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {
      final int halfHeight = height / 2;
      final int halfWidth = width / 2;

      // Calculate the largest inSampleSize value that is a power of 2 and keeps both
      // height and width larger than the requested height and width.
      while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
        inSampleSize *= 2;
      }
    }

    return inSampleSize;
  }

  /**
   * Target size is the screen size. Returns null on any IOException, after disconnecting.
   */
  public static Bitmap getBitmapFromUrl(String url) {
    int reqWidth = RadioTelveniaApplication.getScreenWidth();
    int reqHeight = RadioTelveniaApplication.getScreenHeight();

    Log.d(TAG, "getBitmapFromURL reqWidth 1 " + url + " " + reqWidth + " " + reqHeight);

    HttpURLConnection connection = null;
    try {
      // Replaces the calling thread's StrictMode policy with one that permits everything, so the
      // blocking network reads below raise no StrictMode penalty; the policy stays on that thread
      // after return.
      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
      StrictMode.setThreadPolicy(policy);

      URL urlObj = new URL(url);
      connection = (HttpURLConnection)urlObj.openConnection();
      connection.setDoInput(true);
      connection.connect();

      InputStream inStream = connection.getInputStream();

      // First decode with inJustDecodeBounds=true to check dimensions
      final BitmapFactory.Options options = new BitmapFactory.Options();
      // Bounds-only pass: decodeStream fills outWidth and outHeight and returns no bitmap, but
      // consumes the stream.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeStream(inStream, null, options);

      // Calculate inSampleSize
      options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
      Log.d(TAG, "getBitmapFromURL inSampleSize " + options.inSampleSize);

      // Decode bitmap with inSampleSize set
      options.inJustDecodeBounds = false;
      inStream.close();

      // A second request to the same URL supplies a fresh stream for the real decode, so each
      // image costs two downloads and both responses must carry the same image; a failed decode
      // returns null without an exception.
      connection = (HttpURLConnection)urlObj.openConnection();
      connection.setDoInput(true);
      inStream = connection.getInputStream();

      Bitmap bitmap = BitmapFactory.decodeStream( inStream, null, options);
      inStream.close();
      connection.disconnect();

      return bitmap;

    } catch (IOException e) {
      Log.d(TAG, "getBitmapFromURL 4 ");
      // Disconnecting also closes the stream left open by the failure.
      if (connection != null) connection.disconnect();

      return null;
    }
  }

  /**
   * Diagonal gradient from MainActivity's bright accent at top-left to its secondary accent at
   * bottom-right.
   */
  public static GradientDrawable createGradientDrawable() {
    int[] colors = {MainActivity.accentBrightColor, MainActivity.secondaryAccentColor};
    return new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
  }

  /**
   * Expects a lowercase three-letter day key, and the planning tab names array must list Monday
   * through Sunday in order. Any other key, such as "Mon", falls back to the first entry, and a
   * null day throws NullPointerException from the string switch.
   */
  public static String getTabNameForDay(Context context, String day) {
    String tabName;
    String[] tabNames = context.getResources().getStringArray(R.array.planning_fragment_tab_names);

    switch( day ) {
      case "mon": {
        tabName = tabNames[0];
        break;
      }
      case "tue": {
        tabName = tabNames[1];
        break;
      }
      case "wed": {
        tabName = tabNames[2];
        break;
      }
      case "thu": {
        tabName = tabNames[3];
        break;
      }
      case "fri": {
        tabName = tabNames[4];
        break;
      }
      case "sat": {
        tabName = tabNames[5];
        break;
      }
      case "sun": {
        tabName = tabNames[6];
        break;
      }
      default: {
        tabName = tabNames[0];
      }
    }

    return tabName;
  }

  public static void shareBitmap(Context context, Bitmap bitmap, String title) {
    if( bitmap != null ) {
      // Shrinks so the longer side is at most 1024 pixels, keeping the aspect: 2048x1536 gives
      // ratio 2 and 1024x768, while 800x600 gives ratio 0.78, raised to 1 so the size is
      // unchanged.
      double ratio = (double)Math.max(bitmap.getWidth(), bitmap.getHeight()) / (double)1024;

      if (ratio < 1)
        ratio = 1;

      int width  = (int)((double)bitmap.getWidth() / ratio);
      int height = (int)((double)bitmap.getHeight() / ratio);

      Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

      try {
        // Each call overwrites the same tmp_share.png in the external cache.
        File file = new File(context.getExternalCacheDir(),"tmp_share.png");
        try (FileOutputStream fOut = new FileOutputStream(file)) {
          scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
          fOut.flush();
        }

        file.setReadable(true, false);

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_TEXT, title);
        // getUriForFile throws unless the authority matches a FileProvider configured for this
        // file's location; the catch below only logs that.
        intent.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(context,"com.telvenia.radiobahia.provider",file));
        intent.setType("image/png");

        context.startActivity(Intent.createChooser(intent, context.getString(R.string.photo_dialog_share_selfie)));
      } catch (Exception e) {
        Log.e(TAG, e.toString());
      }
    }
  }

  public static void styleProgressBar(ProgressBar progressBar, int progressColor, int backgroundColor) {
    // The cast requires the bar's progress drawable to be a LayerDrawable, and mutate keeps these
    // layer changes from reaching other bars that share its state.
    LayerDrawable layerDrawable = (LayerDrawable) progressBar.getProgressDrawable();
    layerDrawable.mutate();

    // Corner radius of 4 dips from the density bucket, e.g. 12 pixels at 480 dpi; the eight values
    // are the x and y radii of the four corners.
    float pixels = progressBar.getContext().getResources().getDisplayMetrics().densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT * 4.0F;
    float[] roundRadius = new float[]{pixels,pixels,pixels,pixels,pixels,pixels,pixels,pixels};

    RoundRectShape roundRectShape = new RoundRectShape(roundRadius, null, null);
    ShapeDrawable backgroundShapeDrawable = new ShapeDrawable(roundRectShape);
    backgroundShapeDrawable.getPaint().setColor(backgroundColor);

    layerDrawable.setDrawableByLayerId(android.R.id.background, backgroundShapeDrawable);

    RoundRectShape progressRoundRectShape = new RoundRectShape(roundRadius, null, null);
    ShapeDrawable progressShapeDrawable = new ShapeDrawable(progressRoundRectShape);
    progressShapeDrawable.getPaint().setColor(progressColor);

    // Clipping horizontally from the left makes the bar's level reveal the progress color left to
    // right.
    ClipDrawable progressClipDrawable =
            new ClipDrawable(progressShapeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);

    layerDrawable.setDrawableByLayerId(android.R.id.progress, progressClipDrawable);

    progressBar.setProgressDrawable(layerDrawable);
  }

  public static boolean isNetworkAvailable(Context context) {
    // True only for an active Wi-Fi or mobile network that is connected or connecting and also
    // answers the ping; any other type, or no active network, gives false. The ping blocks the
    // caller until the process exits.
    ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

    // if no network is available networkInfo will be null otherwise check if we are connected
    if (activeNetworkInfo != null) {
      switch (activeNetworkInfo.getType()) {
          case ConnectivityManager.TYPE_WIFI: {
            if( (activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED ||
                 activeNetworkInfo.getState() == NetworkInfo.State.CONNECTING) &&
                 isInternetReachable() ) {
              return true;
            }

            return false;
          }
          case ConnectivityManager.TYPE_MOBILE: {
            if( (activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED ||
                 activeNetworkInfo.getState() == NetworkInfo.State.CONNECTING) &&
                 isInternetReachable() ) {
              return true;
            }

            return false;
          }
          default: return false;
      }
    }

    return false;
  }

  /**
   * Scales only alpha, rounding: alpha 255 at factor 0.5 becomes 128 (from 127.5), while red,
   * green and blue are kept.
   */
  public static int fadeColor(int color, float factor) {
    int a = Math.round(Color.alpha(color) * factor);
    int r = Color.red(color);
    int g = Color.green(color);
    int b = Color.blue(color);
    return Color.argb( Math.min(a, 255), Math.min(r, 255), Math.min(g, 255),Math.min(b, 255));
  }

  private static boolean isInternetReachable() {
    Runtime runtime = Runtime.getRuntime();

    try {
      // Sends one echo request to the host set by "radio.ping.host" (this machine by default).
      // Exit code 0 means a reply came back.
      Process mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 " + System.getProperty("radio.ping.host", "127.0.0.1"));
      try {
        // Blocks until ping exits; a failure to start it or an interrupt while waiting counts as
        // unreachable.
        return (mIpAddrProcess.waitFor() == 0);
      } finally {
        // Closes the process's pipes.
        mIpAddrProcess.destroy();
      }
    }
    catch ( IOException | InterruptedException e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * True unless the package manager reports no package by that name; GET_ACTIVITIES only adds
   * activity details to the result, which is not read.
   */
  public static boolean isPackageInstalled(Context context, String packagename) {
    PackageManager pm = context.getPackageManager();
    boolean installed = true;

    try {
      pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
    }
    catch (PackageManager.NameNotFoundException e) {
      installed = false;
    }

    return installed;
  }
}

/*
 * Shows a splash screen while the application's radio fetch runs, and reacts to the outcome
 * through static methods that reach the live screen via instance. On success the fetch calls
 * launchMainActivity, which opens the main screen and finishes the splash. On failure the fetch
 * calls showLoadError, which replaces the spinner with a message and a retry dialog whose retry
 * button fetches again.
 */
package com.telvenia.radioxdevel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.telvenia.radiobahia.R;

public class SplashActivity extends AppCompatActivity {

    private static final String LOG_TAG = "SplashActivity";

    /**
     * Static so the application's network callbacks can reach the live splash screen; it is null
     * until onCreate runs and again once that screen is destroyed.
     */
    private static SplashActivity instance;

    /**
     * Hides the spinner and shows the failure title before the dialog appears. When instance is
     * null, findViewById throws and the catch only logs, so no dialog appears.
     */
    public static void showLoadError(Context context) {
        try {
            ProgressBar progressBar = (ProgressBar) instance.findViewById(R.id.splash_progress_bar);
            progressBar.setVisibility(View.INVISIBLE);
            AppCompatTextView loadingTextView = (AppCompatTextView) instance.findViewById(R.id.splash_loading_textview);
            loadingTextView.setText(R.string.splash_dialog_title);
            showRetryDialog(context);
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    private static void showRetryDialog(final Context context) {
        // The dialog is built only while the splash screen exists and is not finishing.
        if (instance != null && !instance.isFinishing()) {
            // The dialog cannot be cancelled, so the user must pick one button. Retry restores the
            // spinner and repeats the fetch, whose callbacks come back here or to
            // launchMainActivity. Close finishes the screen and ends the process.
            new android.support.v7.app.AlertDialog.Builder(instance)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.splash_dialog_title)
                    .setMessage(R.string.splash_dialog_check_connection_msg)
                    .setPositiveButton(R.string.splash_dialog_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ProgressBar progressBar = (ProgressBar) instance.findViewById(R.id.splash_progress_bar);
                            progressBar.setVisibility(View.VISIBLE);
                            AppCompatTextView loadingTextView = (AppCompatTextView) instance.findViewById(R.id.splash_loading_textview);
                            loadingTextView.setText(R.string.loading);
                            RadioTelveniaApplication.fetchRadioResult(context);
                        }
                    })
                    .setNegativeButton(R.string.splash_dialog_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            instance.finish();
                            System.exit(0);
                        }
                    })
                    .setCancelable(false)
                    .create().show();
        }
    }

    public static void launchMainActivity() {
        try {
            Log.d(LOG_TAG, "IsCarUiMode 3");
            // Starts the main screen only when MainActivity has no instance, so a second
            // successful fetch does not open it twice. The portrait lock set in onCreate is lifted
            // first. If instance is null, the catch ends the process.
            if (MainActivity.getInstance() == null) {
                Log.d(LOG_TAG, "IsCarUiMode 4");
                instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                Intent mainActivityIntent = new Intent(instance, MainActivity.class);
                instance.startActivity(mainActivityIntent);
                instance.finish();
            }
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, e.toString());
            System.exit(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // In car mode the task is sent to the back before the layout is built.
        if (MyAndroidAutoMusicService.isRunningInCarMode(this)) {
            Log.d(LOG_TAG, "car step 6 IsCarUiMode 2");
            moveTaskToBack(true);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Set after setContentView so the static methods find the views they look up.
        instance = this;
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared only while it still points to this screen, so destroying an older splash does
        // not null out a newer one.
        if (instance == this) instance = null;
        super.onDestroy();
    }
}

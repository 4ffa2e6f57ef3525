/*
 * Shows no screen of its own: it routes a notification or car launch to the right activity and
 * always finishes at once. As task root, with nothing below it in the task, it starts
 * SplashActivity. Otherwise it brings MainActivity to the front outside car mode and opens nothing
 * in car mode.
 */
package com.telvenia.radioxdevel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class NotificationPlayerActivity extends AppCompatActivity {

    private static final String TAG = NotificationPlayerActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        Log.d(TAG,"car step 4 "+ MyAndroidAutoMusicService.isRunningInCarMode(this));
        if (isTaskRoot()) {
            Log.d(TAG, "car step 5a");
            intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
        } else {
            if (!MyAndroidAutoMusicService.isRunningInCarMode(this)) {
                Log.d(TAG, "car step 5b");
                intent = new Intent(this, MainActivity.class);
                // REORDER_TO_FRONT moves an existing MainActivity up instead of creating a second
                // one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                startActivity(intent);
            }
        }
        finish();
    }
}

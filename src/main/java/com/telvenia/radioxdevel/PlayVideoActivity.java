/*
 * Plays a live video stream full screen in a VideoView held in a static field, so one view can
 * outlive an activity instance and be reused by the next. onCreate reads the stream URL from the
 * AppConfig extra and attaches the view. Once the player is prepared, it cancels the audio
 * notification and stops PlayFragment's audio service before starting the video. The static
 * playingBeforePause flag links onPause to onPostResume, which restarts or finishes the screen.
 */
package com.telvenia.radioxdevel;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.utils.TlsSocketFactory;

import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class PlayVideoActivity extends AppCompatActivity {

    public final static String TAG = PlayVideoActivity.class.getSimpleName();
    public static VideoView videoView;
    private String videoUrl;
    /**
     * Holds three states read by onPostResume: null, true or false.
     */
    public static Boolean playingBeforePause;
    private LinearLayout videoLayout;


    public static void setPlayingBeforePause(Boolean playingBeforePause) {
        PlayVideoActivity.playingBeforePause = playingBeforePause;
    }

    public static Boolean getPlayingBeforePause() {
        return playingBeforePause;
    }

    public void startVideo() {
        videoView.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_play_video);
        // A flag left by an earlier visit must not finish or start this new screen.
        playingBeforePause = null;
        // The intent must carry an AppConfig under "VideoLive". If it is absent, videoLive is null and
        // this line throws.
        AppConfig videoLive = (AppConfig) getIntent().getSerializableExtra("VideoLive");
        this.videoUrl = videoLive.streamUrl;
        videoLayout = (LinearLayout) findViewById(R.id.PlayVideoActivity_video_layout);
        MediaController mediaController = new MediaController(this);
        // A view left by an earlier instance is reused as it is, keeping that instance's context
        // until the listeners below are set again.
        if(videoView == null){
            videoView = new VideoView(this) {
                @Override
                public boolean canPause() {
                    return true;
                }

                @Override
                public void setVideoURI(Uri uri) {
                    super.setVideoURI(uri);
                    try {
                        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                        keyStore.load(null, null);
                        TlsSocketFactory sf = new TlsSocketFactory(keyStore);
                        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                        sf.install();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        // addView needs the shared view to have no parent; removeAllViews in onPause detaches it
        // for the next attach.
        videoLayout.addView(videoView);
        videoView.setVideoURI(Uri.parse(this.videoUrl));
        mediaController.setMediaPlayer(videoView);
        videoView.setMediaController(mediaController);
        mediaController.requestFocus();
        // Returns false for every event, so only the visibility changes are made and the player's
        // default info handling is kept.
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                    Log.d(TAG,"setOnInfoListener MEDIA_INFO_VIDEO_RENDERING_START");
                    videoLayout.setVisibility(LinearLayout.VISIBLE);
                }
                // The layout is hidden from buffering start to buffering end, and it is also shown
                // on the first rendered frame.
                if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
                    Log.d(TAG, "setOnInfoListener MEDIA_INFO_BUFFERING_START");
                    videoLayout.setVisibility(LinearLayout.INVISIBLE);
                }
                if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
                    Log.d(TAG, "setOnInfoListener MEDIA_INFO_BUFFERING_END");
                    videoLayout.setVisibility(LinearLayout.VISIBLE);
                }
                if (MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING == what) {
                    Log.d(TAG, "setOnInfoListener MEDIA_INFO_VIDEO_NOT_PLAYING");
                }
                if (MediaPlayer.MEDIA_ERROR_TIMED_OUT == what) {
                    Log.d(TAG, "setOnInfoListener MEDIA_ERROR_TIMED_OUT");
                }
                if (MediaPlayer.MEDIA_ERROR_IO == what) {
                    Log.d(TAG, "setOnInfoListener MEDIA_ERROR_IO");
                }
                if (MediaPlayer.MEDIA_ERROR_SERVER_DIED == what) {
                    Log.d(TAG, "setOnInfoListener MEDIA_ERROR_SERVER_DIED");
                }
                if (MediaPlayer.MEDIA_ERROR_MALFORMED == what) {
                    Log.d(TAG, "setOnInfoListener MEDIA_ERROR_MALFORMED");
                }
                return false;
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Audio is stopped only once the video is ready, so a stream that never prepares
                // leaves the radio playing.
                PlayFragment.cancelNotification(getApplicationContext());
                stopService(new Intent(getApplicationContext(), PlayFragment.PlayService.class));
                startVideo();
            }
        });
    }

    @Override
    protected void onPause() {
        // Recorded before stopPlayback, after which isPlaying would report false.
        playingBeforePause = videoView.isPlaying();
        Log.d(TAG,"PlayVideoActivity onPause "+ playingBeforePause);
        videoView.stopPlayback();
        // Detaching here lets onCreate or onPostResume attach the same view again.
        videoLayout.removeAllViews();
        super.onPause();
    }

    /**
     * A view this screen created is dropped with it, unless another screen has taken it up, so no
     * later screen reuses a view bound to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (videoView != null && videoView.getContext() == this && videoView.getParent() == null) {
            videoView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Null on the first resume after onCreate, so nothing happens then. After a pause, true
        // re-attaches and starts the view, and false closes the screen; for example, a video that
        // was not playing when the user left ends this activity on return.
        Boolean wasPlaying = getPlayingBeforePause();
        if (wasPlaying != null) {
            if (wasPlaying) {
                videoLayout.removeAllViews();
                videoLayout.addView(videoView);
                startVideo();
            } else {
                finish();
            }
        }
    }
}

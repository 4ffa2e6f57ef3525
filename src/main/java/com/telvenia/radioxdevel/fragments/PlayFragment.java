/*
 * Runs the player screen for live audio channels, podcasts and live video channels, playing audio
 * through the BASS library and video through a shared VideoView. A play request goes from
 * togglePlayback to openStream, which runs UrlStreamLoader on a worker thread.
 * UrlStreamLoader.open takes a ticket from streamRequestCount, creates the stream, binds the BASS
 * syncs and starts the polling timerRunnable plus the metadata, progress and logo-rotation loop
 * threads; a lock per loop keeps at most one of each running. Sync callbacks and Volley listeners
 * feed song data back through fetchSongInfo and setLogo, which flip the cover and refresh the
 * title views. Much state is static and shared with other screens and the nested PlayService,
 * among it channelHandle, the podcast selection in PodcastDetailsFragment, stationName,
 * currentSong and the cover and logo bitmaps. onCreateView must run before any playback, since it
 * binds every view and calls initBass, which builds timerRunnable.
 */
package com.telvenia.radioxdevel.fragments;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.un4seen.bass.BASS;
import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MyAndroidAutoMusicService;
import com.telvenia.radioxdevel.PlaybackControls;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.Planning;
import com.telvenia.radioxdevel.model.RadioResult;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.utils.AppUtils;
import com.telvenia.radioxdevel.utils.LogoRotationAnimation;
import com.telvenia.radioxdevel.utils.OrientationManager;
import com.telvenia.radioxdevel.utils.UrlBuilder;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.wasabeef.blurry.Blurry;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayFragment extends Fragment implements OrientationManager.OrientationListener {
    /**
     * Radius and sampling used by every Blurry call that paints the blurred background from the
     * station logo or the current cover.
     */
    public static final Integer BLUR_SAMPLING = 2;
    public static final Integer BLUR_RADIUS = 25;
    /**
     * Tag put on logoImage while it shows the station logo rather than a cover; rotateLogo checks
     * it to skip a flip back to a logo that is already shown.
     */
    private final String logoTag = "radioLogoTag";
    /**
     * Texts shown when no song is known: refreshTitleViews falls back to them, and the share paths
     * refuse to share a song whose title or artist equals them.
     */
    public static String stationDescription = "";
    public static String stationName = "";
    /**
     * Handle of the current BASS stream, static so that stopPlayback(Context) and
     * channelHandleValue can read it without an instance; it is 0 after a failed create and is
     * replaced only inside UrlStreamLoader.open under streamLock.
     */
    private static int channelHandle;
    /**
     * Uptime in ms of the last schedule request; loadSchedule fetches again when it is null or
     * more than 15 minutes old.
     */
    private static Long lastPlanningFetch;
    /**
     * Set by PlayService once it has started, so togglePlayback then opens the stream directly
     * instead of starting the service again; stopAll clears it.
     */
    public static Boolean serviceRunning = false;
    /**
     * True from a play request until showPlayingState or showStoppedState runs. togglePlayback
     * treats it like playing, so a second tap cancels a connect, and reconnectRunnable keeps
     * retrying only while it holds.
     */
    public static Boolean connecting = false;
    LinearLayout podcastBottomLayout;
    LinearLayout audioBottomLayout;
    LinearLayout audioLayout;
    LinearLayout videoLayout;
    MediaPlayer videoPlayer;
    Drawable savedBackground;
    /**
     * Channel state captured at the last focus loss; on regaining focus playback restarts only if
     * it was playing at that moment.
     */
    private int focusLossState;
    /**
     * Stream volume saved before ducking to 1, or null when not ducked; restored and cleared on
     * focus gain.
     */
    private Integer duckedVolume;
    private View rootView;
    private FrameLayout audioSupLayout;
    private FrameLayout podcastSupLayout;
    private AppCompatTextView mainTitleTextView;
    private AppCompatTextView overlayTextView;
    private FrameLayout videoFrameLayout;
    private CardView videoProgressCard;
    private CardView videoCard;
    private AppConfig videoChannel;
    private AppCompatImageButton videoShareButton;
    private CardView videoChannelsCard;
    private ProgressBar videoCardProgressBar;
    private LinearLayout videoTitleLayout;
    private AppCompatTextView videoTitleText;
    private AppCompatTextView videoDateRangeText;
    private AppCompatImageButton videoPlayPauseButton;
    private AppCompatImageButton videoPrevButton;
    private AppCompatImageButton videoNextButton;
    private ProgressBar videoProgressBar;
    private AppCompatImageButton videoFullscreenButton;
    private AppCompatImageButton videoVolumeButton;
    private AppCompatImageView backgroundImage;
    private CardView logoCard;
    private AppCompatImageButton shareButton;
    private CardView channelsCard;
    private AppCompatTextView artistText;
    private AppCompatTextView titleText;
    private AppCompatImageButton playPauseButton;
    private AppCompatImageButton volumeButton;
    private AppCompatSeekBar volumeSeekBar;
    private ProgressBar playProgressBar;
    private AppCompatImageButton podcastListButton;
    private CardView backToLiveCard;
    private AppCompatTextView backToLiveText;
    private AppCompatSeekBar podcastSeekBar;
    private AppCompatImageButton podcastPrevButton;
    private AppCompatImageButton podcastNextButton;
    private AppCompatImageButton podcastPlayPauseButton;
    private ProgressBar podcastProgressBar;
    private AppCompatTextView podcastPositionText;
    private AppCompatTextView podcastLengthText;
    private AppCompatImageButton playbarPlayPauseButton;
    private ProgressBar playbarProgressBar;
    private AppCompatImageButton playbarVolumeButton;
    private TextView playbarArtistText;
    private TextView playbarTitleText;
    private AppCompatImageView playbarLogo;
    /**
     * Uptime when the volume bar was last shown or moved; the hide thread waits until 3 s past
     * this value.
     */
    private long volumeShownAt;
    private AppConfig audioChannel;
    private Drawable logoDrawable;
    private String streamUrl;
    private Bitmap baseLogo = null;
    /**
     * Planning entries grouped by the day keys of dayKey, filled by planningListener and read by
     * currentPlanningSlot.
     */
    private Map<String, ArrayList<Planning>> schedule = new HashMap<>();
    /**
     * Modes for autoPlayCheck: the check made at the end of initBass, and the one made at the end
     * of onCreateView.
     */
    private final int autoPlayOnInit = 1;
    private final int autoPlayOnCreate = 2;
    /**
     * Guards so that only one volume-hide thread and one marquee thread run at a time.
     */
    private Boolean volumeTimerRunning = false;
    private Boolean titleScrollRunning = false;
    /**
     * Set while postLogo runs rotateLogo; while it is set, another postLogo only refreshes the
     * titles. Cleared on pause and on each stream start.
     */
    private Boolean logoRotating = false;
    /**
     * Blocks handleMetadata for 500 ms after each run, so a burst of sync and timer calls reads
     * the tags once.
     */
    private Boolean metaPending = false;
    /**
     * True until the volume seek bar first reports a change outside the basic build.
     */
    private Boolean creatingView = true;
    /**
     * Only one delayed title check from scheduleTitleRefresh may be queued at a time.
     */
    private Boolean titleRefreshPending = false;
    /**
     * Only one delayed stop may be queued while a video is loading.
     */
    private Boolean videoStopPending = false;
    /**
     * Read by the progress loop on each pass; stopProgressMonitor sets it so the loop ends after
     * its current one-second sleep.
     */
    private Boolean progressMonitorStopped = false;
    /**
     * Receives cover images from Picasso and hands each result, or null on failure, to setLogo. It
     * is kept in a field because Picasso holds targets only weakly, so a local target could be
     * collected before the load finishes.
     */
    private Target coverTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap coverImageBitmap, Picasso.LoadedFrom from) {
            Log.d(TAG, "coverUrl 3a");
            if (coverImageBitmap != null) {
                Log.d(TAG, "coverUrl 3b");
                setLogo(coverImageBitmap);
            } else {
                setLogo(null);
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            setLogo(null);
            Log.d(TAG, "coverUrl 3c failded " + errorDrawable);
        }

        @Override
        public void onPrepareLoad(Drawable placeholderDrawable) {
            Log.d(TAG, "coverUrl 3d");
        }
    };
    public PlaybackControls playbackControls;
    public AppCompatImageButton heartButton;
    public AppCompatImageButton prevButton;
    public AppCompatImageButton nextButton;
    /**
     * Set before a channel or podcast switch stops playback, when it was playing or play was
     * forced; onResume and autoPlayCheck(autoPlayOnCreate) then start playback again, and onResume
     * clears it.
     */
    public Boolean resumePlayback = false;
    /**
     * Song shown in the title views, shared statically; null means the station name and
     * description are shown instead.
     */
    public static Song currentSong;
    public AppCompatImageView logoImage;
    /**
     * Debounce for playDelayed: set while a podcast change is pending and cleared the delay plus
     * 1500 ms later.
     */
    public Boolean openingPodcast = false;
    /**
     * Debounce for the channel switch buttons, cleared 1500 ms after each switch.
     */
    public Boolean switchPending = false;
    /**
     * True while the user drags the podcast seek bar, so updateProgress leaves its position alone.
     */
    private Boolean seeking = false;
    /**
     * Ticket counter guarded by streamLock. Each open and each stopPlayback increments it, and an
     * open whose ticket is no longer the latest frees its stream instead of playing it.
     */
    int streamRequestCount;
    /**
     * Bound to the looper of the thread that creates the fragment; it runs timerRunnable.
     */
    Handler handler = new Handler();
    Object streamLock = new Object();
    /**
     * Each lock lets only one loop thread of its kind run, since a second start sees tryLock fail
     * and returns; playDelayed also probes progressLock to learn whether a progress loop is still
     * alive.
     */
    public Lock rotationLock = new ReentrantLock();
    public Lock metadataLock = new ReentrantLock();
    public Lock progressLock = new ReentrantLock();
    public Lock planningLock = new ReentrantLock();
    /**
     * Number of 50 ms polls spent in a buffering state; past 200, about 10 s, the stream is
     * stopped and opened again.
     */
    double stallCount = 0.0d;

    /**
     * Built in initBass and null until then; open, resume, stallSync and itself post it.
     */
    Runnable timerRunnable;

    /**
     * Bound in open to the meta, OGG-change and third tag syncs. Its work touches views, so it is
     * posted to the UI thread: a podcast refreshes its title and cover, and a live stream reads
     * its tags through handleMetadata.
     */
    BASS.SYNCPROC metaSync = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Objects.requireNonNull(PlayFragment.this.getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "MetaSync dometa 3");
                    if (isPodcast()) {
                        refreshPodcastView();
                    } else {
                        handleMetadata();
                    }
                }
            });

        }
    };
    /**
     * When data is 0, it posts timerRunnable after 100 ms so the poll shows buffering and counts
     * toward the restart limit.
     */
    BASS.SYNCPROC stallSync = new BASS.SYNCPROC() {
        // playback stalled: check the channel state again
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(TAG, "StallSync mtimer step5a");
            if (data == 0) {
                Log.d(TAG, "StallSync mtimer step5b");
                handler.postDelayed(timerRunnable, 100);
            }
        }
    };
    /**
     * When a live stream's download ends with data 0, it opens the stream again and sets
     * connectionLost, which makes endSync reconnect instead of stopping.
     */
    BASS.SYNCPROC downloadSync = new BASS.SYNCPROC() {
        // stream download ended
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(TAG, "DownloadSync mtimer step7a");
            if (data == 0) {
                Log.d(TAG, "DownloadSync mtimer step7b");
                if (!isPodcast()) {
                    openStream();
                    connectionLost = true;
                    Log.d(TAG, "DownloadSync mtimer step7c connectionLost " + String.valueOf(connectionLost));
                }
            }
        }
    };
    /**
     * At the end of a channel, a podcast moves on to the next episode with play forced; a live
     * stream reconnects after 500 ms when connectionLost is set, and otherwise stops.
     */
    BASS.SYNCPROC endSync = new BASS.SYNCPROC() {
        // 'end' from server
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(TAG, "EndSync mtimer step6");
            Objects.requireNonNull(PlayFragment.this.getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isPodcast()) {
                        Log.d(TAG, "EndSync mtimer step6a");
                        playDelayed(1, true);
                    } else {
                        Log.d(TAG, "EndSync mtimer step6b");

                        if (connectionLost) {
                            Log.d(TAG, "EndSync mtimer step6c");

                            connectionLost = false;
                            showBuffering(false);
                            new Handler().postDelayed(reconnectRunnable, 500);
                        } else {
                            Log.d(TAG, "EndSync mtimer step6e");
                            stopPlayback();

                        }
                    }
                }
            });

        }
    };

    /**
     * Retries while connecting is true: with no network it checks again every 1500 ms, and with a
     * network it opens the stream. A stop runs showStoppedState, which clears connecting and so
     * ends the chain.
     */
    private Runnable reconnectRunnable = new Runnable() {

        public void run() {
            Log.d(TAG, "EndSync mtimer step6d");

            if (connecting) {
                connectionLost = !AppUtils.isNetworkAvailable(getContext());
                Log.d(TAG, "EndSync mtimer step6d connectionLost " + String.valueOf(connectionLost));

                if (connectionLost) {
                    Log.d(TAG, "EndSync mtimer step6d1 connectionLost " + String.valueOf(connectionLost));

                    new Handler().postDelayed(reconnectRunnable, 1500);
                } else {
                    Log.d(TAG, "EndSync mtimer step6d2 connectionLost " + String.valueOf(connectionLost));

                    openStream();
                }
            }

        }
    };

    /**
     * Passed to BASS_StreamCreateURL in open, together with the request ticket as user data.
     */
    BASS.DOWNLOADPROC downloadProc = new BASS.DOWNLOADPROC() {
        @Override
        public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {

        }
    };
    /**
     * Stops or pauses on focus loss and ducks to volume 1 on a duckable transient loss. On gain it
     * restores the ducked volume and resumes only if the channel was playing at the loss. Every
     * pause goes through togglePlay, so a podcast is paused and a live stream stopped.
     */
    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "AUDIOFOCUS focusChange " + focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d(TAG, "AUDIOFOCUS_GAIN");
                    // resume playback
                    int activeState = BASS.BASS_ChannelIsActive(channelHandleValue());
                    // Example: a call arrives during a playing podcast, so focusLossState is
                    // PLAYING and the state becomes PAUSED, and the gain toggles it back on; had
                    // the user stopped it before, nothing would resume.
                    if (focusLossState == BASS.BASS_ACTIVE_PLAYING && (activeState == BASS.BASS_ACTIVE_STOPPED || activeState == BASS.BASS_ACTIVE_PAUSED)) {
                        togglePlay();
                    }
                    if (duckedVolume != null) {
                        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, duckedVolume, 0);
                        duckedVolume = null;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.d(TAG, "AUDIOFOCUS_LOSS");
                    // stop playback
                    focusLossState = BASS.BASS_ChannelIsActive(channelHandleValue());
                    if (focusLossState == BASS.BASS_ACTIVE_PLAYING) {
                        togglePlay();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                    // pause playback
                    focusLossState = BASS.BASS_ChannelIsActive(channelHandleValue());
                    if (focusLossState == BASS.BASS_ACTIVE_PLAYING) {
                        togglePlay();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    // lower the volume
                    focusLossState = BASS.BASS_ChannelIsActive(channelHandleValue());
                    if (focusLossState == BASS.BASS_ACTIVE_PLAYING) {
                        Integer tempVol = Objects.requireNonNull(MainActivity.audioManager).getStreamVolume(AudioManager.STREAM_MUSIC);
                        if (tempVol > 1) { // don't lower the volume if it's already 1 or less
                            // Example: a volume of 8 is saved and lowered to 1, and the next focus
                            // gain sets it back to 8.
                            duckedVolume = tempVol;
                            MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
                        }
                    }
                    break;
                default:
                    Log.d(TAG, "AUDIOFOCUS focusChange2 " + focusChange);
                    break;
            }
        }
    };
    /**
     * Set when a new audio channel is chosen; restoreState then loads its name, description,
     * stream URL and logo once and clears the flag.
     */
    private Boolean channelChanged = false;
    /**
     * Set when a live download ends; it tells endSync to reconnect instead of stopping.
     */
    private Boolean connectionLost = false;
    /**
     * Handles the song-info lookup: it parses the reply into currentSong and loads the cover
     * through coverTarget, or returns to the station logo when there is no song, the cover URL is
     * the text null, or parsing fails.
     */
    private Response.Listener<JSONObject> songInfoListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            Log.d(TAG, "Get Response " + response.toString());
            try {
                currentSong = Song.parse(response);

                if (currentSong != null) {
                    String coverUrl = currentSong.coverUrl;
                    Log.d(TAG, "coverUrl song " + currentSong);
                    Log.d(TAG, "coverUrl 1 " + coverUrl);
                    if (!coverUrl.equals("null")) {
                        Log.d(TAG, "coverUrl 2");
                        Picasso.with(getContext()).load(coverUrl).into(coverTarget);
                    } else {
                        Log.d(TAG, "no coverUrl 1");
                        setLogo(null);
                    }
                } else {
                    Log.d(TAG, "no coverUrl 2");
                    setLogo(null);
                }
            } catch (NullPointerException | JSONException e) {
                Log.e(TAG, e.toString());
                Log.d(TAG, "no coverUrl 4");
                currentSong = null;
                setLogo(null);
            }

        }
    };
    /**
     * On a failed lookup the song is dropped, so the titles fall back to station name and
     * description and the logo returns.
     */
    private Response.ErrorListener songInfoErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                String errorMsg = getString(R.string.connection_error_msg) + " " + error.toString();
                Log.d(TAG, errorMsg);
                currentSong = null;
                refreshTitleViews();
                setLogo(null);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };
    /**
     * Handles one poll of the channel's metadata URL. Each reply queues a delayed title check for
     * song-info channels, then reads result.artist and result.title and looks the song up only
     * when either differs from currentSong.
     */
    private Response.Listener<JSONObject> metadataListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            Log.d(TAG, "Get Response " + response.toString());
            try {
                if (audioChannel != null && audioChannel.songInfoEnabled) {
                    scheduleTitleRefresh();
                }
                JSONObject jresult = response.getJSONObject("result");
                if (jresult != null) {
                    String newArtist = jresult.getString("artist");
                    String newTitle = jresult.getString("title");
                    if (currentSong == null) {
                        fetchSongInfo(newArtist, newTitle);
                    } else if (!newArtist.equals(currentSong.artist) || !newTitle.equals(currentSong.title)) {
                        fetchSongInfo(newArtist, newTitle);
                    }
                }
            } catch (NullPointerException | JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    };
    /**
     * Opens the system share sheet with the short URL cut out of the reply text.
     */
    private Response.Listener<String> shortUrlListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                Log.d(TAG, "Get Response " + response.toString());
                // The marker shortUrl":" is 11 characters, so adding 11 lands on the URL, which
                // ends at the next "}. Example: a reply holding "shortUrl":"abc\/d"} yields
                // abc\/d, and removing the backslashes gives abc/d.
                int parsePos = response.indexOf("shortUrl\":\"") + 11;
                String shortUrl = response.substring(parsePos, response.indexOf("\"}", parsePos));
                final String shareBody = shortUrl.replaceAll("\\\\", "");
                Log.d(TAG, "shareBody " + shareBody);
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_msg)));

            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    };
    /**
     * Builds a photo share from the short URL. The message names the song when it is shareable and
     * differs from the station texts, and otherwise names the station; the image is the cover, or
     * the station logo when there is no cover. Nothing is shown when both message and image are
     * missing.
     */
    private Response.Listener<String> facebookShareListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                Log.d(TAG, "Get Response " + response.toString());
                int parsePos = response.indexOf("shortUrl\":\"") + 11;
                String shortUrl = response.substring(parsePos, response.indexOf("\"}", parsePos));
                String unescapedShortUrl = shortUrl.replaceAll("\\\\", "");
                Log.d(TAG, "shareBody " + unescapedShortUrl);

                String shareMsg = null;
                if (currentSong != null && currentSong.shareable && !currentSong.title.equals("") && !currentSong.title.equals(stationDescription) && !currentSong.artist.equals("") && !currentSong.artist.equals(stationName)) {
                    shareMsg = getString(R.string.share_body, currentSong.title, currentSong.artist, stationName);

                } else if (!stationName.equals("") && !stationName.equals("null")) {
                    shareMsg = getString(R.string.share_msg_1) + " " + stationName;
                }

                Bitmap bitmap = null;
                if (coverBitmap != null) {
                    bitmap = coverBitmap;
                } else {
                    bitmap = logoBitmap;
                }

                SharePhotoContent.Builder shareContent = new SharePhotoContent.Builder();

                if (shareMsg != null) {
                    // The message and the URL go into the share content as its hashtag text.
                    ShareHashtag.Builder textContent = new ShareHashtag.Builder().setHashtag(shareMsg + "\n" + unescapedShortUrl);
                    shareContent.setShareHashtag(textContent.build());
                }

                if (bitmap != null) {
                    SharePhoto.Builder photoContent = new SharePhoto.Builder().setBitmap(bitmap);
                    shareContent.addPhoto(photoContent.build());

                }

                if (shareMsg != null || bitmap != null) {
                    ShareDialog facebookShareDialog = new ShareDialog(getActivity());
                    facebookShareDialog.show(shareContent.build(), ShareDialog.Mode.AUTOMATIC);
                }

            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    };
    /**
     * Shared error handler for the metadata, short URL and schedule requests; it only logs.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                String errorMsg = getString(R.string.connection_error_msg) + " " + error.toString();
                Log.d(TAG, errorMsg);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };
    /**
     * Replaces the whole schedule with the reply grouped by day, then starts the planning loop,
     * which returns at once outside video mode.
     */
    private Response.Listener<JSONObject> planningListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            try {
                schedule.clear();
                schedule.putAll(Planning.groupByDay(response));
                startPlanningLoop();
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    public static final String TAG = "PlayFragment";
    /**
     * Static state read by other screens: whether a video channel is active, plus the cover and
     * station logo bitmaps used for sharing and by the rotation loop.
     */
    public static Boolean videoMode = false;
    public static Boolean videoAdPlay = false;
    /**
     * True from playVideo until the video is prepared or fails; toggleVideoPlayPause uses it to
     * stop a load instead of starting another one.
     */
    public static Boolean videoLoading = false;
    public static Bitmap coverBitmap = null;
    public static Bitmap logoBitmap = null;

    public PlayFragment() {
    }

    public static void setVideoMode(Boolean vmode) {
        videoMode = vmode;
    }

    public static PlayFragment newInstance() {
        PlayFragment fragment = new PlayFragment();

        return fragment;
    }

    public static int channelHandleValue() {
        return channelHandle;
    }

    /**
     * The podcast state lives in PodcastDetailsFragment. A non-null selectedPodcast means podcast
     * mode.
     */
    public static Boolean isPodcast() {
        return (PodcastDetailsFragment.selectedPodcast != null);
    }

    public static Boolean isVideoMode() {
        return videoMode;
    }

    /**
     * Cancels the player notification, which has the same id PlayService passes to
     * startForeground.
     */
    public static void cancelNotification(Context ctx) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(ns);
        mNotificationManager.cancel(Integer.valueOf("449"));
    }

    /**
     * Resets the selected state of the four title views. If no cycle is running, it starts a
     * thread that waits 10 s, selects them, waits 30 s, deselects them, and repeats until
     * titleScrollRunning is cleared, as onDetach does.
     */
    private void titleScroll() {
        artistText.setSelected(false);
        titleText.setSelected(false);
        playbarArtistText.setSelected(false);
        playbarTitleText.setSelected(false);
        if (!titleScrollRunning) {
            titleScrollRunning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        Thread.sleep(10000);
                        while (titleScrollRunning) {
                            Objects.requireNonNull(PlayFragment.this.getActivity()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    artistText.setSelected(true);
                                    titleText.setSelected(true);
                                    playbarArtistText.setSelected(true);
                                    playbarTitleText.setSelected(true);
                                }
                            });
                            Thread.sleep(30000);
                            try {
                                Objects.requireNonNull(PlayFragment.this.getActivity()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        artistText.setSelected(false);
                                        titleText.setSelected(false);
                                        playbarArtistText.setSelected(false);
                                        playbarTitleText.setSelected(false);
                                    }
                                });
                            } catch (NullPointerException e) {
                                Log.e(TAG, e.toString());
                                titleScrollRunning = false;
                            }
                        }
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.toString());
                        titleScrollRunning = false;
                    }

                }
            }).start();
        }
    }

    /**
     * Acts only on tablets without the video player banner graphic: it sizes the cover for the
     * orientation and sizes the video cards from the smallest screen width.
     */
    private void adjustLayout() {
        if (playbackControls.isTablet() && !playbackControls.hasBanners("checkTabletVideoPlayerGraphic")) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int coverSize = getActivity().getResources().getDimensionPixelSize(R.dimen.play_cover_dimen_land);

                logoImage.getLayoutParams().height = coverSize;
                logoImage.getLayoutParams().width = coverSize;

                // Landscape: the cards take 75% of the smallest width in pixels; for example 1200
                // px becomes 900 px.
                videoCard.getLayoutParams().width = (int) (AppUtils.dpToPixels(getContext(), getResources().getConfiguration().smallestScreenWidthDp) * 0.75);
                videoProgressCard.getLayoutParams().width = (int) (AppUtils.dpToPixels(getContext(), getResources().getConfiguration().smallestScreenWidthDp) * 0.75);
            } else {
                int coverSize = getActivity().getResources().getDimensionPixelSize(R.dimen.play_cover_dimen);

                logoImage.getLayoutParams().height = coverSize;
                logoImage.getLayoutParams().width = coverSize;

                // Portrait: the cards take the full smallest width minus 32 dp of margin.
                videoCard.getLayoutParams().width = AppUtils.dpToPixels(getContext(), getResources().getConfiguration().smallestScreenWidthDp - 32);
                videoProgressCard.getLayoutParams().width = AppUtils.dpToPixels(getContext(), getResources().getConfiguration().smallestScreenWidthDp - 32);
            }

            // 0.5625 is 9/16, which gives a 16:9 card, so 640 px wide makes 360 px high. getWidth
            // is the width from the last layout pass and reads 0 before the first one.
            videoProgressCard.getLayoutParams().height = (int) (videoProgressCard.getWidth() * 0.5625);
        }
    }

    /**
     * Stops the current podcast, then after delay ms moves the position by dir with wrap-around,
     * selects that podcast and refreshes the tabs. resumePlayback records whether the next one
     * should play.
     */
    private void playWithDelay(final int dir, final boolean forcePlay, long delay) {
        if (PodcastDetailsFragment.podcasts != null) {
            if (forcePlay || BASS.BASS_ChannelIsActive(channelHandle) == BASS.BASS_ACTIVE_PLAYING) {
                resumePlayback = true;
            } else {
                resumePlayback = false;
            }
            stopPlayback();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Example with 4 podcasts: position 3 plus 1 is 4, past the last index, so it
                    // wraps to 0; position 0 minus 1 wraps to 3.
                    PodcastDetailsFragment.position += dir;

                    if (PodcastDetailsFragment.position > PodcastDetailsFragment.podcasts.size() - 1) {
                        PodcastDetailsFragment.position = 0;
                    } else if (PodcastDetailsFragment.position < 0) {
                        PodcastDetailsFragment.position = PodcastDetailsFragment.podcasts.size() - 1;
                    }

                    Log.d(TAG, "sPodcastIndex " + PodcastDetailsFragment.position);

                    PodcastDetailsFragment.selectedPodcast = PodcastDetailsFragment.podcasts.get(PodcastDetailsFragment.position);

                    playbackControls.refreshTabs();


                }
            }, delay);
        }
    }

    /**
     * Shows the configured default video cover on the video card while the video is not playing.
     */
    private void updateVideoCover() {
        RadioResult radioResult = RadioTelveniaApplication.getRadioResult();

        Bitmap bitmap = radioResult.getDefaultVideoCoverBitmap();
        AppCompatImageView logoImageView = (AppCompatImageView) rootView.findViewById(R.id.play_video_card_imageview);
        logoImageView.setImageBitmap(bitmap);
    }

    /**
     * Reloads the schedule, which fetches only when it is stale and otherwise restarts the
     * planning loop.
     */
    private void resetVideoGraphic() {
        loadSchedule(false);
    }

    /**
     * Switches to the given channel. A video channel stops all audio and any video, shows the
     * video layout, blurs the base logo into the background and, with autoStart, binds the shared
     * VideoView to the stream. A different audio channel resets song and cover, marks
     * channelChanged, records whether to resume, stops everything and refreshes the tabs.
     */
    private void startChannel(AppConfig channelConfig, final Boolean autoStart) {
        if (channelConfig.type.equals("VideoLive")) {
            // stop audio
            stopAll();
            // stop existing video, if any
            stopVideo();

            setVideoMode(true);

            videoLayout.setVisibility(View.VISIBLE);
            audioLayout.setVisibility(View.GONE);

            videoProgressCard.setVisibility(View.VISIBLE);
            videoCardProgressBar.setVisibility(View.VISIBLE);
            // Height is 9/16 of the width for a 16:9 card.
            videoProgressCard.getLayoutParams().height = (int) (videoProgressCard.getWidth() * 0.5625);
            videoCard.setVisibility(View.INVISIBLE);

            refreshVideoVolume();
            // Only one of audioChannel and videoChannel is set at a time; other methods use this
            // to tell the mode.
            audioChannel = null;
            videoChannel = channelConfig;

            resetVideoGraphic();

            // baseLogo is the source for the blurred background whenever no cover is shown.
            if (baseLogo == null) {
                baseLogo = RadioTelveniaApplication.getRadioResult().getRadioNavigationLogoBitmap();
            }

            try {
                Blurry.with(getActivity()).radius(BLUR_RADIUS).sampling(BLUR_SAMPLING).async().from(baseLogo).into(backgroundImage);
            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, e.toString());
            }

            stationName = videoChannel.name;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainTitleTextView.setText(stationName);
                }
            }, 50);

            // Without autoStart only the paused state with the default cover is shown, and no
            // video is bound.
            if (!autoStart) {
                showVideoPaused();
                return;
            }

            String videoUrl = channelConfig.streamUrl;
            LinearLayout videoViewLayout = (LinearLayout) rootView.findViewById(R.id.play_video_view);
            // One VideoView is kept statically in PlayVideoActivity and reused; it is moved into
            // this layout after the layout's old content is removed.
            if (PlayVideoActivity.videoView == null) {
                PlayVideoActivity.videoView = new VideoView(getContext()) {
                    @Override
                    public boolean canPause() {
                        return true;
                    }
                };
            }
            videoViewLayout.removeAllViews();
            videoViewLayout.addView(PlayVideoActivity.videoView);
            // A playback error shows a message, adding a connection hint when offline, then stops
            // the video and ends loading; returning true marks the error as handled.
            PlayVideoActivity.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d(TAG, "mVideoView onError ");
                    String errorMsg = getString(R.string.cant_play_error_msg) + "\n\n";
                    errorMsg = errorMsg
                            + ((!AppUtils.isNetworkAvailable(getContext()))
                            ? getString(R.string.splash_dialog_check_connection_msg)
                            : "");
                    showError(errorMsg);
                    stopVideo();
                    videoLoading = false;
                    return true;
                }
            });
            PlayVideoActivity.videoView.setVideoURI(Uri.parse(videoUrl));
            // Keeps the MediaPlayer so that stopVideo can stop and release it.
            PlayVideoActivity.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    videoPlayer = mediaPlayer;
                    if (autoStart) {
                        videoLoading = false;
                        showVideoBuffering();
                        mediaPlayer.start();
                    } else {
                        showVideoPaused();
                    }
                }
            });
            PlayVideoActivity.videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // Rendering start and buffering end show the playing card, and buffering start
                    // shows the progress card.
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        Log.d(TAG, "setOnInfoListener MEDIA_INFO_VIDEO_RENDERING_START");
                        showVideoPlaying();
                    }
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        Log.d(TAG, "setOnInfoListener MEDIA_INFO_BUFFERING_START");
                        showVideoBuffering();
                    }
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        Log.d(TAG, "setOnInfoListener MEDIA_INFO_BUFFERING_END");
                        showVideoPlaying();
                    }
                    // Info code 805 shows an error and stops when offline; with a network it stops
                    // and starts the video again.
                    if (what == 805) {
                        Log.d(TAG, "setOnInfoListener MEDIA_INFO_VIDEO_NOT_PLAYING");
                        if (!AppUtils.isNetworkAvailable(getContext())) {
                            String errorMsg = getString(R.string.cant_play_error_msg) + "\n\n"
                                    + getString(R.string.splash_dialog_check_connection_msg);
                            showError(errorMsg);
                            stopVideo();
                        } else {
                            stopVideo();
                            playVideo();
                        }
                    }
                    if (what == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                        Log.d(TAG, "setOnInfoListener MEDIA_ERROR_TIMED_OUT");
                    }
                    if (what == MediaPlayer.MEDIA_ERROR_IO) {
                        Log.d(TAG, "setOnInfoListener MEDIA_ERROR_IO");
                    }
                    if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                        Log.d(TAG, "setOnInfoListener MEDIA_ERROR_SERVER_DIED");
                    }
                    if (what == MediaPlayer.MEDIA_ERROR_MALFORMED) {
                        Log.d(TAG, "setOnInfoListener MEDIA_ERROR_MALFORMED");
                    }
                    return false;
                }
            });
        } else {
            // Choosing the current audio channel again does nothing.
            if (!channelConfig.equals(audioChannel)) {
                setVideoMode(false);

                videoLayout.setVisibility(View.INVISIBLE);
                audioLayout.setVisibility(View.VISIBLE);

                videoProgressCard.setVisibility(View.VISIBLE);
                videoCardProgressBar.setVisibility(View.VISIBLE);
                videoCard.setVisibility(View.INVISIBLE);

                audioChannel = channelConfig;
                currentSong = null;
                coverBitmap = null;
                videoChannel = null;
                channelChanged = true;

                // Playback continues on the new channel if audio or video was playing.
                if (BASS.BASS_ChannelIsActive(channelHandle) == BASS.BASS_ACTIVE_PLAYING || isVideoPlaying()) {
                    resumePlayback = true;
                } else {
                    resumePlayback = false;
                }

                stopVideo();
                stopPlayback();
                playbackControls.refreshTabs();
            }
        }
    }

    /**
     * Entry point for channel choices. It leaves podcast mode first, then starts an audio channel
     * that differs from the current one, or a video channel; with autoplay a video goes through
     * prepareVideo and starts, and without it only the paused video view is shown. Null is
     * ignored.
     */
    public void startChannel(AppConfig channel) {
        if (channel != null) {
            if (isPodcast()) {
                clearPodcast();
                setLogo(null);
            }

            if (channel.type.equals("AudioLive") && !channel.equals(audioChannel)) {
                startChannel(channel, playbackControls.isAutoplayEnabled());
            } else if (channel.type.equals("VideoLive") && !channel.equals(videoChannel)) {
                if (playbackControls.isAutoplayEnabled()) {
                    prepareVideo(channel);
                    return;
                }

                startChannel(channel, false);
            }
        }
    }

    /**
     * Sends a string GET to the URL built by UrlBuilder; failures go to errorListener.
     */
    private void fetchUrl(String url, Response.Listener<String> listener) {
        String getUrl = UrlBuilder.buildUrl(url);
        Log.d(TAG, "GetUrl " + getUrl);
        RadioTelveniaApplication.addStringRequest(getUrl, listener, errorListener);
    }

    /**
     * Looks the song up unless it matches currentSong; while waiting, the title views show the
     * looking-for text, which showBuffering checks for.
     */
    private void fetchSongInfo(String artist, String title) {
        if (currentSong != null && artist.equals(currentSong.artist) && title.equals(currentSong.title)) {
            Log.d(TAG, "volleyGetSongInfo song doesn't change");
            return;
        }

        titleText.setText(R.string.buffering_msg_looking_for);
        playbarTitleText.setText(R.string.buffering_msg_looking_for);

        String getUrl = UrlBuilder.buildSongInfoUrl(artist, title);
        Log.d(TAG, "volleyGetSongInfo GetUrl " + getUrl);
        RadioTelveniaApplication.addJsonRequest(getUrl, songInfoListener, songInfoErrorListener);
    }

    /**
     * Three-letter key of the current weekday, used to pick the day's entries from schedule; mon
     * is the fallback.
     */
    public static String dayKey() {
        String dayKey;
        switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                dayKey = "mon";
                break;
            case Calendar.TUESDAY:
                dayKey = "tue";
                break;
            case Calendar.WEDNESDAY:
                dayKey = "wed";
                break;
            case Calendar.THURSDAY:
                dayKey = "thu";
                break;
            case Calendar.FRIDAY:
                dayKey = "fri";
                break;
            case Calendar.SATURDAY:
                dayKey = "sat";
                break;
            case Calendar.SUNDAY:
                dayKey = "sun";
                break;
            default:
                dayKey = "mon";
        }
        return dayKey;
    }

    /**
     * Tints the controls with the theme color only when the player background style is white;
     * other styles keep the layout's colors.
     */
    private void applyColorTheme() {
        RadioResult radioResult = RadioTelveniaApplication.getRadioResult();
        String themeName = radioResult.getChannelTheme().playerBackgroundStyle;
        if (themeName.equals("white")) {
            overlayTextView.setBackgroundResource(R.color.transparent_white);

            shareButton.setColorFilter(MainActivity.themeColor, PorterDuff.Mode.SRC_IN);

            artistText.setTextColor(MainActivity.themeColor);
            titleText.setTextColor(MainActivity.themeColor);

            volumeSeekBar.getProgressDrawable().setColorFilter(MainActivity.themeColor, PorterDuff.Mode.SRC_IN);

            heartButton.setColorFilter(MainActivity.themeColor, PorterDuff.Mode.SRC_IN);
            prevButton.setColorFilter(MainActivity.themeColor, PorterDuff.Mode.SRC_IN);
            nextButton.setColorFilter(MainActivity.themeColor, PorterDuff.Mode.SRC_IN);

            playPauseButton.setColorFilter(MainActivity.themeColor, PorterDuff.Mode.SRC_IN);
            volumeButton.setColorFilter(MainActivity.themeColor, PorterDuff.Mode.SRC_IN);
            podcastListButton.setColorFilter(MainActivity.themeColor, PorterDuff.Mode.SRC_IN);

            podcastSeekBar.getProgressDrawable().setColorFilter(MainActivity.themeColor, PorterDuff.Mode.SRC_IN);

            podcastPrevButton.setColorFilter(MainActivity.themeColor, PorterDuff.Mode.SRC_IN);
            podcastNextButton.setColorFilter(MainActivity.themeColor, PorterDuff.Mode.SRC_IN);
            podcastPlayPauseButton.setColorFilter(MainActivity.themeColor, PorterDuff.Mode.SRC_IN);

            podcastPositionText.setTextColor(MainActivity.themeColor);
            podcastLengthText.setTextColor(MainActivity.themeColor);

            videoShareButton.setColorFilter(MainActivity.themeColor, PorterDuff.Mode.SRC_IN);

            videoPlayPauseButton.setColorFilter(MainActivity.themeColor, PorterDuff.Mode.SRC_IN);
            videoPrevButton.setColorFilter(MainActivity.themeColor, PorterDuff.Mode.SRC_IN);
            videoNextButton.setColorFilter(MainActivity.themeColor, PorterDuff.Mode.SRC_IN);
            videoFullscreenButton.setColorFilter(MainActivity.themeColor, PorterDuff.Mode.SRC_IN);
            videoVolumeButton.setColorFilter(MainActivity.themeColor, PorterDuff.Mode.SRC_IN);

            videoTitleText.setTextColor(MainActivity.themeColor);
            videoDateRangeText.setTextColor(MainActivity.themeColor);
        }
    }

    /**
     * Switches to the podcast tab and shows the podcast list inside that tab's wrapper fragment,
     * under PodcastListFragment.TAG. The tab switches at once, so the return to the tab's root
     * that selecting it causes comes before the list is added.
     */
    private void openPodcastList() {
        playbackControls.getViewPager().setCurrentItem(MainActivity.menuTabIndex);
        PodcastListFragment fragment = PodcastListFragment.newInstance(PodcastDetailsFragment.podcasts);
        MenuWrapperFragment parentFragment = (MenuWrapperFragment) playbackControls.getFragment(MainActivity.menuTabIndex);
        parentFragment.getChildFragmentManager().beginTransaction().replace(R.id.menu_wrapper_anchor, fragment, PodcastListFragment.TAG).addToBackStack(PodcastListFragment.TAG).commit();
    }

    /**
     * Loads station texts, stream URL and logos for the current mode. In podcast mode they come
     * from the radio configuration and the selected podcast. In live mode it picks the first live
     * channel when none is set and reloads only when channelChanged is set. With no audio channel
     * at all it passes the first live item to startChannel.
     */
    private void restoreState() {
        RadioResult radioResult = RadioTelveniaApplication.getRadioResult();

        if (isPodcast()) {
            audioChannel = null;
            videoChannel = null;
            setVideoMode(false);

            stationDescription = radioResult.getInfoDescription();
            stationName = getString(R.string.podcast);
            streamUrl = PodcastDetailsFragment.selectedPodcast.media;
            logoBitmap = radioResult.getRadioNavigationLogoBitmap();
            baseLogo = radioResult.getRadioNavigationLogoBitmap();
            logoDrawable = new BitmapDrawable(getResources(), logoBitmap);

            // When the app reports being paused, it runs onResume's restore steps directly.
            if (playbackControls.isPaused()) {
                Log.d(TAG, "onCreateView3");
                onResume();
            }
        } else {
            if (radioResult.hasAudioLive()) {
                if (audioChannel == null) {
                    audioChannel = radioResult.getFirstLiveItem();
                    channelChanged = true;
                }

                if (channelChanged) {
                    channelChanged = false;

                    stationDescription = audioChannel.getDescription();
                    if (!audioChannel.name.equals("null")) {
                        stationName = audioChannel.name;
                    }
                    streamUrl = audioChannel.streamUrl;
                    logoBitmap = audioChannel.getLogoBitmap();
                    baseLogo = audioChannel.getLogoBitmap();
                    logoDrawable = new BitmapDrawable(getResources(), logoBitmap);

                    logoImage.setImageDrawable(logoDrawable);
                    refreshTitleViews();

                    // Channels without song info get no favorite button.
                    if (!audioChannel.songInfoEnabled) {
                        heartButton.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                startChannel(radioResult.getFirstLiveItem());
            }
        }
    }

    /**
     * A real, shareable song goes out as a short URL: the song data from UrlBuilder is
     * Base64-encoded and sent, and shortUrlListener opens the share sheet. Otherwise the station
     * name and home URL are shared directly, unless the name is empty or the text null.
     */
    private void shareSong() {
        if (currentSong != null && !currentSong.title.equals("") && !currentSong.title.equals(stationDescription) && !currentSong.artist.equals("") && !currentSong.artist.equals(stationName) && currentSong.shareable) {
            String shareJSON = UrlBuilder.buildShortUrl("449", currentSong.artist, currentSong.title, currentSong.coverUrl);
            String sharePayload = Base64.encodeToString(shareJSON.getBytes(), Base64.DEFAULT);

            fetchUrl(sharePayload, shortUrlListener);
        } else if (!stationName.equals("") && !stationName.equals("null")) {
            String shareText1 = getString(R.string.share_msg_1);
            String shareText2 = stationName;
            String shareBody = shareText1 + " " + shareText2;

            String shareText3 = "\n" + RadioTelveniaApplication.getRadioResult().info.homeUrl;

            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody + shareText3);
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_msg)));
        }
    }

    /**
     * Shares the station name with the home URL; the video share button uses it as well.
     */
    private void sharePodcast() {
        if (!stationName.equals("") && !stationName.equals("null")) {
            String shareText1 = getString(R.string.share_msg_4);
            String shareText2 = stationName;
            String shareBody = shareText1 + " " + shareText2;

            String shareText3 = "\n" + RadioTelveniaApplication.getRadioResult().info.homeUrl;

            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody + shareText3);
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_msg)));
        }
    }

    /**
     * Clearing selectedPodcast turns podcast mode off for isPodcast.
     */
    private void clearPodcast() {
        PodcastDetailsFragment.selectedPodcast = null;
        PodcastDetailsFragment.podcasts = null;
        PodcastDetailsFragment.position = null;
        currentSong = null;
    }

    private void showVolumeSeek() {
        showVolumeSeekBar(true);
    }

    /**
     * Rebuilds currentSong from the selected podcast, with the podcast label as artist and the
     * episode title, and loads its image into coverTarget when there is one.
     */
    private void refreshPodcastView() {
        Log.d(TAG, "refreshPodcastView1");
        if (isPodcast()) {
            currentSong = Song.Builder.of(getString(R.string.podcast), PodcastDetailsFragment.selectedPodcast.title).withLogo(PodcastDetailsFragment.selectedPodcast.image).build();
            if (currentSong != null && !currentSong.coverUrl.equals("") && !currentSong.coverUrl.equals("null")) {
                Log.d(TAG, "refreshPodcastView2");
                Picasso.with(getContext()).load(currentSong.coverUrl).into(coverTarget);
            }
        }

    }

    /**
     * Posts to the main looper so any thread may call it. A missing artist or title falls back to
     * the station name or description, the heart shows the favorite state, and the marquee
     * selection is reset.
     */
    private void refreshTitleViews() {
        final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        };
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String artist = null;
                String title = null;
                if (currentSong != null) {
                    try {
                        artist = currentSong.artist;
                        title = currentSong.title;
                    } catch (NullPointerException e) {
                        Log.e(TAG, e.toString());
                    }
                }

                if (artist == null) {
                    artist = stationName;
                }
                if (title == null) {
                    title = stationDescription;
                }

                artistText.setText(artist);
                playbarArtistText.setText(artist);
                titleText.setText(title);
                playbarTitleText.setText(title);

                artistText.setSelected(false);
                titleText.setSelected(false);
                playbarArtistText.setSelected(false);
                playbarTitleText.setSelected(false);

                if (currentSong == null || !currentSong.isFavorite()) {
                    heartButton.setImageResource(R.drawable.ic_ms_heart);
                } else {
                    heartButton.setImageResource(R.drawable.ic_ms_heart_filled);
                }

                playbackControls.refresh();
            }
        };

        mainHandler.post(runnable);
    }

    /**
     * Requests lasting music focus through focusListener; the result is only logged, so playback
     * starts either way.
     */
    private int requestAudioFocus() {
        int result = MainActivity.audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d(TAG, "requestAudioFocus AUDIOFOCUS REQUEST GRANTED");
        } else {
            Log.d(TAG, "requestAudioFocus AUDIOFOCUS REQUEST NOTGRANTED " + result);
        }
        return result;
    }

    /**
     * One metadata request, made every 5 s by the monitor loop; a null channel is caught and
     * logged.
     */
    private void fetchMetadata() {
        try {
            String getUrl = audioChannel.metadataUrl;
            Log.d(TAG, "volleyGetMetadataProvider GetUrl " + getUrl);
            RadioTelveniaApplication.addJsonRequest(getUrl, metadataListener, errorListener);
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Three seconds later, refreshes the titles if the artist text still contains the
     * buffering-check text, so a finished buffer message does not stay on screen. Only one check
     * is queued, and the flag is cleared even if the check throws.
     */
    private void scheduleTitleRefresh() {
        if (!titleRefreshPending) {
            titleRefreshPending = true;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    try {
                        String title = artistText.getText().toString();
                        if (title.contains(getString(R.string.buffering_check))) {
                            refreshTitleViews();
                        }
                    } finally {
                        titleRefreshPending = false;
                    }
                }
            }, 3000);

        }
    }

    /**
     * Stops, or pauses for a podcast, when the channel is playing, stalled or connecting.
     * Otherwise it marks connecting and opens the stream, going through PlayService on first use;
     * resetVolume unmutes a muted stream to level 2.
     */
    public void togglePlayback(Boolean resetVolume) {
        int state = BASS.BASS_ChannelIsActive(channelHandle);
        // && binds tighter than ||, so the test reads (not stopped and not paused) or connecting.
        if (state != BASS.BASS_ACTIVE_STOPPED && state != BASS.BASS_ACTIVE_PAUSED || connecting) {
            if (isPodcast()) {
                pausePlayback();
            } else {
                stopPlayback();
            }
        } else {
            connecting = true;

            if (serviceRunning) {
                openStream();
            } else {
                startPlayService();
            }

            if (resetVolume) {
                unmuteIfZero();
            }
        }
    }

    /**
     * With banners or an ad shown, shrinks the cover by offset pixels, the banner height by
     * default; for example a 300 px cover and a 50 px banner give 250 px.
     */
    public void resizeLogoFor(Integer offset) {
        if (offset == null) {
            offset = MainActivity.bannerHeight;
        }

        if (playbackControls.hasBanners("resizeLogoForBanner") || playbackControls.isAdLoaded()) {
            logoImage.getLayoutParams().height = (int) getResources().getDimension(R.dimen.play_cover_dimen) - offset;
            logoImage.getLayoutParams().width = (int) getResources().getDimension(R.dimen.play_cover_dimen) - offset;
        }
    }

    public Boolean isVideoPlaying() {
        if (PlayVideoActivity.videoView != null && PlayVideoActivity.videoView.isPlaying()) {
            return true;
        }
        return false;
    }

    /**
     * A playing video stops. While a video is loading, the paused look shows at once and the stop
     * follows 1500 ms later, queued only once. Otherwise the video starts.
     */
    public void toggleVideoPlayPause() {
        if (videoPlayer != null && PlayVideoActivity.videoView != null && PlayVideoActivity.videoView.isPlaying()) {
            stopVideo();
        } else {
            if (videoLoading) {
                showVideoPaused();
                if (!videoStopPending) {
                    videoStopPending = true;
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            try {
                                videoLoading = false;
                                stopVideo();
                            } finally {
                                videoStopPending = false;
                            }
                        }
                    }, 1500);
                }
            } else {
                playVideo();
            }
        }
    }

    public void showVideoPlaying() {
        videoProgressCard.setVisibility(View.INVISIBLE);
        videoCard.setVisibility(View.VISIBLE);

        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);

        videoProgressBar.setVisibility(View.INVISIBLE);
        videoCardProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Also paints the default cover on the video card.
     */
    public void showVideoPaused() {
        videoProgressCard.setVisibility(View.VISIBLE);
        videoCard.setVisibility(View.INVISIBLE);

        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_play);

        videoProgressBar.setVisibility(View.INVISIBLE);

        videoCardProgressBar.setVisibility(View.INVISIBLE);

        updateVideoCover();
    }

    /**
     * Shows the pause icon together with the spinner, since a tap while buffering stops the video.
     */
    public void showVideoBuffering() {
        videoProgressCard.setVisibility(View.VISIBLE);
        videoCard.setVisibility(View.INVISIBLE);

        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);

        videoProgressBar.setVisibility(View.VISIBLE);

        videoCardProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the inline video, then after 250 ms starts PlayVideoActivity with the channel in the
     * VideoLive extra.
     */
    public void openFullscreen() {
        if (videoChannel != null) {
            stopVideo();

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Intent videoIntent = new Intent(getActivity(), PlayVideoActivity.class);
                    videoIntent.putExtra("VideoLive", videoChannel);
                    startActivity(videoIntent);
                }
            }, 250);
        }
    }

    /**
     * Mutes by saving the current volume and setting 0, or restores the saved one. Example: volume
     * 7 becomes 0 with 7 saved, and the next call sets 7 again.
     */
    public void toggleVolume() {
        Integer tempVolume;
        if (MainActivity.currentVolume != 0) {
            // go to mute
            MainActivity.savedVolume = MainActivity.currentVolume;
            tempVolume = 0;
        } else {
            // restore
            tempVolume = MainActivity.savedVolume;
        }

        MainActivity.currentVolume = tempVolume;
        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);

        refreshVideoVolume();
    }

    /**
     * Shows the loud or the muted icon on the video volume button.
     */
    public void refreshVideoVolume() {
        Log.d(TAG, "refreshVideoVolumeGraphic " + MainActivity.currentVolume);

        AppCompatImageButton volumeImageButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_volume_button);
        volumeImageButton.setImageResource((MainActivity.currentVolume > 0) ? R.drawable.ic_volume_3_24dp : R.drawable.ic_volume_0_24dp);
    }

    /**
     * Runs only when the theme's animation loop setting is 1. One thread waits 20 s, flips to the
     * station logo, after 3 s flips back to the cover, waits 20 s and repeats while the channel
     * plays. postLogo with updated true keeps the background and coverBitmap as they are.
     */
    public void startRotationLoop() {
        RadioResult radioResult = RadioTelveniaApplication.getRadioResult();
        if (radioResult.getChannelTheme().logoAnimationLoop == 1) {
            Log.d(TAG, "startRotationLoop");
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (rotationLock.tryLock()) {
                        try {
                            try {
                                Thread.sleep(20000);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                            do {
                                postLogo(logoBitmap, true);
                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                    Log.e(TAG, e.toString());
                                }
                                postLogo(coverBitmap, true);
                                try {
                                    Thread.sleep(20000);
                                } catch (InterruptedException e) {
                                    Log.e(TAG, e.toString());
                                }

                            } while (BASS.BASS_ChannelIsActive(channelHandle) == BASS.BASS_ACTIVE_PLAYING);
                        } finally {
                            rotationLock.unlock();
                        }
                    }
                }
            };
            new Thread(runnable).start();
        }
    }

    /**
     * Only for channels with a metadata URL: it polls the URL every 5 s while the channel plays,
     * and the first request goes out even before playing. Channels without one read the stream's
     * tags in handleMetadata.
     */
    public void startMetadataMonitor() {
        String url = "";
        if (audioChannel != null) {
            url = audioChannel.metadataUrl;
        }

        Log.d(TAG, "startMetadataProviderMonitoring 1 " + url);

        if (url.equals("")) {
            return;
        }

        Log.d(TAG, "startMetadataProviderMonitoring 2");

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (metadataLock.tryLock()) {
                    try {
                        do {
                            fetchMetadata();
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                        } while (BASS.BASS_ChannelIsActive(channelHandle) == BASS.BASS_ACTIVE_PLAYING);
                    } finally {
                        metadataLock.unlock();
                    }
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Podcasts only: sets the length once, then the seek position every second while playing and
     * not stopped. If a loop already runs, only the duration is refreshed.
     */
    public void startProgressMonitor() {
        if (!isPodcast()) {
            return;
        }

        progressMonitorStopped = false;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (progressLock.tryLock()) {
                    try {
                        updateDuration();
                        do {
                            updateProgress();
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                        } while (BASS.BASS_ChannelIsActive(channelHandle) == BASS.BASS_ACTIVE_PLAYING && !progressMonitorStopped);
                    } finally {
                        progressLock.unlock();
                    }
                } else {
                    updateDuration();
                }
            }
        };
        new Thread(runnable).start();
    }

    public void stopProgressMonitor() {
        progressMonitorStopped = true;
    }

    public void togglePlay() {
        togglePlayback(false);
    }

    public void toggleFavorite() {
        updateFavoriteIcon(true);
    }

    /**
     * Lists every live channel by name, and picking one starts it through startChannel. The chosen
     * index matches channels because both lists are built in the same order.
     */
    public void showChannelPicker(View v) {
        RadioResult radioResult = RadioTelveniaApplication.getRadioResult();

        final ArrayList<AppConfig> channels = radioResult.getAllLiveItems();
        List<String> channelNames = new ArrayList<>();

        for (AppConfig channel : channels) {
            channelNames.add(channel.name);
        }

        String[] names = channelNames.toArray(new String[channelNames.size()]);
        final String title = radioResult.getInfoTitle();

        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
        builder.setTitle(title).setIcon(R.mipmap.ic_launcher).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).setItems(names, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.cancel();
                startChannel(channels.get(item));
            }
        });
        AlertDialog alert = builder.create();
        ListView listView = alert.getListView();
        listView.setDivider(new ColorDrawable(MainActivity.dividerColor));
        listView.setDividerHeight(2);
        alert.show();
    }

    public void prepareVideo(AppConfig appConfig) {
        if (appConfig.type.equals("VideoLive")) {
            videoChannel = appConfig;
            playVideo();
        }
    }

    /**
     * Marks the video as loading and starts the channel with autoStart.
     */
    public void playVideo() {
        if (videoChannel != null) {
            videoLoading = true;
            startChannel(videoChannel, true);
            showVideoBuffering();
        }
    }

    /**
     * When the video has been prepared, stops a playing player, removes the view and releases the
     * player.
     */
    public void stopVideo() {
        if (PlayVideoActivity.videoView != null) {
            if (videoPlayer != null) {
                if (videoPlayer.isPlaying()) {
                    videoPlayer.stop();
                }
                LinearLayout videoViewLayout = (LinearLayout) rootView.findViewById(R.id.play_video_view);
                videoViewLayout.removeAllViews();
                videoPlayer.release();
                videoPlayer = null;
            }
            // Also when the video never got ready, so that another layout can take the view.
            ((LinearLayout) rootView.findViewById(R.id.play_video_view)).removeAllViews();
            showVideoPaused();
        }
    }

    /**
     * Same mute and restore logic as toggleVolume; it also hides the playbar volume row, shows its
     * info row and hides the seek bar.
     */
    public void onMuteClick() {
        Log.d(TAG, "onClickMuteButton sCurVolume " + MainActivity.currentVolume);
        Integer tempVolume;
        if (MainActivity.currentVolume > 0) {
            // go to mute
            MainActivity.savedVolume = MainActivity.currentVolume;
            tempVolume = 0;

        } else {
            // restore
            tempVolume = MainActivity.savedVolume;
        }

        MainActivity.currentVolume = tempVolume;
        LinearLayout animatedVolumeLayout = (LinearLayout) getActivity().findViewById(R.id.playbar_volume_layout);
        animatedVolumeLayout.setVisibility(View.GONE);
        LinearLayout animatedInfoLayout = (LinearLayout) getActivity().findViewById(R.id.playbar_info_layout);
        animatedInfoLayout.setVisibility(View.VISIBLE);
        volumeSeekBar.setVisibility(View.INVISIBLE);
        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);
        ((MainActivity) getActivity()).updateVolumeIcon();
    }

    /**
     * Within the first 2 s, or when stopped, goes to the previous podcast; later it seeks back to
     * the start. Example: a tap at 1.5 s moves back an episode, and a tap at 40 s restarts the
     * current one.
     */
    public void rewindOrRestart() {
        if (BASS.BASS_ChannelIsActive(channelHandleValue()) == BASS.BASS_ACTIVE_STOPPED || BASS.BASS_ChannelBytes2Seconds(channelHandleValue(), BASS.BASS_ChannelGetPosition(channelHandleValue(), BASS.BASS_POS_BYTE)) < 2) {
            skipTrack(-1);
        } else {
            podcastSeekBar.setProgress(0);
            BASS.BASS_ChannelSetPosition(channelHandleValue(), 0, BASS.BASS_POS_BYTE);
        }
    }

    /**
     * Restores an audible level of 2 when the stream is muted, so a play request is heard.
     */
    public void unmuteIfZero() {
        if (MainActivity.currentVolume == 0) {
            MainActivity.currentVolume = 2;
            MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);
            ((MainActivity) getActivity()).updateVolumeIcon();
        }
    }

    /**
     * Runnable carrying one value for subclasses that override run; showError hands its message
     * over this way.
     */
    class PayloadRunnable implements Runnable {
        Object payload;

        PayloadRunnable(Object data) {
            payload = data;
        }

        @Override
        public void run() {
        }
    }

    /**
     * Starts PlayService from a worker thread; the service opens the stream in onStartCommand.
     */
    public void startPlayService() {
        Runnable mMyRunnable = new Runnable() {
            @Override
            public void run() {
                Intent playServiceIntent = new Intent(getContext(), PlayService.class);
                getContext().startService(playServiceIntent);
            }
        };
        Thread mThread = new Thread(mMyRunnable);
        mThread.start();
    }

    /**
     * Opens or resumes on a worker thread: a stopped channel gets a new stream and a paused one
     * resumes, while any other state is left as it is. The URL is captured at call time.
     */
    public void openStream() {
        final String url = String.valueOf(streamUrl);
        if (url != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int state = BASS.BASS_ChannelIsActive(channelHandle);
                    UrlStreamLoader player = new UrlStreamLoader(url);
                    if (state == BASS.BASS_ACTIVE_STOPPED) {
                        player.open();
                    } else if (state == BASS.BASS_ACTIVE_PAUSED) {
                        player.resume();
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Stops the channel. A later play opens a new stream. Taking a ticket makes an open still
     * connecting stale, so it frees its stream. The broadcast takes PlayService out of the
     * foreground.
     */
    public void stopPlayback() {
        playbackControls.stopMeter();
        stopProgressMonitor();
        synchronized (streamLock) {
            // Taking a ticket makes any open still in progress stale.
            streamRequestCount++;
        }
        BASS.BASS_ChannelStop(channelHandle);
        showStoppedState();
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.telvenia.radiobahia.playservice").setAction("com.telvenia.radiobahia.stopforeground"));
    }

    /**
     * Stops the channel when no fragment is at hand, as when the app ends: the stream stops and
     * the player notification is cancelled.
     */
    public static void stopPlayback(Context context) {
        BASS.BASS_ChannelStop(channelHandle);
        cancelNotification(context);
    }

    /**
     * Pause for podcasts: the handle and position stay, so openStream later resumes rather than
     * reconnecting. No ticket is taken here.
     */
    public void pausePlayback() {
        playbackControls.stopMeter();
        stopProgressMonitor();
        BASS.BASS_ChannelPause(channelHandle);
        showStoppedState();
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.telvenia.radiobahia.playservice").setAction("com.telvenia.radiobahia.stopforeground"));
    }

    /**
     * Stops playback and the service and removes the notification; because serviceRunning is false
     * afterwards, the next play starts the service again.
     */
    public void stopAll() {
        stopPlayback();
        serviceRunning = false;
        getContext().stopService(new Intent(getContext(), PlayService.class));
        cancelNotification(getContext());
    }

    /**
     * Toggles the favorite: addFavorite is tried first, and only when it returns false is the song
     * removed. The heart icon, the optional snackbar and the favorite lists follow.
     */
    public void updateFavoriteIcon(Boolean showSnack) {
        if (currentSong != null) {
            if (currentSong.addFavorite(getContext())) {
                heartButton.setImageResource(R.drawable.ic_ms_heart_filled);
                if (showSnack) {
                    showFavoriteSnack(true);
                }
            } else if (currentSong.removeFavorite(getContext())) {
                heartButton.setImageResource(R.drawable.ic_ms_heart);
                if (showSnack) {
                    showFavoriteSnack(false);
                }
            }
            playbackControls.refresh();
            playbackControls.refreshFavorites();

        }
    }

    /**
     * Clears connecting and shows pause icons on all three play buttons; timerRunnable calls it on
     * the UI thread.
     */
    public void showPlayingState() {
        connecting = false;

        playPauseButton.setVisibility(View.VISIBLE);
        playPauseButton.setImageResource(R.drawable.ic_ms_pause);
        playProgressBar.setVisibility(View.GONE);

        podcastPlayPauseButton.setVisibility(View.VISIBLE);
        podcastPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        podcastProgressBar.setVisibility(View.GONE);

        playbarPlayPauseButton.setVisibility(View.VISIBLE);
        playbarPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        playbarProgressBar.setVisibility(View.GONE);

        playbackControls.refresh();
    }

    /**
     * Clears connecting at once and updates the buttons on the UI thread, so worker threads such
     * as open may call it.
     */
    public void showStoppedState() {
        connecting = false;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    playPauseButton.setVisibility(View.VISIBLE);
                    playPauseButton.setImageResource(R.drawable.ic_ms_play);
                    playProgressBar.setVisibility(View.GONE);

                    podcastPlayPauseButton.setVisibility(View.VISIBLE);
                    podcastPlayPauseButton.setImageResource(R.drawable.ic_ms_play);
                    podcastProgressBar.setVisibility(View.GONE);

                    playbarPlayPauseButton.setVisibility(View.VISIBLE);
                    playbarPlayPauseButton.setImageResource(R.drawable.ic_ms_play);
                    playbarProgressBar.setVisibility(View.GONE);

                    refreshTitleViews();
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }

                playbackControls.refresh();
            }
        });
    }

    /**
     * Initialises BASS when there is audio to play, sets network options and plugins, queues the
     * first autoplay check and builds timerRunnable. If BASS is already initialised it returns
     * before any of that, and any other failure shows an error and the stopped state.
     */
    public void initBass() {
        Log.d(TAG, "step50");

        if (!RadioTelveniaApplication.getRadioResult().hasAudioLive() && !isPodcast()) {
            return;
        }

        Log.d(TAG, "step51");
        Log.d(TAG, "step1 Init1");
        if (!BASS.BASS_Init(-1, 44100, 131072)) {
            // error initializing output device, 14 -> already initialized
            if (BASS.BASS_ErrorGetCode() == BASS.BASS_ERROR_ALREADY) {
                Log.d(TAG, "step1 error 14: already");
                return;
            }

            String errorMsg = getString(R.string.cant_initialize_error_msg) + "\n\n" + getString(R.string.splash_dialog_check_connection_msg);
            showError(errorMsg);
            showStoppedState();
            return;
        }

        Log.d(TAG, "step1 Init2");

        // setup config
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PLAYLIST, 1); // enable playlist processing
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PREBUF_WAIT, 1); // wait for pre-buffering
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_BUFFER, 10000); // 10 second network buffer

        BASS.BASS_PluginLoad("libbasshls.so", 0); // load HLS plugin

        BASS.BASS_PluginLoad("libbass_ssl.so", 0);

        Log.d(TAG, "step60");
        autoPlayCheck(autoPlayOnInit);

        // Polls the channel state. Stopped, paused and playing states update the UI once and end
        // the poll. Any other state re-posts every 50 ms while showing buffering.
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                int state = BASS.BASS_ChannelIsActive(channelHandle);
                if (state == BASS.BASS_ACTIVE_STOPPED || state == BASS.BASS_ACTIVE_PAUSED) {
                    Log.d(TAG, "mtimer step2 " + state);
                    showStoppedState();
                    stallCount = 0.0;
                } else if (state == BASS.BASS_ACTIVE_PLAYING) {
                    Log.d(TAG, "mtimer step3 " + state);
                    showPlayingState();
                    stallCount = 0.0;

                    Log.d(TAG, "dometa 1");
                    if (isPodcast()) {
                        refreshPodcastView();
                    } else {
                        handleMetadata();
                    }
                } else {
                    Log.d(TAG, "mtimer step4a buffering active " + state);
                    if (BASS.BASS_ChannelIsActive(channelHandle) != BASS.BASS_ACTIVE_PLAYING) {
                        Log.d(TAG, "mtimer step4b buffering active " + state);
                        showBuffering(true);
                    }

                    stallCount += 1;
                    Log.d(TAG, "mtimer step4c mStallCount " + stallCount);
                    // At the 201st buffering poll the count resets and the stream is stopped and
                    // opened again.
                    if (stallCount <= 200) {
                        handler.postDelayed(timerRunnable, 50);
                    } else {
                        stallCount = 0.0;
                        stopPlayback();
                        openStream();
                    }
                }

            }
        };
    }

    /**
     * Reads song data from the stream's own tags for channels without a metadata URL, trying the
     * stream title meta, then the OGG comments, then the HLS EXTINF line, and passes artist and
     * title to fetchSongInfo. metaPending limits it to one read per 500 ms.
     */
    void handleMetadata() {
        // Channels with a metadata URL get their titles from startMetadataMonitor instead.
        if (audioChannel != null && !audioChannel.metadataUrl.equals("")) {
            return;
        }

        Log.d(TAG, "dometa 2");
        if (audioChannel != null) {
            scheduleTitleRefresh();
        }

        if (metaPending) {
            return;
        }
        metaPending = true;

        // Shoutcast metadata
        String meta = (String) BASS.BASS_ChannelGetTags(channelHandle, BASS.BASS_TAG_META);
        if (meta != null) {
            Log.d(TAG, "dometa 2a meta " + meta);
            // Example: StreamTitle='Artist - Song'; puts start past the 13-character marker and
            // gives artist Artist and title Song. With at least two tildes, as in A~B~C, the first
            // two fields are artist and title.
            int start = meta.indexOf("StreamTitle='");
            String artist;
            String title;
            if (start >= 0) {
                start += 13;
                String rawArtist;
                String rawTitle;
                try {
                    String[] parts = meta.substring(start).split("~");
                    if (parts.length > 2) {
                        rawArtist = parts[0];
                        rawTitle = parts[1];
                        Log.d(TAG, "dometa 2b meta " + rawArtist + " " + rawTitle);
                    } else {
                        rawArtist = meta.substring(start, meta.indexOf(" - ", start));
                        rawTitle = meta.substring(meta.indexOf(" - ") + 3, meta.indexOf("';", start));
                        Log.d(TAG, "dometa 2c meta " + rawArtist + " " + rawTitle);
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    rawArtist = stationName;
                    rawTitle = stationDescription;
                    Log.e(TAG, e.toString());
                }
                artist = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(rawArtist);
                title = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(rawTitle);
            } else {
                artist = stationName;
                title = stationDescription;
            }
            fetchSongInfo(artist, title);
        } else {
            // Icecast/OGG tags
            String[] oggTags = (String[]) BASS.BASS_ChannelGetTags(channelHandle, BASS.BASS_TAG_OGG);
            if (oggTags != null) {
                String title = null;
                String artist = null;
                for (String tag : oggTags) {
                    // Matches ARTIST= and TITLE= in any case; a missing tag falls back to the
                    // station name or description.
                    if (tag.regionMatches(true, 0, "artist=", 0, 7)) {
                        artist = tag.substring(7);
                    } else if (tag.regionMatches(true, 0, "title=", 0, 6)) {
                        title = tag.substring(6);
                    }
                }
                String songTitle = title != null ? org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(title) : stationDescription;
                fetchSongInfo(artist != null ? org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(artist) : stationName, songTitle);
            } else {
                // HLS segment info
                String extInf = (String) BASS.BASS_ChannelGetTags(channelHandle, BASS.BASS_TAG_HLS_EXTINF);
                if (extInf != null) {
                    // The title is the text after the first comma; for example 10,Morning News
                    // gives Morning News. Text with no comma after its first character is ignored.
                    int comma = extInf.indexOf(',');
                    if (comma > 0) {
                        fetchSongInfo(stationName, org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(extInf.substring(comma + 1)));
                    }
                }
            }
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                metaPending = false;
            }
        }, 500);
    }

    public void skipTrack(int dir) {
        playDelayed(dir, false);
    }

    /**
     * Debounced podcast change. If progressLock is held, a progress loop is still inside its
     * one-second sleep, so the change waits 1100 ms for the loop to see the stop flag and exit.
     * openingPodcast blocks further calls until the delay plus 1500 ms.
     */
    public void playDelayed(final int dir, final boolean forcePlay) {
        if (openingPodcast) {
            return;
        }

        long delay = 0;
        if (progressLock.tryLock()) {
            delay = 0;
            progressLock.unlock();
        } else {
            delay = 1100;
        }

        try {
            openingPodcast = true;
            playWithDelay(dir, forcePlay, delay);
        } finally {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    openingPodcast = false;
                }
            }, delay + 1500);
        }
    }

    /**
     * Debounced switch over all live channels; calls within 1500 ms of the last one are ignored.
     */
    public void switchLiveDelayed(int dir) {
        if (switchPending) {
            return;
        }

        try {
            switchPending = true;
            switchLive(dir);
        } finally {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    switchPending = false;
                }
            }, 1500);
        }
    }

    /**
     * Debounced switch over audio live channels only, with the same 1500 ms window.
     */
    public void switchAudioDelayed(int dir) {
        if (switchPending) {
            return;
        }

        try {
            switchPending = true;
            switchAudio(dir);
        } finally {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    switchPending = false;
                }
            }, 1500);
        }
    }

    /**
     * Marks connecting and shows spinners with pause icons. For radio it writes the buffer
     * progress into the artist texts as 100 minus the buffering value, so 30 shows 70; once the
     * title shows the looking-for text, the completed message replaces it.
     */
    public void showBuffering(Boolean isRadio) {
        connecting = true;

        playProgressBar.setVisibility(View.VISIBLE);
        playPauseButton.setVisibility(View.VISIBLE);
        playPauseButton.setImageResource(R.drawable.ic_ms_pause);

        podcastProgressBar.setVisibility(View.VISIBLE);
        podcastPlayPauseButton.setVisibility(View.VISIBLE);
        podcastPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);

        playbarProgressBar.setVisibility(View.VISIBLE);
        playbarPlayPauseButton.setVisibility(View.VISIBLE);
        playbarPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);

        if (isRadio) {
            int position = 100 - (int) BASS.BASS_StreamGetFilePosition(channelHandle, BASS.BASS_FILEPOS_BUFFERING);

            artistText.setText(String.format(getString(R.string.buffering_msg), position));
            playbarArtistText.setText(String.format(getString(R.string.buffering_msg), position));

            String currentTitle = titleText.getText().toString();
            if (currentTitle.contains(getString(R.string.buffering_msg_looking_for))) {
                artistText.setText(R.string.buffering_completed);
                playbarArtistText.setText(R.string.buffering_completed);
            }
        }
    }

    /**
     * In landscape, 90 or 270 degrees, opens fullscreen when the inline video plays on the visible
     * player tab.
     */
    @Override
    public void onOrientationChange(int orientation) {
        if (orientation == 90 || orientation == 270) {
            Log.d(TAG, "onOrientationChange landscape " + orientation);

            if (isVideoPlaying() && playbackControls.getCurrentIndex() == MainActivity.playTabIndex && playbackControls.getViewPager().getVisibility() == View.VISIBLE) {
                openFullscreen();
            }

        } else {
            Log.d(TAG, "onOrientationChange portrait " + orientation);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        adjustLayout();
    }

    /**
     * The host activity must implement PlaybackControls, since every control call goes through it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlaybackControls) {
            playbackControls = (PlaybackControls) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Shows a new cover, or the station logo for null, and records it as coverBitmap.
     */
    void setLogo(Bitmap logo) {
        postLogo(logo, false);
    }

    /**
     * Runs on the main looper. updated false marks a new cover, stored as coverBitmap unless it is
     * the station logo itself; updated true comes from the rotation loop and only flips the image.
     */
    void postLogo(final Bitmap logo, final Boolean updated) {
        final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        };
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                scheduleTitleRefresh();

                Log.d(TAG, "rotateLogo 1a");
                if (!updated && logo != logoBitmap) {
                    coverBitmap = logo;
                }
                if (!logoRotating) {
                    Log.d(TAG, "rotateLogo b");

                    logoRotating = true;
                    try {
                        rotateLogo(logo, updated);
                    } finally {
                        Log.d(TAG, "rotateLogo 8b finally");
                        logoRotating = false;
                    }
                } else {
                    Log.d(TAG, "rotateLogo 2 don't turn");
                    refreshTitleViews();
                }

            }
        };

        mainHandler.post(runnable);
    }

    /**
     * Skips the flip when the requested image is already shown, that is null with the logo tag, or
     * the same bitmap. It updates the playbar logo when the playbar is visible and sets the image
     * directly while the app is paused; otherwise it flips the card and swaps the image partway
     * through.
     */
    void rotateLogo(final Bitmap logo, final Boolean updated) {
        if (logo == null) {
            if (logoImage.getTag() != null && logoImage.getTag().equals(logoTag)) {
                Log.d(TAG, "rotateLogo 3 don't turn");
                refreshTitleViews();
                return;
            }
        } else if (!updated) {
            try {
                if (((BitmapDrawable) logoImage.getDrawable()).getBitmap().equals(logo)) {
                    Log.d(TAG, "rotateLogo 4 don't turn");
                    refreshTitleViews();
                    return;
                }
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }

        Log.d(TAG, "rotateLogo 5");
        if (((LinearLayout) getActivity().findViewById(R.id.play_bar_view)).getVisibility() == View.VISIBLE) {
            Log.d(TAG, "rotateLogo 5b");
            refreshTitleViews();
            if (playbarLogo != null) {
                if (logo != null) {
                    playbarLogo.setImageBitmap(logo);
                } else {
                    playbarLogo.setImageBitmap(logoBitmap);
                }
            }
        }

        if (playbackControls.isPaused()) {
            Log.d(TAG, "rotateLogo appIsInPause 1");
            if (logo != null) {
                Log.d(TAG, "rotateLogo appIsInPause 2");
                logoImage.setImageBitmap(logo);
            } else {
                Log.d(TAG, "rotateLogo appIsInPause 3");
                logoImage.setImageBitmap(logoBitmap);
            }
            refreshTitleViews();
            return;
        }

        final Animation rotation = new LogoRotationAnimation();
        rotation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d(TAG, "rotateLogo 8a end");
                refreshTitleViews();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // swap the image while the card is turned away
                new Handler().postDelayed(new Runnable() {
                    // The swap runs at 70% of the animation, so a 1000 ms flip swaps at 700 ms.
                    @Override
                    public void run() {
                        if (logo != null) {
                            logoImage.setImageBitmap(logo);
                            // Tagging with the bitmap instead of logoTag lets a later null request
                            // flip back to the station logo.
                            logoImage.setTag(logo);
                            playbarLogo.setImageBitmap(logo);
                            // Flips from the rotation loop keep the background as it is.
                            if (!updated) {
                                try {
                                    Blurry.with(getActivity()).radius(BLUR_RADIUS).sampling(BLUR_SAMPLING).async().from(logo).into(backgroundImage);
                                } catch (Exception | OutOfMemoryError e) {
                                    Log.e(TAG, e.toString());
                                }
                            }
                            Log.d(TAG, "rotateLogo 6 bitmap not null");
                        } else {
                            logoImage.setImageBitmap(logoBitmap);
                            logoImage.setTag(logoTag);
                            playbarLogo.setImageBitmap(logoBitmap);
                            if (!updated) {
                                try {
                                    Blurry.with(getActivity()).radius(BLUR_RADIUS).sampling(BLUR_SAMPLING).async().from(baseLogo).into(backgroundImage);
                                } catch (Exception | OutOfMemoryError e) {
                                    Log.e(TAG, e.toString());
                                }
                            }
                            Log.d(TAG, "rotateLogo 7 bitmap null");
                        }
                    }
                }, (long) (rotation.getDuration() * 0.7));
            }
        });
        logoCard.startAnimation(rotation);
    }

    /**
     * Logs the message with the last BASS error code and shows it in a long snackbar on the UI
     * thread.
     */
    void showError(String errorMsg) {
        String errorCode = getString(R.string.error_code_log_msg);
        String error = String.format(errorCode, errorMsg, BASS.BASS_ErrorGetCode());
        Log.e(TAG, error);

        Objects.requireNonNull(getActivity()).runOnUiThread(new PayloadRunnable(errorMsg) {
            @Override
            public void run() {
                Snackbar.make(rootView, (String) payload, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    public void resizeLogo() {
        resizeLogoFor(null);
    }

    /**
     * Frees BASS, which ends its streams, and gives up audio focus.
     */
    @Override
    public void onDestroy() {
        BASS.BASS_Free();
        MainActivity.audioManager.abandonAudioFocus(focusListener);
        Log.d(TAG, "onDestroy abandon AUDIOFOCUS");
        super.onDestroy();
    }

    /**
     * The hide thread polls every 250 ms, so each seek change, which moves volumeShownAt, pushes
     * the hide back; a change at 2 s hides the bar at 5 s.
     */
    public void showVolumeSeekBar(Boolean delayed) {
        // refresh max and current volume
        volumeSeekBar.setMax(MainActivity.maxVolume); // the maximum volume
        volumeSeekBar.setProgress(MainActivity.currentVolume); // the setting current volume

        if (volumeSeekBar.getVisibility() == View.INVISIBLE) {
            volumeSeekBar.setVisibility(View.VISIBLE);
            volumeShownAt = SystemClock.uptimeMillis();

            // hide it again 3 seconds after the last change
            if (volumeTimerRunning) {
                // A thread already waiting will hide the bar, so updating volumeShownAt is enough.
                return;
            }

            volumeTimerRunning = true;

            new Thread() {
                public void run() {
                    try {
                        while (SystemClock.uptimeMillis() < volumeShownAt + 3000) {
                            sleep(250);
                        }

                        Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                volumeSeekBar.setVisibility(View.INVISIBLE);
                            }
                        });

                    } catch (InterruptedException e) {
                        Log.e(TAG, e.toString());
                    } finally {
                        volumeTimerRunning = false;
                    }
                }
            }.start();

        } else if (delayed) {
            // already visible: hide it
            volumeSeekBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Inflates the player, binds views and listeners for audio, podcast, video and the activity's
     * playbar, applies the theme and restores state, then initialises BASS and makes the second
     * autoplay check. The playbar views belong to the activity and are looked up there.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_play, container, false);
        // Switch buttons and the channel picker show only when there is more than one live
        // channel.
        final Boolean hasMultipleChannels = RadioTelveniaApplication.getRadioResult().getAllLiveItems().size() > 1;

        backgroundImage = (AppCompatImageView) rootView.findViewById(R.id.logo_bg);

        logoCard = (CardView) rootView.findViewById(R.id.logo_radio_card_view);
        logoCard.setCardElevation(0);

        overlayTextView = (AppCompatTextView) rootView.findViewById(R.id.play_overlay);

        audioLayout = (LinearLayout) rootView.findViewById(R.id.play_audio_layout);
        audioSupLayout = (FrameLayout) rootView.findViewById(R.id.play_audio_sup_layout);
        audioBottomLayout = (LinearLayout) rootView.findViewById(R.id.play_audio_bottom_layout);

        podcastSupLayout = (FrameLayout) rootView.findViewById(R.id.play_podcast_sup_layout);
        podcastBottomLayout = (LinearLayout) rootView.findViewById(R.id.play_podcast_bottom_layout);
        podcastBottomLayout = (LinearLayout) rootView.findViewById(R.id.play_podcast_bottom_layout);

        videoLayout = (LinearLayout) rootView.findViewById(R.id.play_video_layout);

        if (RadioTelveniaApplication.getRadioResult().hasAudioLive()) {
            audioLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.INVISIBLE);
        } else {
            audioLayout.setVisibility(View.INVISIBLE);
            videoLayout.setVisibility(View.VISIBLE);
        }
        creatingView = true;

        mainTitleTextView = (AppCompatTextView) Objects.requireNonNull(getActivity()).findViewById(R.id.main_textview_title);

        videoFrameLayout = (FrameLayout) rootView.findViewById(R.id.play_video_frame_layout);
        videoProgressCard = (CardView) rootView.findViewById(R.id.play_video_progress_card_view);
        videoCard = (CardView) rootView.findViewById(R.id.play_video_card_view);

        videoCardProgressBar = (ProgressBar) rootView.findViewById(R.id.play_video_card_progress_bar);

        videoTitleLayout = (LinearLayout) rootView.findViewById(R.id.play_video_title_layout);
        videoTitleLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Planning planning = currentPlanningSlot();
                if (playbackControls != null && planning != null) {
                    playbackControls.addFragment(PlanningDetailsFragment.newInstance(planning, PlayFragment.dayKey()));
                }
            }
        });
        videoTitleText = (AppCompatTextView) rootView.findViewById(R.id.play_video_title);
        videoDateRangeText = (AppCompatTextView) rootView.findViewById(R.id.play_video_date_range);

        // Any touch on the video toggles play and pause; returning false lets the touch pass on.
        videoFrameLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                toggleVideoPlayPause();
                return false;
            }
        });

        videoShareButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_share_button);
        videoShareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sharePodcast();
            }
        });

        videoChannelsCard = (CardView) rootView.findViewById(R.id.play_video_channels_cardview);
        videoChannelsCard.setVisibility(hasMultipleChannels ? View.VISIBLE : View.INVISIBLE);
        videoChannelsCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showChannelPicker(view);
            }
        });
        videoPlayPauseButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_play_pause_button);
        videoPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                toggleVideoPlayPause();
            }
        });
        videoPrevButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_prev_button);
        videoPrevButton.setVisibility(hasMultipleChannels ? View.VISIBLE : View.GONE);
        videoPrevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                switchLiveDelayed(-1);
            }
        });
        videoNextButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_next_button);
        videoNextButton.setVisibility(hasMultipleChannels ? View.VISIBLE : View.GONE);
        videoNextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                switchLiveDelayed(1);
            }
        });

        videoProgressBar = (ProgressBar) rootView.findViewById(R.id.play_video_circle_progress_bar);

        videoFullscreenButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_fullscreen_button);
        videoFullscreenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openFullscreen();
            }
        });
        videoVolumeButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_volume_button);
        videoVolumeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                toggleVolume();
            }
        });

        shareButton = (AppCompatImageButton) rootView.findViewById(R.id.play_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                shareSong();
            }
        });

        channelsCard = (CardView) rootView.findViewById(R.id.play_channels_cardview);
        channelsCard.setVisibility(hasMultipleChannels ? View.VISIBLE : View.INVISIBLE);
        channelsCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showChannelPicker(view);
            }
        });

        logoImage = (AppCompatImageView) rootView.findViewById(R.id.logo_radio);
        logoImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (currentSong != null) {
                    if (!isPodcast()) {
                        playbackControls.showSongDetails(currentSong, false);
                    }
                }
            }
        });

        // On phones the cover shrinks for banners; on tablets adjustLayout sizes it.
        if (!playbackControls.isTablet()) {
            resizeLogo();
        }

        artistText = (AppCompatTextView) rootView.findViewById(R.id.play_artist_text_view);
        titleText = (AppCompatTextView) rootView.findViewById(R.id.play_title_text_view);

        heartButton = (AppCompatImageButton) rootView.findViewById(R.id.play_heart_button);
        heartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                toggleFavorite();
            }
        });

        prevButton = (AppCompatImageButton) rootView.findViewById(R.id.play_prev_button);
        prevButton.setVisibility(hasMultipleChannels ? View.VISIBLE : View.GONE);
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                switchLiveDelayed(-1);
            }
        });
        nextButton = (AppCompatImageButton) rootView.findViewById(R.id.play_next_button);
        nextButton.setVisibility(hasMultipleChannels ? View.VISIBLE : View.GONE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                switchLiveDelayed(1);
            }
        });

        playPauseButton = (AppCompatImageButton) rootView.findViewById(R.id.play_play_pause_button);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                togglePlay();
            }
        });

        playProgressBar = (ProgressBar) rootView.findViewById(R.id.play_circle_progress_bar);
        MainActivity.setProgressColor(playProgressBar, MainActivity.themeColor);
        playProgressBar.setVisibility(View.GONE);

        volumeButton = (AppCompatImageButton) rootView.findViewById(R.id.play_volume_button);
        ((MainActivity) getActivity()).updateVolumeIcon();
        volumeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showVolumeSeek();
            }
        });
        Log.d(TAG, "sCurVolume " + MainActivity.currentVolume);
        volumeSeekBar = (AppCompatSeekBar) rootView.findViewById(R.id.play_volume_seek_bar);
        volumeSeekBar.setMax(MainActivity.maxVolume);
        volumeSeekBar.setProgress(MainActivity.currentVolume);
        volumeSeekBar.setOnSeekBarChangeListener(new AppCompatSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The first change while creating clears creatingView, except in the basic build.
                if (creatingView && !MainActivity.isBasicVersion()) {
                    Log.d(TAG, "sCurVolume setStreamVolume mCreatingView " + progress);
                    creatingView = false;
                }

                MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                Log.d(TAG, "sCurVolume setStreamVolume " + progress);
                volumeShownAt = SystemClock.uptimeMillis();
                MainActivity.currentVolume = progress;

                ((MainActivity) getActivity()).updateVolumeIcon();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        playbarPlayPauseButton = (AppCompatImageButton) Objects.requireNonNull(getActivity()).findViewById(R.id.playbar_play_pause_button);
        playbarPlayPauseButton.setColorFilter(MainActivity.themeColor, PorterDuff.Mode.SRC_IN);
        playbarProgressBar = (ProgressBar) getActivity().findViewById(R.id.playbar_circle_progress_bar);
        MainActivity.setProgressColor(playbarProgressBar, MainActivity.themeColor);

        playbarVolumeButton = (AppCompatImageButton) getActivity().findViewById(R.id.playbar_volume_button);
        playbarVolumeButton.setColorFilter(MainActivity.themeColor, PorterDuff.Mode.SRC_IN);

        playbarArtistText = (TextView) getActivity().findViewById(R.id.playbar_artist_text_view);
        playbarArtistText.setTextColor(MainActivity.themeColor);
        playbarTitleText = (TextView) getActivity().findViewById(R.id.playbar_title_text_view);
        playbarTitleText.setTextColor(MainActivity.themeColor);

        playbarLogo = (AppCompatImageView) getActivity().findViewById(R.id.playbar_logo);

        playbarPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                togglePlay();
            }
        });

        Log.d(TAG, "onCreateView1");
        // The audio layout is shown at this point; startChannel shows the video layout when a
        // video channel starts.
        audioLayout.setVisibility(View.VISIBLE);
        videoLayout.setVisibility(View.INVISIBLE);

        podcastListButton = (AppCompatImageButton) rootView.findViewById(R.id.play_podcast_list_button);

        backToLiveCard = (CardView) rootView.findViewById(R.id.play_podcast_back_to_live_cardview);
        backToLiveText = (AppCompatTextView) rootView.findViewById(R.id.play_podcast_back_to_live_textview);

        podcastPrevButton = (AppCompatImageButton) rootView.findViewById(R.id.play_podcast_prev_button);
        podcastPlayPauseButton = (AppCompatImageButton) rootView.findViewById(R.id.play_podcast_play_pause_button);
        podcastProgressBar = (ProgressBar) rootView.findViewById(R.id.play_podcast_circle_progress_bar);
        podcastNextButton = (AppCompatImageButton) rootView.findViewById(R.id.play_podcast_next_button);

        podcastSeekBar = (AppCompatSeekBar) rootView.findViewById(R.id.play_podcast_slider_seek_bar);

        podcastPositionText = (AppCompatTextView) rootView.findViewById(R.id.play_podcast_timer_pos);
        podcastLengthText = (AppCompatTextView) rootView.findViewById(R.id.play_podcast_timer_length);

        podcastListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPodcastList();
            }
        });

        backToLiveText.setText(R.string.podcast_back_to_live);
        backToLiveCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChannel(RadioTelveniaApplication.getRadioResult().getFirstLiveItem());
            }
        });

        podcastProgressBar.setVisibility(View.GONE);
        podcastPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
        podcastPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rewindOrRestart();
            }
        });
        podcastNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipTrack(1);
            }
        });

        // Podcast mode swaps the live controls for the podcast ones and hides the artist line.
        if (isPodcast()) {
            audioSupLayout.setVisibility(View.GONE);
            audioBottomLayout.setVisibility(View.GONE);
            podcastSupLayout.setVisibility(View.VISIBLE);
            podcastBottomLayout.setVisibility(View.VISIBLE);
            artistText.setVisibility(View.GONE);

        } else {
            audioSupLayout.setVisibility(View.VISIBLE);
            audioBottomLayout.setVisibility(View.VISIBLE);
            podcastSupLayout.setVisibility(View.GONE);
            podcastBottomLayout.setVisibility(View.GONE);
            artistText.setVisibility(View.VISIBLE);
        }

        podcastSeekBar.setOnSeekBarChangeListener(new AppCompatSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                podcastPositionText.setText(DateUtils.formatElapsedTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            // Seeks to the chosen second; a position the stream cannot reach shows a short
            // message.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                long currPosBytes = BASS.BASS_ChannelSeconds2Bytes(channelHandle, seekBar.getProgress());
                if (!BASS.BASS_ChannelSetPosition(channelHandle, currPosBytes, BASS.BASS_POS_BYTE)) {
                    if (BASS.BASS_ErrorGetCode() == BASS.BASS_ERROR_POSITION) {
                        Snackbar.make(rootView, R.string.podcast_no_position_snack_error_msg, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    }
                }
                seeking = false;
            }
        });

        applyColorTheme();

        // Without an audio channel, restoreState starts a video channel, and it runs from a post
        // so that the view widths startChannel reads are set.
        if (RadioTelveniaApplication.getRadioResult().hasAudioLive()) {
            restoreState();
        } else {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    restoreState();
                }
            });
        }

        initBass();

        // Second autoplay check: restarts playback that a channel switch marked for resuming.
        autoPlayCheck(autoPlayOnCreate);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        titleScrollRunning = false; // reset for next onResume
        playbackControls = null;
    }

    /**
     * Moves dir steps through all live channels from the current audio or video channel, wrapping
     * at both ends. Example with 3 channels: index 2 with dir 1 gives 3, which wraps to 0, and
     * index 0 with dir -1 gives -1, which wraps to 2. Nothing happens in podcast mode or with one
     * channel.
     */
    private void switchLive(int dir) {
        if (isPodcast()) {
            return;
        }

        ArrayList<AppConfig> conf = RadioTelveniaApplication.getRadioResult().getAllLiveItems();

        if (conf.size() > 1) {
            for (int index = 0; index < conf.size(); index++) {
                if ((audioChannel != null) && audioChannel.equals(conf.get(index))
                        || (videoChannel != null) && videoChannel.equals(conf.get(index))) {
                    int num;

                    if (dir > 0) {
                        num = dir + index;

                        if (num > conf.size() - 1) {
                            num = 0;
                        }
                    } else {
                        num = index + dir;

                        if (num < 0) {
                            num = conf.size() - 1;
                        }
                    }

                    startChannel(conf.get(num));

                    break;
                }
            }
        }
    }

    /**
     * Same stepping over audio live channels only; it needs a current audio channel of type
     * AudioLive.
     */
    private void switchAudio(int dir) {
        if (isPodcast() || !audioChannel.type.equals("AudioLive")) {
            return;
        }

        ArrayList<AppConfig> conf = RadioTelveniaApplication.getRadioResult().getAudioLiveItems();
        if (conf.size() > 1) {
            for (int index = 0; index < conf.size(); index++) {
                if (audioChannel.equals(conf.get(index))) {
                    int num;

                    if (dir > 0) {
                        num = dir + index;

                        if (num > conf.size() - 1) {
                            num = 0;
                        }
                    } else {
                        num = index + dir;

                        if (num < 0) {
                            num = conf.size() - 1;
                        }
                    }

                    startChannel(conf.get(num));

                    break;
                }
            }
        }
    }

    /**
     * Favorite snackbar with the app icon; its action opens the settings tab and selects that
     * tab's first page.
     */
    private void showFavoriteSnack(Boolean added) {
        Snackbar snackbar = Snackbar.make(rootView, added ? R.string.added_favorites_snack_msg : R.string.removed_favorites_snack_msg, Snackbar.LENGTH_SHORT);
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);

        textView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_launcher, 0, 0, 0);
        textView.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.snackbar_icon_padding));
        textView.setGravity(Gravity.CENTER_VERTICAL);

        snackbar.setAction(R.string.goto_favorites_snack_msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playbackControls.selectPage(MainActivity.settingsTabIndex);
                try {
                    UserFragment userFragment = (UserFragment) playbackControls.getFragment(MainActivity.settingsTabIndex);
                    userFragment.selectTab(0);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        });

        snackbar.show();
    }

    /**
     * Fetches the video channel's planning when the schedule is empty, forced, never fetched, or
     * older than 900000 ms, which is 15 minutes; otherwise it reuses the schedule and starts the
     * planning loop.
     */
    private void loadSchedule(Boolean force) {
        long uptime = SystemClock.uptimeMillis();
        if (schedule.isEmpty() || force || lastPlanningFetch == null || uptime > lastPlanningFetch + 900000) {
            lastPlanningFetch = uptime;
            if (videoChannel != null) {
                String url = videoChannel.planningUrl;

                if (url != null && !url.equals("") && !url.equals("null")) {
                    Log.d(TAG, "GetUrl " + url);
                    RadioTelveniaApplication.addJsonRequest(url, planningListener, errorListener);
                }
            }
        } else {
            startPlanningLoop();
        }
    }

    /**
     * Reads as (init and autoplay and not in car mode) or (create and resumePlayback and the app
     * paused). After 250 ms it toggles play only if the channel is still stopped or paused, so it
     * never stops a stream that has already started.
     */
    private void autoPlayCheck(int act) {
        if (act == autoPlayOnInit && (playbackControls.isAutoplayEnabled() && !MyAndroidAutoMusicService.isRunningInCarMode(getContext())) || act == autoPlayOnCreate && resumePlayback && playbackControls.isPaused()) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    int state = BASS.BASS_ChannelIsActive(channelHandle);
                    if (state == BASS.BASS_ACTIVE_STOPPED || state == BASS.BASS_ACTIVE_PAUSED) {
                        Log.d(TAG, "autoPlayCheck");
                        togglePlay();
                    }
                }
            }, 250);
        }
    }

    /**
     * Finds today's slot holding the current time. HH:mm strings are zero-padded, so comparing
     * them as text orders them by time: 09:45 lies in 09:00 to 10:00, and both ends count. Returns
     * null when the schedule is empty or no slot matches.
     */
    private Planning currentPlanningSlot() {
        if (!schedule.isEmpty()) {
            String day = dayKey();
            ArrayList<Planning> plannings = schedule.get(day);
            String currentTime = new SimpleDateFormat("HH:mm", Locale.ITALY).format(Calendar.getInstance().getTime());
            for (Planning planning : plannings) {
                String planningStartTime = planning.hourStart;
                String planningEndTime = planning.hourEnd;

                if (((currentTime.compareTo(planningStartTime)) >= 0) && (currentTime.compareTo(planningEndTime) <= 0)) {
                    return planning;
                }
            }
        }

        return null;
    }

    /**
     * Video mode only. One thread refreshes the slot title at once, then every 10 s for as long as
     * video mode lasts.
     */
    private void startPlanningLoop() {
        if (!PlayFragment.isVideoMode()) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (planningLock.tryLock()) {
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshPlanning();
                            }
                        });

                        do {
                            try {
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshPlanning();
                                }
                            });
                        } while (PlayFragment.isVideoMode());
                    } finally {
                        planningLock.unlock();
                    }
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Shows the current slot's title and hour range; without a slot the texts stay as they were.
     */
    private void refreshPlanning() {
        Planning planning = currentPlanningSlot();
        if (planning != null) {
            String title = planning.title;
            String dateRange = getString(R.string.video_planning_date_range, planning.hourStart, planning.hourEnd);
            videoTitleText.setText(title);
            videoDateRangeText.setText(dateRange);
        }
    }

    /**
     * Sets the length text and the seek maximum in whole seconds; a length of 0 or less shows
     * --:--.
     */
    private void updateDuration() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long lengthBytes = BASS.BASS_ChannelGetLength(channelHandle, BASS.BASS_POS_BYTE);

                long secs = (long) BASS.BASS_ChannelBytes2Seconds(channelHandle, lengthBytes);

                String positionString = (secs > 0) ? DateUtils.formatElapsedTime(secs) : "--:--";

                podcastLengthText.setText(positionString);
                podcastSeekBar.setMax((int) secs);

            }
        });
    }

    /**
     * Moves the seek bar to the current playback second unless the user is dragging it.
     */
    private void updateProgress() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long positionBytes = BASS.BASS_ChannelGetPosition(channelHandle, BASS.BASS_POS_BYTE);

                long secs = (long) BASS.BASS_ChannelBytes2Seconds(channelHandle, positionBytes);
                if (!seeking) {
                    podcastSeekBar.setProgress((int) secs);
                }
            }
        });
    }

    /**
     * Registers for orientation changes and scrolls to the bottom. In video mode it resumes or
     * stops the video from the state PlayVideoActivity saved, or from the autoplay setting. For
     * audio it resumes a marked playback, syncs buttons and volume, restarts the marquee and
     * redraws the logo and blurred background from the cover or the station logo.
     */
    @Override
    public void onResume() {
        super.onResume();

        OrientationManager.getInstance().register(this);

        Log.d(TAG, "onResume");

        final ScrollView scroll = (ScrollView) rootView.findViewById(R.id.play_scroll_view);
        if (scroll != null) {
            scroll.post(new Runnable() {
                public void run() {
                    scroll.fullScroll(View.FOCUS_DOWN);
                }
            });
        }

        if (isVideoMode()) {
            Boolean wasPlaying = PlayVideoActivity.getPlayingBeforePause();
            // Null means no state was saved, so the autoplay setting decides; a saved state is
            // used once and then reset to null.
            if (wasPlaying == null) {
                if (playbackControls.isAutoplayEnabled()) {
                    playVideo();
                } else {
                    stopVideo();
                }
            } else {
                if (wasPlaying) {
                    playVideo();
                } else {
                    stopVideo();
                }
                PlayVideoActivity.setPlayingBeforePause(null);
            }
            adjustLayout();
        } else {
            adjustLayout();

            // A video-only setup outside podcast mode needs nothing more here.
            if (!RadioTelveniaApplication.getRadioResult().hasAudioLive() && !isPodcast()) {
                return;
            }

            int state = BASS.BASS_ChannelIsActive(channelHandle);
            if (resumePlayback && (state == BASS.BASS_ACTIVE_STOPPED || state == BASS.BASS_ACTIVE_PAUSED)) {
                togglePlay();
            }

            if (state == BASS.BASS_ACTIVE_PLAYING) {
                showPlayingState();
            } else if (state == BASS.BASS_ACTIVE_STALLED) {
                showBuffering(false);
            } else {
                showStoppedState();
            }

            MainActivity.currentVolume = Objects.requireNonNull(MainActivity.audioManager).getStreamVolume(AudioManager.STREAM_MUSIC);
            ((MainActivity) getActivity()).updateVolumeIcon();

            refreshTitleViews();
            titleScroll();

            // Shows the background saved in onPause at once while the blur is redone.
            if (savedBackground != null) {
                backgroundImage.setImageDrawable(savedBackground);
            }

            if (coverBitmap != null) {
                try {
                    Blurry.with(getActivity()).radius(BLUR_RADIUS).sampling(BLUR_SAMPLING).async().from(coverBitmap).into(backgroundImage);
                } catch (Exception | OutOfMemoryError e) {
                    Log.e(TAG, e.toString());
                }
                logoImage.setImageBitmap(coverBitmap);
                logoImage.setTag(coverBitmap);
                playbarLogo.setImageBitmap(coverBitmap);
            } else {
                try {
                    Blurry.with(getActivity()).radius(BLUR_RADIUS).sampling(BLUR_SAMPLING).async().from(baseLogo).into(backgroundImage);
                } catch (Exception | OutOfMemoryError e) {
                    Log.e(TAG, e.toString());
                }
                logoImage.setImageBitmap(logoBitmap);
                logoImage.setTag(logoTag);
                playbarLogo.setImageBitmap(logoBitmap);
            }

            // A resumed switch restarts through togglePlay and its open; otherwise the podcast
            // progress and cover are refreshed here.
            if (!resumePlayback) {
                startProgressMonitor();
                refreshPodcastView();
            } else {
                resumePlayback = false;
            }

        }
    }

    /**
     * Stops the inline video and the progress loop, keeps the background for onResume and clears
     * logoRotating.
     */
    @Override
    public void onPause() {
        stopVideo();
        stopProgressMonitor();
        savedBackground = backgroundImage.getDrawable();
        logoRotating = false; // reset for next onResume

        super.onPause();

        OrientationManager.getInstance().unregister(this);
    }

    /**
     * Started service that owns the foreground notification. onStartCommand takes the player
     * fragment from MainActivity, opens its stream and listens for the local start and stop
     * foreground broadcasts sent by open, resume, stopPlayback and pausePlayback. If the fragment
     * cannot be found, it stops itself.
     */
    public static class PlayService extends Service {
        PlayFragment fragment;
        final BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.telvenia.radiobahia.stopforeground")) {
                    // From API 24 the notification stays, detached, after leaving the foreground;
                    // on older versions it is removed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        stopForeground(STOP_FOREGROUND_DETACH);
                    } else {
                        stopForeground(true);
                    }
                } else if (intent.getAction().equals("com.telvenia.radiobahia.startforeground")) {
                    // Uses the same notification id that cancelNotification cancels.
                    startForeground(Integer.valueOf("449"), fragment.playbackControls.getNotification());
                }
            }
        };

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onDestroy() {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playbackReceiver);
            super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            try {
                fragment = (PlayFragment) MainActivity.getInstance().getFragment(MainActivity.playTabIndex);
                serviceRunning = true;
                fragment.openStream();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.telvenia.radiobahia.startforeground");
                intentFilter.addAction("com.telvenia.radiobahia.stopforeground");
                LocalBroadcastManager.getInstance(this).registerReceiver(playbackReceiver, intentFilter);
            } catch (NullPointerException e) {
                Log.e(TAG, "PlayService onStartCommand " + e.toString());
                serviceRunning = false;
                stopSelf();
            }
            // START_STICKY asks the system to recreate the service after it is killed.
            return START_STICKY;
        }
    }

    /**
     * Opens or resumes the BASS stream for one URL on the calling worker thread.
     */
    public class UrlStreamLoader {
        String url;

        UrlStreamLoader(String url1) {
            url = url1;
        }

        public void open() {
            // The ticket is taken before the blocking create. If a later open or a stop takes a
            // newer one meanwhile, this stream is freed and dropped. Example: open A takes 5, the
            // user stops and takes 6, A's create returns, 5 is not 6, so A is freed.
            int request;
            synchronized (streamLock) { // make sure only 1 thread at a time can do the following
                request = ++streamRequestCount; // increment the stream "number"
            }
            // Frees the previous stream before connecting.
            BASS.BASS_StreamFree(channelHandle);
            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBuffering(false);
                }
            });
            Log.d(TAG, "OpenUrl step12 " + url);

            // Podcasts and live streams are created with different flag sets.
            int flags = (isPodcast()) ? 8650752 : 9699328;

            // Blocks until the stream connects or fails, and returns 0 on failure.
            int stream = BASS.BASS_StreamCreateURL(url, 0, flags, downloadProc, request);

            synchronized (streamLock) {
                if (request != streamRequestCount) { // there is a newer stream in use, so don't play this
                    if (stream != 0) {
                        BASS.BASS_StreamFree(stream);
                    }
                    return;
                }
                channelHandle = stream; // save the stream as the current one
            }
            BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
            BASS.BASS_ChannelGetInfo(channelHandle, info);

            // The failure message hints at the connection when offline, and otherwise says the
            // station is offline.
            if (channelHandle == 0) {
                String errorMsg = getString(R.string.cant_play_error_msg) + "\n\n";
                errorMsg = errorMsg
                        + ((!AppUtils.isNetworkAvailable(getContext()))
                        ? getString(R.string.splash_dialog_check_connection_msg)
                        : getString(R.string.radio_offline_msg));
                showError(errorMsg);
                stopPlayback();
            } else {
                // Starts the state poll 100 ms later; the syncs below report metadata, stalls, the
                // end and the end of the download.
                handler.postDelayed(timerRunnable, 100);
                BASS.BASS_ChannelSetSync(channelHandle,
                        BASS.BASS_SYNC_META, 0, metaSync, 0); // Shoutcast

                BASS.BASS_ChannelSetSync(channelHandle,
                        BASS.BASS_SYNC_OGG_CHANGE, 0, metaSync, 0); // Icecast/OGG

                BASS.BASS_ChannelSetSync(channelHandle,
                        66304, 0, metaSync, 0); // HLS

                BASS.BASS_ChannelSetSync(channelHandle,
                        BASS.BASS_SYNC_STALL, 0, stallSync, 0);

                BASS.BASS_ChannelSetSync(channelHandle, BASS.BASS_SYNC_END, 0, endSync, 0);

                BASS.BASS_ChannelSetSync(channelHandle,
                        BASS.BASS_SYNC_DOWNLOAD, 0, downloadSync, 0);

                // false continues from the current position instead of restarting.
                BASS.BASS_ChannelPlay(channelHandle, false);

                // Each start clears logoRotating, requests focus, starts the meter and the three
                // loops, and asks PlayService to enter the foreground.
                logoRotating = false;
                requestAudioFocus();
                playbackControls.startMeter();
                startProgressMonitor();
                startMetadataMonitor();
                startRotationLoop();
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.telvenia.radiobahia.playservice").setAction("com.telvenia.radiobahia.startforeground"));
            }
        }

        /**
         * Used when the channel is paused (state 3). It keeps the existing handle, its syncs and
         * position without reconnecting, then restarts playback the same way open does.
         */
        public void resume() {
            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBuffering(false);
                }
            });
            Log.d(TAG, "OpenUrl step12 " + url);

            BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
            BASS.BASS_ChannelGetInfo(channelHandle, info);

            // A handle of 0 means no stream is open, and it shows the same error as open.
            if (channelHandle == 0) {
                String errorMsg = getString(R.string.cant_play_error_msg) + "\n\n";
                errorMsg = errorMsg
                        + ((!AppUtils.isNetworkAvailable(getContext()))
                        ? getString(R.string.splash_dialog_check_connection_msg)
                        : getString(R.string.radio_offline_msg));
                showError(errorMsg);
                stopPlayback();
            } else {
                handler.postDelayed(timerRunnable, 100);
                // The syncs open bound stay on the handle while it is paused, so none is bound
                // again here.
                BASS.BASS_ChannelPlay(channelHandle, false);

                logoRotating = false;
                requestAudioFocus();
                playbackControls.startMeter();
                startProgressMonitor();
                startMetadataMonitor();
                startRotationLoop();
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.telvenia.radiobahia.playservice").setAction("com.telvenia.radiobahia.startforeground"));
            }
        }
    }
}

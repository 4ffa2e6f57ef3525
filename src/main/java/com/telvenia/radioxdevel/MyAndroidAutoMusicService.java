/*
 * Exposes the app's live audio channels to media browser clients, such as a car screen, and passes
 * their transport commands to the PlayFragment held by MainActivity. onCreate registers an
 * in-process broadcast receiver. Each UpdateCover or UpdateState broadcast creates the media
 * session if needed and republishes metadata or playback state, taken from PlayFragment's static
 * fields and the BASS channel status. Browse requests are answered from loadMediaItems, whose
 * media IDs are list indexes that onPlayFromMediaId maps back to channels. Commands run on the
 * main looper, and when MainActivity is absent they open NotificationPlayerActivity instead.
 */
package com.telvenia.radioxdevel;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.un4seen.bass.BASS;
import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class MyAndroidAutoMusicService extends MediaBrowserServiceCompat {

    public static final String TAG = MyAndroidAutoMusicService.class.getSimpleName();
    /**
     * Created lazily by initMediaSession, either from a notify broadcast or from onCreate's direct
     * calls, and released in onDestroy; handlePlay and handlePause assume it already exists.
     */
    private MediaSessionCompat mediaSession;
    /**
     * Kept so onDestroy can unregister it; it stays null when the app is not configured as a car
     * app.
     */
    private BroadcastReceiver carModeReceiver;
    /**
     * Static and filled by the first isAndroidAutoApp call; null means not yet computed.
     */
    private static Boolean carModeCache = null;
    static public String currentTitle = "";
    static public String currentSubtitle = "";
    static public String currentAlbum = "";
    static public int lastState = -1;

    /**
     * Builds one playable item per live audio channel and uses the channel's list index as the
     * media ID, so the third channel gets "2" and onPlayFromMediaId can index straight back into
     * the same list. A NullPointerException is logged and the items built so far are returned,
     * which is an empty list when the radio result itself is null.
     */
    public static List<MediaBrowserCompat.MediaItem> loadMediaItems() {

        List<MediaBrowserCompat.MediaItem> mediaList = new ArrayList<>();
        try {
            ArrayList<AppConfig> channels = RadioTelveniaApplication.getRadioResult().getAudioLiveItems();
            for (int i = 0; i < channels.size(); i++) {
                mediaList.add(new MediaBrowserCompat.MediaItem(new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(i))
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "")
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, channels.get(i).title)
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, channels.get(i).getIcon())
                        .build().getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }
        } catch (NullPointerException ex) {
            Log.e(TAG, ex.toString());
        }

        return mediaList;
    }

    /**
     * Rechecks the channel state on the main thread and toggles only if it still equals the state
     * the caller saw, so a command whose state changed before the post runs is dropped instead of
     * flipping playback back. For example, handlePlay passes 3 for a paused channel; if playback
     * has resumed by then, the state is no longer 3 and nothing happens. With no PlayFragment,
     * getPlayFragment has already opened the player activity and the command is lost.
     */
    private void handlePlayPause(final int state) {
        final PlayFragment p = getPlayFragment();
        Log.d(TAG, "aaOnClickPlayPause 1 ");
        if (p != null) {
            Log.d(TAG, "aaOnClickPlayPause 2 ");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "aaOnClickPlayPause 3 ");
                    if (BASS.BASS_ChannelIsActive(PlayFragment.channelHandleValue()) == state) {
                        Log.d(TAG, "aaOnClickPlayPause 4 " + state);
                        p.togglePlayback(true);
                    }
                }
            });
        }
    }

    /**
     * The session state comes only from the BASS channel status, and a stalled channel counts as
     * playing. Speed 0 is reported when paused and 1 when playing, so clients that advance the
     * position hold it still while paused.
     */
    private void updatePlaybackState(long position) {

        Log.d(TAG, "updateAAmediaSessionPlaybackState 1");

        long pbState;
        int bassStatus = BASS.BASS_ChannelIsActive(PlayFragment.channelHandleValue());
        // a stopped (0) or paused (3) channel is reported as paused
        if (bassStatus == BASS.BASS_ACTIVE_STOPPED || bassStatus == BASS.BASS_ACTIVE_PAUSED)
            pbState = PlaybackState.STATE_PAUSED;
        else
            pbState = PlaybackState.STATE_PLAYING;

        long pbActions;
        // Skip controls are offered only for podcasts or when there is more than one channel.
        if (PlayFragment.isPodcast() || (RadioTelveniaApplication.getRadioResult().getAudioLiveItems().size() > 1))
            pbActions = PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT;
        else
            pbActions = PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY;

        // Built with the framework builder and converted at the end, because the compat session
        // takes a PlaybackStateCompat.
        PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
        stateBuilder.setActions(pbActions);

        if (PlaybackState.STATE_PAUSED == pbState) {
            stateBuilder.setState(PlaybackState.STATE_PAUSED, position, 0);
            Log.d(TAG, "updateAAmediaSessionPlaybackState 2a STATE_PAUSED");
        } else {
            stateBuilder.setState(PlaybackState.STATE_PLAYING, position, 1);
            Log.d(TAG, "updateAAmediaSessionPlaybackState 2b STATE_PLAYING");
        }
        mediaSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.build()));
    }

   /**
    * The artist argument becomes the display title and songTitle the subtitle. handleNotifyChange
    * passes the author first, so for a station with no current song the description is shown as
    * title and the station name as subtitle.
    */
   private void updateMetadata(String artist, String songTitle, String channelName, long duration, long trackNumber, long totalOfTracks ) {
       Log.d(TAG, "updateAAmediaSessionMetadata");
       MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder()
               // To provide most control over how an item is displayed set the
               // display fields in the metadata
               .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, artist)
               .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, songTitle)
               .putString(MediaMetadata.METADATA_KEY_ALBUM, channelName);

       if (null != PlayFragment.logoBitmap) {
           metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, PlayFragment.logoBitmap)
                   .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, PlayFragment.logoBitmap);
       }

       // Album art prefers the cover and falls back to the logo; with neither bitmap set, no art
       // keys are written at all.
       if (null != PlayFragment.coverBitmap)
           metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, PlayFragment.coverBitmap);
       else if (null != PlayFragment.logoBitmap)
           metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, PlayFragment.logoBitmap);

       mediaSession.setMetadata(MediaMetadataCompat.fromMediaMetadata(metadataBuilder.build()));

   }

   /**
    * True only when the app is configured as a car app and the current UI mode type is car. The
    * configuration check runs first, so a non-car build never queries the UiModeManager. A
    * NullPointerException yields false.
    */
   public static boolean isRunningInCarMode(Context context){
        try {
            boolean carMode = isAndroidAutoApp(context) && ((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
            if (carMode) Log.d(TAG, "Running in Car mode");
            else Log.d(TAG, "NOT Running on a Car mode");
            return carMode;
        } catch (NullPointerException ex) {
            Log.e(TAG, ex.toString());
            return false;
        }
    }

   private Boolean isMainActivityRunning() {
      return MainActivity.getInstance() != null;
   }

   /**
    * With no MainActivity yet the command is dropped and the player activity is opened instead,
    * as NotificationIntentService does.
    */
   private PlayFragment getPlayFragment() {
      if (!isMainActivityRunning()) {
         Intent intent = new Intent(getApplicationContext(), NotificationPlayerActivity.class);
         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         startActivity(intent);
         return null;
      }
      // Assumes the tab at playTabIndex holds a PlayFragment; the cast fails otherwise, and a null
      // tab passes through as null.
      return (PlayFragment) MainActivity.getInstance().getFragment(MainActivity.playTabIndex);
   }

   /**
    * Every action first ensures the session exists and is active, including the filter's own name;
    * only the two named actions then publish anything.
    */
   private void handleNotifyChange(final String what){

       Log.d(TAG, "androidAutoNotifyChange 1");

           if (null == mediaSession) {
               Log.d(TAG, "androidAutoNotifyChange 2");
               //Create the media session
               initMediaSession();
           }

           if (null != mediaSession) {
               if (!mediaSession.isActive()) {
                Log.d(TAG, "androidAutoNotifyChange 3");
                   //activate the media session
                   mediaSession.setActive(true);
               }

               if ((what.equals("AndroidAutoIntentActionUpdateCover"))) {
                   String streamTitle;
                   // Title and author fall back together: with no current song, the title becomes
                   // the station name and the author the station description.
                   if (null != PlayFragment.currentSong)
                       streamTitle = PlayFragment.currentSong.title;
                   else
                       streamTitle = PlayFragment.stationName;

                   String streamAuthor;
                   if (null != PlayFragment.currentSong)
                       streamAuthor = PlayFragment.currentSong.artist;
                   else
                       streamAuthor = PlayFragment.stationDescription;
                   // Stays empty when stationName is null, because equals then throws and the
                   // catch keeps the default; an empty station name falls back to the app info
                   // title.
                   String channelName = "";
                   try {
                       if (!PlayFragment.stationName.equals(""))
                           channelName = PlayFragment.stationName;
                       else
                           channelName = RadioTelveniaApplication.getRadioResult().getInfoTitle();
                   } catch (NullPointerException ne) {
                       Log.e(TAG, ne.toString());
                   }
                   updateMetadata(streamAuthor, streamTitle, channelName, 0, -1, 0);

               } else if ((what.equals("AndroidAutoIntentActionUpdateState"))) {
                   // No position is tracked here, so the state carries the unknown-position value.
                   updatePlaybackState(PlaybackState.PLAYBACK_POSITION_UNKNOWN);
               }
           }
   }
    /**
     * Compares the android_auto_meta string resource while ignoring case, and caches the answer in
     * a static field, so the context is read only on the first call in the process.
     */
    private static boolean isAndroidAutoApp(Context context){
        if(carModeCache == null){
            carModeCache = context.getString(R.string.android_auto_meta).equalsIgnoreCase("com.google.android.gms.car.application");
        }
        return carModeCache;
    }

    /**
     * The null guard limits the service to one session and one token, since
     * MediaBrowserServiceCompat rejects a second setSessionToken. The flags let the session
     * receive the media buttons and transport controls that MediaSessionCallback handles.
     */
    private void initMediaSession() {
        Log.d(TAG, "initAndroidAutoMediaSession 1");
        if (null == mediaSession) {
            Log.d(TAG, "initAndroidAutoMediaSession 2");
            mediaSession = new MediaSessionCompat(this, getPackageName() + ".aaservice");
            setSessionToken(mediaSession.getSessionToken());

            mediaSession.setCallback(new MediaSessionCallback());
            mediaSession.setFlags(
                    MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                            MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
        }
    }

    /**
     * Maps session commands onto PlayFragment. Play and pause go through the BASS state checks in
     * handlePlay and handlePause, and skips are posted to the main looper. Stop, seek, queue and
     * custom actions do nothing beyond onStop's log.
     */
    private final class MediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d(TAG, "onPlayFromMediaId " + mediaId);
            PlayFragment p = getPlayFragment();
            if (p != null)
                p.startChannel(RadioTelveniaApplication.getRadioResult().getAudioLiveItems().get(Integer.valueOf(mediaId)));
        }

        @Override
        public void onStop() {
            Log.d(TAG, "onStop");
        }

        @Override
        public void onPlay() {
            handlePlay();
        }

        @Override
        public void onPause() {
            handlePause();
        }

        /**
         * In podcast mode this moves one track forward unless a podcast is still opening; in
         * channel mode it switches to the next channel unless a switch is pending. When the
         * matching guard is set, the command is ignored, not queued.
         */
        @Override
        public void onSkipToNext() {
            //skip to next
            final PlayFragment p = getPlayFragment();
            // The else binds to the inner if, so neither branch runs without a fragment.
            if (p != null)
                if (PlayFragment.isPodcast() && (!p.openingPodcast)) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            p.skipTrack(1);
                        }
                    });
                }
                else if (!PlayFragment.isPodcast() && !p.switchPending) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            p.switchAudioDelayed(1);
                        }
                    });
                }
        }

        /**
         * Mirrors onSkipToNext, with -1 for channels; a podcast rewinds or restarts instead of
         * stepping back a track.
         */
        @Override
        public void onSkipToPrevious() {
            //skip to previous
            final PlayFragment p = getPlayFragment();
            if (p != null)
                if (PlayFragment.isPodcast() && (!p.openingPodcast)) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                       @Override
                       public void run() {
                           p.rewindOrRestart();
                       }
                    });
                }
                else if (!PlayFragment.isPodcast() && !p.switchPending) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                       @Override
                       public void run() {
                           p.switchAudioDelayed(-1);
                       }
                    });
                }
        }
        @Override
        public void onSkipToQueueItem(long position) {
        }
        @Override
        public void onCustomAction(String mediaId, Bundle extras) {
        }
        @Override
        public void onSeekTo(long id) {
        }
    }

    /**
     * Registers with LocalBroadcastManager, so only broadcasts sent inside this app's process
     * reach handleNotifyChange; the receiver is kept in carModeReceiver for onDestroy.
     */
    private void registerCarReceiver() {
        Log.d(TAG,"registerAAReceiver");
        final String RECEIVER_FILTER = "AndroidAutoNotifyIntentFilter";

        carModeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // An intent without an action is ignored, since handleNotifyChange calls equals on
                // it.
                if (action != null) {
                    handleNotifyChange(action);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(RECEIVER_FILTER);
        intentFilter.addAction("AndroidAutoIntentActionUpdateCover");
        intentFilter.addAction("AndroidAutoIntentActionUpdateState");
        LocalBroadcastManager.getInstance(this).registerReceiver(carModeReceiver,intentFilter);

    }

    /**
     * Acts only when the channel is stopped or paused and no connection is in progress, so play is
     * a no-op for a playing or connecting channel. The session is reactivated here because
     * handlePause deactivates it.
     */
    private void handlePlay() {
        int state = BASS.BASS_ChannelIsActive(PlayFragment.channelHandleValue());
        Log.d(TAG, "aaOnPlay 1 "+state);
        if ((state == BASS.BASS_ACTIVE_STOPPED || state == BASS.BASS_ACTIVE_PAUSED) && !PlayFragment.connecting) {
            Log.d(TAG, "aaOnPlay 2 ");
            if (!mediaSession.isActive()) {
                Log.d(TAG, "aaOnPlay 3 ");
                mediaSession.setActive(true);
            }
            handlePlayPause(state); //here is play
        }
    }

    /**
     * The exact complement of handlePlay's test: it acts when the channel is playing or stalled,
     * or while connecting even if stopped. It deactivates the session before the toggle, and
     * handlePlay or handleNotifyChange later turn it back on.
     */
    private void handlePause() {
        int state = BASS.BASS_ChannelIsActive(PlayFragment.channelHandleValue());
        Log.d(TAG, "aaOnPause 1 "+state);
        if ((state != BASS.BASS_ACTIVE_STOPPED && state != BASS.BASS_ACTIVE_PAUSED) || PlayFragment.connecting) {
            Log.d(TAG, "aaOnPause 2 "+state);
            mediaSession.setActive(false);
            handlePlayPause(state);	//here is pause
        }
    }

    /**
     * Returns the same root for every caller, whatever the package or uid, and sends no extras.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        Log.d(TAG, "onGetRoot: clientPackageName " + clientPackageName + "; clientUid " + clientUid);
        return new BrowserRoot("radioxdevel_root", null);    }

    /**
     * Ignores parentId and answers every request with the flat channel list, so the tree has one
     * level; loadMediaItems never returns null, at worst an empty list.
     */
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>>
            result) {
        try {
            Log.d(TAG, "onLoadChildren " + parentId);
            result.sendResult(loadMediaItems());
        } catch (NullPointerException ex) {
            Log.e(TAG,ex.toString());
        }
    }

    /**
     * Does nothing for a non-car build. Otherwise it registers the receiver, then does one of two
     * things: if no MainActivity exists and the device is in car mode, it opens the player
     * activity; if not, it publishes the current cover and state at once by calling
     * handleNotifyChange directly, which also creates the session. A NullPointerException is
     * logged and leaves the service running, possibly without a receiver or session.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"car step 0 ");
        try {
            Log.d(TAG,"car step 1 "+isRunningInCarMode(getApplicationContext()));
            if (isAndroidAutoApp(getApplicationContext())){
                registerCarReceiver();
                Log.d(TAG,"car step 2 "+isRunningInCarMode(getApplicationContext()));
                if(!isMainActivityRunning() && isRunningInCarMode(getApplicationContext())){
                    Log.d(TAG,"car step 3a");

                    Intent intent = new Intent(getApplicationContext(), NotificationPlayerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    Log.d(TAG,"car step 3b");
                    handleNotifyChange("AndroidAutoIntentActionUpdateCover");
                    handleNotifyChange("AndroidAutoIntentActionUpdateState");
                }
            }
        }  catch (NullPointerException ex) {
            Log.d(TAG,"car step 1b");
            Log.e(TAG, ex.toString());
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Each resource is released only if it was created, since a non-car build has neither.
        if (carModeReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(carModeReceiver);
        if (mediaSession != null)
            mediaSession.release();
    }

}

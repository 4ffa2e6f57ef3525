package com.telvenia.radioxdevel;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.session.ISessionCallback;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.PodcastDetailsFragment;
import com.telvenia.radioxdevel.model.Podcast;
import com.telvenia.radioxdevel.model.RadioChannel;
import com.un4seen.bass.BASS;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What is around the player: the playback notification and its actions, the media buttons, house
 * banners and ads, the level meter and the volume controls.
 */
@RunWith(RobolectricTestRunner.class)
public class AroundPlayerTest {

    @Before
    public void before() {
        // Clears the player's static state left behind by any earlier test in this JVM.
        resetPlayer();
    }

    @After
    public void after() throws InterruptedException {
        // Undoes the property resetPlayer set, so that it does not reach other test classes.
        System.clearProperty("radio.backend.at");
        // Ends the streams and interrupts the app's worker loops before the next test's app
        // starts.
        AppDriver.stopApp();
    }

    static void resetPlayer() {
        System.setProperty("radio.backend.at", "0"); // songs the catalogue knows, whatever the clock
        // Robolectric's onTerminate stopped the static request queue after an earlier test.
        RadioTelveniaApplication.getRequestQueue().start();
        // The play page's station, its cover and logo, and its service flags are static; left as
        // they were, the next test would start out seeing the last station.
        PlayFragment.serviceRunning = false;
        PlayFragment.connecting = false;
        PlayFragment.stationName = "";
        PlayFragment.stationDescription = "";
        PlayFragment.coverBitmap = null;
        PlayFragment.logoBitmap = null;
        // The car service's cached car-mode answer is static too, and is dropped so that it does
        // not carry over to another test.
        ReflectionHelpers.setStaticField(MyAndroidAutoMusicService.class, "carModeCache", null);
        // Removes any MediaPlayer create listener an earlier test installed.
        ShadowMediaPlayer.setCreateListener(null);
        PlayVideoActivity.setPlayingBeforePause(null);
    }

    /** Starts the app and plays the system's part in the autoplay's PlayService start. */
    static MainActivity startPlaying() throws Exception {
        MainActivity main = AppDriver.startApp();
        // The app's autoplay asks for PlayService; until runPlayService creates it, nothing plays.
        runPlayService();
        return main;
    }

    static void runPlayService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        // Robolectric only records startService; the request is issued after asynchronous start-up
        // work, so the helper waits for it to be recorded on the application.
        AppDriver.waitFor("the play service start", () -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        // Builds the service from the recorded intent and runs one start command, as the system
        // would.
        Robolectric.buildService(PlayFragment.PlayService.class, started[0]).create().startCommand(0, 1);
        waitState(BASS.BASS_ACTIVE_PLAYING);
    }

    static void waitState(int state) {
        // The handle is read afresh on each poll, so a new channel opened by a station switch is
        // the one checked.
        AppDriver.waitFor("channel state " + state, () -> BASS.BASS_ChannelIsActive(PlayFragment.channelHandleValue()) == state);
    }

    static void waitStation(String name) {
        AppDriver.waitFor("station " + name, () -> name.equals(PlayFragment.stationName));
    }

    static Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The app's notification as last posted under id 449; each call reads the current one.
        return shadowOf(nm).getNotification(449);
    }

    static List<String> actions(Notification n) {
        // Titles come in the notification's order, which is why the tests use indices such as 0
        // for favor, 2 for play and 4 for vol.
        List<String> titles = new ArrayList<>();
        for (Notification.Action a : n.actions) titles.add(a.title.toString());
        return titles;
    }

    static int icon(Drawable d) {
        // The resource id the drawable was created from, so that ImageView icons can be compared
        // with drawable ids.
        return shadowOf(d).getCreatedFromResId();
    }

    /** Taps a notification action: the system starts NotificationIntentService with its intent. */
    static void tap(String action) {
        Notification n = notification();
        // Finds the action by its title and takes the intent saved in its PendingIntent.
        Intent intent = shadowOf(n.actions[actions(n).indexOf(action)].actionIntent).getSavedIntent();
        // The system would start this service when the action is tapped; here it is created and
        // given one start command.
        Robolectric.buildService(NotificationIntentService.class, intent).create().startCommand(0, 1);
    }

    /** The system's side of a media session: what a headset button or a car reaches. */
    static ISessionCallback system(MediaSessionCompat session) {
        // Reads the framework session's binder stub, the entry point used by calls from outside
        // the app.
        return ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
    }

    static void mediaButton(int keyCode) throws Exception {
        // A plain press is a key down.
        mediaButton(KeyEvent.ACTION_DOWN, keyCode);
    }

    static void mediaButton(int action, int keyCode) throws Exception {
        // The media session is a static field of MainActivity, so MainActivity must have been
        // built first.
        MediaSessionCompat session = ReflectionHelpers.getStaticField(MainActivity.class, "mediaSession");
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
        // The key event arrives wrapped in a media-button intent with the Bluetooth package as
        // caller, the way a headset's press would.
        system(session).onMediaButton("com.android.bluetooth", 0, 1002, button, 0, null);
    }

    @Test
    public void playbackNotificationShowsTheSongAndOpensTheApp() throws Exception {
        AppDriver.startApp();
        Notification n = notification();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification channel "449" carries the app's name and low importance, and the
        // notification is posted to it.
        assertEquals("Radio Telvenia Demo", nm.getNotificationChannel("449").getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("449").getImportance());
        assertEquals("449", n.getChannelId());
        // Before anything plays, the notification shows the first channel's name and description.
        assertEquals("Radio One", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The first channel", n.extras.getString(Notification.EXTRA_TEXT));

        runPlayService();
        // Once playing, the notification's title turns into the song title; the wait ends when it
        // matches PlayFragment.currentSong.
        AppDriver.waitFor("the song in the notification", () -> PlayFragment.currentSong != null
                && PlayFragment.currentSong.title.equals(notification().extras.getString(Notification.EXTRA_TITLE)));
        n = notification();
        assertEquals(PlayFragment.currentSong.title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(PlayFragment.currentSong.artist, n.extras.getString(Notification.EXTRA_TEXT));
        // A live channel has five actions in this order; while it plays the play action shows the
        // pause icon, and the compact view keeps only that action, index 2.
        assertEquals(List.of("favor", "prev", "play", "next", "vol"), actions(n));
        assertEquals(R.drawable.ic_if_notification_pause, n.actions[2].getIcon().getResId());
        assertArrayEquals(new int[]{2}, n.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));

        // A tap opens NotificationPlayerActivity, which brings the app forward...
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        // The tap opens NotificationPlayerActivity rather than MainActivity itself.
        assertEquals(NotificationPlayerActivity.class.getName(), tapped.getComponent().getClassName());
        ActivityController<NotificationPlayerActivity> forward = Robolectric.buildActivity(NotificationPlayerActivity.class, tapped);
        shadowOf(forward.get()).setIsTaskRoot(false);
        forward.create();
        Intent next = shadowOf(forward.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Reorder-to-front brings the running MainActivity forward instead of creating another
        // one, and the tapped activity then finishes.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(forward.get().isFinishing());
        // ...or, alone in its task, starts it from the splash.
        NotificationPlayerActivity alone = Robolectric.buildActivity(NotificationPlayerActivity.class, tapped).create().get();
        // Left at the shadow's default, the activity is the root of its task, so it starts the app
        // from the splash.
        assertEquals(SplashActivity.class.getName(), shadowOf(alone).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationActionsReachThePlayPage() throws Exception {
        MainActivity main = startPlaying();
        AppDriver.waitFor("the song", () -> PlayFragment.currentSong != null);
        // Favor toggles the current song's favourite state, and the action's icon follows: the
        // filled heart after the first tap, the outline heart after the second.
        tap("favor");
        AppDriver.waitFor("a favourite", () -> PlayFragment.currentSong.isFavorite());
        assertEquals(R.drawable.ic_ms_heart_filled, notification().actions[0].getIcon().getResId());
        tap("favor");
        AppDriver.waitFor("no favourite", () -> !PlayFragment.currentSong.isFavorite());
        assertEquals(R.drawable.ic_ms_heart, notification().actions[0].getIcon().getResId());

        ((SeekBar) main.findViewById(R.id.playbar_volume_seek_bar)).setProgress(5);
        tap("vol");
        // The first vol tap mutes: MainActivity's current volume, the music stream and the play
        // bar icon all drop to 0.
        AppDriver.waitFor("silence", () -> MainActivity.currentVolume == 0);
        assertEquals(0, MainActivity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_0_24dp, icon(((ImageView) main.findViewById(R.id.playbar_volume_button)).getDrawable()));
        // The notification's icon is refreshed a little later, so looper time passes before it is
        // checked.
        AppDriver.pass(100);
        assertEquals(R.drawable.ic_volume_0_24dp, notification().actions[4].getIcon().getResId());
        tap("vol");
        // The second tap restores the level set before muting, 5.
        AppDriver.waitFor("the volume back", () -> MainActivity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 5);

        tap("next");
        waitStation("Radio Two");
        waitState(BASS.BASS_ACTIVE_PLAYING);
        // Waits for the station switch to settle, since a skip during the switch is dropped.
        AppDriver.pass(1600);
        tap("prev");
        waitStation("Radio One");
        waitState(BASS.BASS_ACTIVE_PLAYING);

        // Play while playing stops the live channel, and the action's icon returns to play.
        tap("play");
        waitState(BASS.BASS_ACTIVE_STOPPED);
        AppDriver.pass(300);
        assertEquals(R.drawable.ic_if_notification_play, notification().actions[2].getIcon().getResId());
    }

    @Test
    public void notificationActionWithoutMainActivityOpensThePlayer() throws Exception {
        AppDriver.startBackend();
        SplashActivity splash = AppDriver.startSplash();
        // The configuration arrives and the splash asks for MainActivity, which is not built yet.
        AppDriver.waitFor("the main screen asked for", () -> shadowOf(splash).getNextStartedActivity() != null);
        // Sends the play action straight to the service, as a notification tap would, while no
        // MainActivity exists yet.
        Intent play = new Intent(splash, NotificationIntentService.class).setAction("com.telvenia.radiobahia.play");
        Robolectric.buildService(NotificationIntentService.class, play).create().startCommand(0, 1);
        Application app = RuntimeEnvironment.getApplication();
        Intent[] opened = new Intent[1];
        // Without a play page to take the command, the service opens the player activity instead
        // of playing.
        AppDriver.waitFor("the player opened", () -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(NotificationPlayerActivity.class.getName(), opened[0].getComponent().getClassName());
        // Channel state 0: nothing is playing.
        assertEquals(0, BASS.BASS_ChannelIsActive(PlayFragment.channelHandleValue()));
    }

    @Test
    public void mediaButtonsOnLiveChannels() throws Exception {
        MainActivity main = startPlaying();
        // A Bluetooth speaker gets the song's title and artist from the media session.
        AppDriver.waitFor("the song", () -> PlayFragment.currentSong != null);
        // With A2DP reported on, refresh puts the song's title and artist into the session's
        // metadata, where a speaker reads them.
        MainActivity.audioManager.setBluetoothA2dpOn(true);
        main.refresh();
        MediaSessionCompat session = ReflectionHelpers.getStaticField(MainActivity.class, "mediaSession");
        assertEquals(PlayFragment.currentSong.title, AndroidAutoTest.metadata(session).getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(PlayFragment.currentSong.artist, AndroidAutoTest.metadata(session).getString(MediaMetadataCompat.METADATA_KEY_ARTIST));

        // Only the press acts, not the release.
        mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
        AppDriver.pass(500);
        // After 500 ms the release alone has left the first station playing.
        assertEquals("Radio One", PlayFragment.stationName);
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitStation("Radio Two");
        // A second press during the switch is dropped.
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitState(BASS.BASS_ACTIVE_PLAYING);
        // 1600 ms later the dropped press has still not moved the station on from Radio Two.
        AppDriver.pass(1600);
        assertEquals("Radio Two", PlayFragment.stationName);

        mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        waitStation("Radio One");
        waitState(BASS.BASS_ACTIVE_PLAYING);

        // Play/pause toggles: the first press stops the live channel and the second plays it
        // again.
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitState(BASS.BASS_ACTIVE_STOPPED);
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitState(BASS.BASS_ACTIVE_PLAYING);
    }

    static String tapBanner(ImageView banner) {
        // Consumes the activity the click started, so each call sees only its own tap; returns
        // null when the click started nothing.
        banner.performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return opened == null ? null : opened.getDataString();
    }

    @Test
    public void houseBannersRotateEachForItsOwnTime() throws Exception {
        MainActivity main = AppDriver.startApp();
        String promo = System.getProperty("radio.backend") + "promo/";
        ImageView banner = main.findViewById(R.id.banner_imageview);
        AppDriver.waitFor("the first banner", () -> (promo + 1).equals(tapBanner(banner)));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(MainActivity.bannerHeight, banner.getLayoutParams().height);
        AppDriver.waitFor("the second banner", () -> (promo + 2).equals(tapBanner(banner)));
        // Each banner's display time runs from the moment it is first seen until the other one
        // appears.
        long shown = System.currentTimeMillis();
        AppDriver.waitFor("the first banner again", () -> (promo + 1).equals(tapBanner(banner)));
        long second = System.currentTimeMillis() - shown;
        shown = System.currentTimeMillis();
        AppDriver.waitFor("the second banner again", () -> (promo + 2).equals(tapBanner(banner)));
        long first = System.currentTimeMillis() - shown;
        // The first has a timer of 5 s, the second none: the channel's BannerTimeout of 8 s.
        assertTrue("first shown " + first, first > 4000 && first < 6500);
        // Worked bounds: the first banner's 5 s timer must land between 4 s and 6.5 s, and the
        // second's 8 s default between 6.5 s and 10 s, allowing for the polling.
        assertTrue("second shown " + second, second > 6500 && second < 10000);
        // The play page's logo makes room for the banner; no ad is asked for.
        ImageView logo = main.findViewById(R.id.logo_radio);
        // The logo gives up exactly the banner's height: the cover dimension minus bannerHeight.
        assertEquals((int) main.getResources().getDimension(R.dimen.play_cover_dimen) - MainActivity.bannerHeight, logo.getLayoutParams().height);
        // With house banners showing, no ad request is logged.
        assertTrue(ShadowLog.getLogsForTag("MobileAds").isEmpty());
    }

    @Test
    public void withoutBannersTheAdStandInLeavesTheLayoutAsItWas() throws Exception {
        AppDriver.startBackend();
        SplashActivity splash = AppDriver.startSplash();
        // Peeks rather than takes the started intent, so that launchedMain can still find it.
        AppDriver.waitFor("the configuration", () -> shadowOf(splash).peekNextStartedActivity() != null);
        RadioChannel channel = RadioTelveniaApplication.getRadioResult().getChannels().get(0);
        // The channel is changed after the configuration has arrived but before MainActivity reads
        // it: no banners, and an ad id so that an ad is requested.
        ReflectionHelpers.setField(channel, "bannersUrl", "");
        ReflectionHelpers.setField(channel, "googleAdId", "ca-app-pub-0000000000000000/0000000000");
        MainActivity main = AppDriver.launchedMain(splash);
        AppDriver.waitFor("the ad stand-in's answer", () -> !ShadowLog.getLogsForTag("MobileAds").isEmpty()
                && main.findViewById(R.id.adView).getVisibility() == View.GONE);
        assertEquals(View.GONE, main.findViewById(R.id.banner_imageview).getVisibility());
        assertFalse(main.isAdLoaded());
        ImageView logo = main.findViewById(R.id.logo_radio);
        // With neither banner nor ad, the logo keeps the full cover dimension.
        assertEquals((int) main.getResources().getDimension(R.dimen.play_cover_dimen), logo.getLayoutParams().height);
    }

    @Test
    public void levelMeterRunsWhileTheChannelPlays() throws Exception {
        MainActivity main = startPlaying();
        ProgressBar left = main.findViewById(R.id.db_level_progress_bar_left);
        // The meter is running once its bars have a maximum of 1000 and its worker holds
        // meterLock.
        AppDriver.waitFor("the meter running", () -> left.getMax() == 1000 && !meterFree(main));
        assertEquals(0, left.getProgress());
        // Stopping the channel lets the meter's worker release the lock.
        main.findViewById(R.id.playbar_play_pause_button).performClick();
        waitState(BASS.BASS_ACTIVE_STOPPED);
        AppDriver.waitFor("the meter stopped", () -> meterFree(main));

        // Switched off in the settings, the meter stays still when the channel plays again.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean(main.getString(R.string.sp_key_settings_meter), false).commit();
        main.findViewById(R.id.playbar_play_pause_button).performClick();
        waitState(BASS.BASS_ACTIVE_PLAYING);
        AppDriver.pass(1000);
        assertTrue(meterFree(main));
    }

    static boolean meterFree(MainActivity main) {
        // tryLock succeeds only while no other thread holds the lock, and it is released again at
        // once so that the meter can still take it.
        if (!main.meterLock.tryLock()) return false;
        main.meterLock.unlock();
        return true;
    }

    @Test
    public void volumeBarKeysAndIcons() throws Exception {
        MainActivity main = AppDriver.startApp();
        AudioManager audio = MainActivity.audioManager;
        ImageView barButton = main.findViewById(R.id.playbar_volume_button);
        View volumeLayout = main.findViewById(R.id.playbar_volume_layout);
        View infoLayout = main.findViewById(R.id.playbar_info_layout);
        SeekBar barSeek = main.findViewById(R.id.playbar_volume_seek_bar);
        SeekBar pageSeek = main.findViewById(R.id.play_volume_seek_bar);
        ImageView pageButton = main.findViewById(R.id.play_volume_button);
        // The stream's maximum, used below to start the page's seek bar at the top.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // The volume button swaps the play bar's info for its volume bar, and a second press swaps
        // them back.
        barButton.performClick();
        assertEquals(View.VISIBLE, volumeLayout.getVisibility());
        assertEquals(View.GONE, infoLayout.getVisibility());
        barButton.performClick();
        assertEquals(View.GONE, volumeLayout.getVisibility());
        barButton.performClick();
        // Opened a third time and left alone, the volume bar hides itself after 3 s and the info
        // returns.
        AppDriver.waitFor("the volume bar hidden after 3 s", () -> volumeLayout.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, infoLayout.getVisibility());

        barSeek.setProgress(0);
        AppDriver.pass(100);
        // A key down at silence keeps every icon muted, the notification's too once the next
        // title refreshes it.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        main.refresh();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // At silence the key down leaves the stream at 0 and every volume icon muted.
        assertEquals(R.drawable.ic_volume_0_24dp, icon(barButton.getDrawable()));
        assertEquals(R.drawable.ic_volume_0_24dp, icon(pageButton.getDrawable()));
        assertEquals(R.drawable.ic_volume_0_24dp, notification().actions[4].getIcon().getResId());

        // A volume key on another page moves the play bar's seek bar, and is consumed so the
        // system adds no second step.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        AppDriver.pass(100);
        // One step up from 0 moves the play bar's seek bar to 1 and shows its volume bar.
        assertEquals(1, barSeek.getProgress());
        assertEquals(View.VISIBLE, volumeLayout.getVisibility());
        assertEquals(R.drawable.ic_volume_1_24dp, icon(barButton.getDrawable()));
        assertEquals(R.drawable.ic_volume_3_24dp, notification().actions[4].getIcon().getResId());

        // On the play page it moves the page's own seek bar.
        main.selectPage(MainActivity.playTabIndex);
        AppDriver.pass(500);
        // Setting the bar to max also sets the stream, which the page's seek bar then follows.
        barSeek.setProgress(max);
        AppDriver.pass(100);
        assertEquals(R.drawable.ic_volume_3_24dp, icon(pageButton.getDrawable()));
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        AppDriver.pass(100);
        // One step down from max leaves both the page's seek bar and the stream at max - 1.
        assertEquals(max - 1, pageSeek.getProgress());
        assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_1_24dp, icon(pageButton.getDrawable()));
    }

    /** Opens the first podcast episode as the menu's podcast list does, and taps its cover. */
    static void playPodcast(MainActivity main) throws Exception {
        String feed = AppDriver.fetch("feeds/podcasts.json");
        ArrayList<Podcast> talks = Podcast.parseGroups(new JSONObject(feed)).firstEntry().getValue();
        // The details page goes into the menu tab's child fragments with a back-stack entry, the
        // way the podcast list opens it.
        main.getFragment(MainActivity.menuTabIndex).getChildFragmentManager().beginTransaction()
                .replace(R.id.menu_wrapper_anchor, PodcastDetailsFragment.newInstance(talks, 0), PodcastDetailsFragment.TAG)
                .addToBackStack(PodcastDetailsFragment.TAG).commit();
        // commit is asynchronous, so the wait lasts until the cover view exists.
        AppDriver.waitFor("the episode", () -> main.findViewById(R.id.podcast_details_cover_imageview) != null);
        main.findViewById(R.id.podcast_details_cover_imageview).performClick();
    }

    static void waitEpisode(String title) {
        // Waits until the episode is both selected and playing, since the selection can come
        // before the channel starts.
        AppDriver.waitFor("episode " + title, () -> PodcastDetailsFragment.selectedPodcast != null
                && title.equals(PodcastDetailsFragment.selectedPodcast.title)
                && BASS.BASS_ChannelIsActive(PlayFragment.channelHandleValue()) == BASS.BASS_ACTIVE_PLAYING);
    }

    @Test
    public void podcastNotificationAndMediaButtons() throws Exception {
        MainActivity main = startPlaying();
        playPodcast(main);
        waitEpisode("Talk 1: Early Birds");
        AppDriver.waitFor("the episode in the notification", () -> "Talk 1: Early Birds".equals(
                notification().extras.getString(Notification.EXTRA_TITLE)));
        // For an episode the notification shows the episode's title with "Podcast" as its text,
        // has only prev, play and next, and keeps only play, index 1, in the compact view.
        assertEquals("Podcast", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(List.of("prev", "play", "next"), actions(notification()));
        assertArrayEquals(new int[]{1}, notification().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));

        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        // The second press comes during the switch and is dropped, so the two presses move on only
        // one episode, from Talk 1 to Talk 2.
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitEpisode("Talk 2: Coffee & Code");
        PlayFragment player = (PlayFragment) main.getFragment(MainActivity.playTabIndex);
        // Waits until the episode has finished opening, so the next skip is not dropped.
        AppDriver.waitFor("the skip to settle", () -> !player.openingPodcast);
        assertEquals("Talk 2: Coffee & Code", PodcastDetailsFragment.selectedPodcast.title);
        // Early in an episode, previous goes back one episode.
        mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        waitEpisode("Talk 1: Early Birds");
        AppDriver.waitFor("the skip to settle", () -> !player.openingPodcast);
        tap("next");
        waitEpisode("Talk 2: Coffee & Code");
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // On an episode, play/pause pauses the channel instead of stopping it as it does on a live
        // channel.
        waitState(BASS.BASS_ACTIVE_PAUSED);
    }
}

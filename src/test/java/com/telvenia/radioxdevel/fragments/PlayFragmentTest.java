/*
 * Drives the play tab's player under Robolectric: live audio channels, the video channel, podcast
 * episodes, favourites, sharing, volume, and recovery from stream errors and stalls. Before each
 * test the now-playing index is pinned to 0, every MediaPlayer Robolectric creates is recorded,
 * the app is started and the play tab is selected. The PlayService runs only when a test calls
 * runService, which builds it from the start intent the app left. Playback state is read from BASS
 * through PlayFragment's channel handle. Stream events are injected through the shadow of the
 * newest MediaPlayer.
 */
package com.telvenia.radioxdevel.fragments;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.AppDriver;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.Song;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player page, driven from the app's play tab against the backend stand-in. The backend's
 * now-playing index is pinned through radio.backend.at (0: Nora Vale - Silver Morning on channel
 * one, Ada Kestrel - Paper Planes Over Lisbon on channel two; 3: an unknown song on channel one).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayFragmentTest {
    /**
     * The Robolectric application. Its shadow records the PlayService start intent, and the
     * favourites are read back through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every MediaPlayer created during the test, in creation order. last() gives the newest, on
     * which the tests invoke error, info and completion listeners.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private MainActivity main;
    /**
     * Set only by runService, so it stays null in tests that never call that.
     */
    private PlayFragment.PlayService service;

    @Before
    public void startOnPlayTab() throws IOException {
        // Set before startApp, so the first now-playing lookup already sees index 0.
        System.setProperty("radio.backend.at", "0");
        // The listener is static on ShadowMediaPlayer and adds to this test instance's list.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        main = AppDriver.startApp();
        tab(MainActivity.playTabIndex);
    }

    /** Ends the streams and lets the player's worker threads finish before the next test. */
    @After
    public void quiesce() throws InterruptedException {
        // Cleared so the index a test pinned does not reach other test classes.
        System.clearProperty("radio.backend.at");
        AppDriver.stopApp();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void autoplayThenStopAndPlayFromThePageAndThePlayBar() {
        runService(); // autoplay (on by default) asked for it at start
        // The progress circle shows while the stream buffers. waitPlaying then needs it hidden and
        // BASS reporting 1 (playing).
        AppDriver.waitFor("buffering", () -> shown(R.id.play_circle_progress_bar));
        waitPlaying();
        // While playing, the service runs in the foreground with notification id 449.
        assertEquals(449, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());

        // Stop makes BASS report 0 (stopped), turns the button to play and takes the service out
        // of the foreground.
        click(R.id.play_play_pause_button);
        AppDriver.pass(100);
        assertEquals(0, state());
        assertEquals(R.drawable.ic_ms_play, icon(R.id.play_play_pause_button));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A stop tapped while the stream is still connecting holds once the connect returns.
        CountDownLatch connect = new CountDownLatch(1);
        // The provider blocks each connect on the latch for up to 10 s, which keeps the stream
        // connecting. It then reports a duration of Integer.MAX_VALUE ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                connect.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0);
        });
        // Counts the players so far, so the wait below can tell when the new connect has created
        // its player.
        int opened = players.size();
        click(R.id.play_play_pause_button);
        AppDriver.waitFor("connecting", () -> shown(R.id.play_circle_progress_bar));
        // The second tap comes during the connect and turns the button back to play at once.
        click(R.id.play_play_pause_button);
        assertEquals(R.drawable.ic_ms_play, icon(R.id.play_play_pause_button));
        connect.countDown();
        // The wait ends once the new player exists and either BASS plays or that player has ended.
        // After 3 s more, the channel must be stopped.
        AppDriver.waitFor("connect returned", () -> players.size() > opened
                && (state() == 1 || shadowOf(last()).getState() == ShadowMediaPlayer.State.END));
        AppDriver.pass(3000);
        assertEquals(0, state());
        assertEquals(R.drawable.ic_ms_play, icon(R.id.play_play_pause_button));

        // The play bar on the menu tab starts the channel again, and the service goes back into
        // the foreground.
        tab(MainActivity.menuTabIndex);
        click(R.id.playbar_play_pause_button);
        AppDriver.waitFor("playing", () -> state() == 1 && icon(R.id.playbar_play_pause_button) == R.drawable.ic_ms_pause);
        AppDriver.waitFor("foreground", () -> !shadowOf(service).isForegroundStopped());
    }

    @Test
    public void channelPickerAndPrevNextWrapOverAllLiveChannels() {
        runService();
        waitPlaying();
        // The picker lists every live channel in configuration order.
        click(R.id.play_channels_cardview);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Radio One,Radio Two,Live TV", items(list));
        // Picking item 1 switches to Radio Two.
        shadowOf(list).performItemClick(1);
        AppDriver.waitFor("Radio Two playing", () -> station().equals("Radio Two") && state() == 1);

        // Prev from Radio Two gives Radio One, and prev again wraps to the last channel, Live TV,
        // with the video layout. Next from the video page wraps to Radio One and the audio layout.
        switchLive(R.id.play_prev_button, "Radio One");
        switchLive(R.id.play_prev_button, "Live TV");
        assertTrue(shown(R.id.play_video_layout));
        switchLive(R.id.play_video_next_button, "Radio One");
        assertTrue(shown(R.id.play_audio_layout));
    }

    @Test
    public void titlesAndCoversFromNowPlayingAndFromTheStreamTags() {
        runService();
        // Index 0 names a song the catalogue knows. Its cover becomes coverBitmap and fills both
        // the page logo and the play bar logo, compared by identity.
        song("Nora Vale", "Silver Morning");
        AppDriver.waitFor("the cover", () -> PlayFragment.coverBitmap != null
                && bitmapOf(R.id.logo_radio) == PlayFragment.coverBitmap && bitmapOf(R.id.playbar_logo) == PlayFragment.coverBitmap);

        System.setProperty("radio.backend.at", "3"); // a song the catalogue does not know
        // For an unknown song, the station name and its text take the artist and title lines. The
        // logo falls back to the station logo tagged radioLogoTag.
        song("Radio One", "The first channel");
        AppDriver.waitFor("the station logo", () -> "radioLogoTag".equals(v(R.id.logo_radio).getTag())
                && bitmapOf(R.id.logo_radio) == PlayFragment.logoBitmap);

        switchLive(R.id.play_next_button, "Radio Two"); // no metadataUrl: ICY StreamTitle
        song("Ivo Marlin", "Last Train South");
    }

    @Test
    public void heartAddsAndRemovesTheSongWithSnackbar() {
        runService();
        song("Nora Vale", "Silver Morning");
        // The heart fills, the snackbar confirms, and the song is already stored, as reading it
        // through the private loadFavoriteSongs shows.
        click(R.id.play_heart_button);
        assertEquals(R.drawable.ic_ms_heart_filled, icon(R.id.play_heart_button));
        snackbar("Added to favourites");
        List<Song> saved = ReflectionHelpers.callInstanceMethod(app, "loadFavoriteSongs"); // as at a restart
        assertEquals("Silver Morning", saved.get(0).title);

        // The snackbar action switches the main pager to the user tab.
        main.findViewById(R.id.snackbar_action).performClick();
        AppDriver.pass(500);
        assertEquals(MainActivity.settingsTabIndex, ((TabLayout) v(R.id.tbl)).getSelectedTabPosition());

        tab(MainActivity.playTabIndex);
        // A second heart tap on the play tab removes the song and empties the list.
        click(R.id.play_heart_button);
        assertEquals(R.drawable.ic_ms_heart, icon(R.id.play_heart_button));
        snackbar("Removed from favourites");
        assertTrue(RadioTelveniaApplication.getFavoriteSongs().isEmpty());
    }

    @Test
    public void shareSendsTheShortLinkOrTheStationText() throws IOException {
        runService();
        song("Nora Vale", "Silver Morning");
        // For a known song, the shared text is a link under the backend's s/ path. Fetching that
        // path back must give a page with the title and artist.
        click(R.id.play_share_button);
        String link = shared();
        assertTrue(link, link.startsWith(System.getProperty("radio.backend") + "s/"));
        String page = AppDriver.fetch(link.substring(System.getProperty("radio.backend").length())); // the payload reached the backend intact
        assertTrue(page, page.contains("Silver Morning") && page.contains("Nora Vale"));

        // For an unknown song, the text names the station and links to the backend's page/home.
        System.setProperty("radio.backend.at", "3");
        song("Radio One", "The first channel");
        click(R.id.play_share_button);
        assertEquals("I'm listening to Radio One\n" + System.getProperty("radio.backend") + "page/home", shared());
    }

    @Test
    public void volumeBarOnThePlayPageAndMuteOnTheVideoPage() {
        AudioManager audio = MainActivity.audioManager;
        // The volume button shows a seek bar whose range is the music stream's maximum. Moving it
        // to 5 sets the system music volume to 5.
        click(R.id.play_volume_button);
        SeekBar bar = (SeekBar) v(R.id.play_volume_seek_bar);
        assertTrue(bar.isShown());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        bar.setProgress(5);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The bar hides on its own. 3.5 s pass before the test waits for it.
        AppDriver.pass(3500);
        AppDriver.waitFor("the bar to hide", () -> !bar.isShown());

        // On the video page, the mute button sets the volume to 0 and shows the empty icon. A
        // second tap restores the earlier 5.
        switchLive(R.id.play_prev_button, "Live TV");
        click(R.id.play_video_volume_button);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_0_24dp, icon(R.id.play_video_volume_button));
        click(R.id.play_video_volume_button);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_3_24dp, icon(R.id.play_video_volume_button));
    }

    @Test
    public void podcastEpisodePlaysPausesSeeksSkipsAndGoesBackToLive() {
        openEpisode("Music Stories", "Story 1: Vinyl Days"); // the category's two episodes
        runService();
        waitPodcast("Story 1: Vinyl Days");
        // The episode lasts one minute, shown as 01:00.
        AppDriver.waitFor("the length", () -> text(R.id.play_podcast_timer_length).equals("01:00"));
        AppDriver.waitFor("the episode's title", () -> text(R.id.play_title_text_view).equals("Story 1: Vinyl Days"));
        // Pause after 5 s makes BASS report 3 (paused). After 3 s more, the resume must carry on
        // no earlier than where it paused.
        AppDriver.pass(5000);
        click(R.id.play_podcast_play_pause_button);
        assertEquals(3, state());
        assertEquals(R.drawable.ic_ms_play, icon(R.id.play_podcast_play_pause_button));
        long pausedAt = position();
        AppDriver.pass(3000);
        click(R.id.play_podcast_play_pause_button);
        AppDriver.waitFor("resumed", () -> state() == 1);
        assertTrue(position() >= pausedAt && pausedAt >= 5000);

        // The seek bar counts seconds, so its maximum is 60 for the one-minute episode. Setting 30
        // and ending the touch seeks to half way, and the timer then reads 00:3x.
        SeekBar seek = (SeekBar) v(R.id.play_podcast_slider_seek_bar);
        assertEquals(60, seek.getMax());
        seek.setProgress(30);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        AppDriver.waitFor("the seek", () -> position() >= 30_000 && text(R.id.play_podcast_timer_pos).startsWith("00:3"));
        click(R.id.play_podcast_prev_button); // past 2 s: the same episode from the start
        AppDriver.pass(100);
        assertTrue(position() < 2000);
        assertEquals("Story 1: Vinyl Days", PodcastDetailsFragment.selectedPodcast.title);

        shadowOf(last()).invokeCompletionListener(); // the end: the next episode plays
        waitPodcast("Story 2: Studio Nights");
        // Each skip waits for openingPodcast to clear before the next tap, so one skip finishes
        // before the next starts.
        AppDriver.waitFor("the skip pause", () -> !play().openingPodcast);
        click(R.id.play_podcast_prev_button); // under 2 s: the previous episode
        waitPodcast("Story 1: Vinyl Days");
        AppDriver.waitFor("the skip pause", () -> !play().openingPodcast);
        click(R.id.play_podcast_next_button);
        waitPodcast("Story 2: Studio Nights");

        // The list button moves to the menu tab and shows the episode list, found by its tag and a
        // visible Story 1 row.
        click(R.id.play_podcast_list_button);
        AppDriver.waitFor("the podcast list", () -> ((TabLayout) v(R.id.tbl)).getSelectedTabPosition() == MainActivity.menuTabIndex
                && main.getFragment(MainActivity.menuTabIndex).getChildFragmentManager().findFragmentByTag(PodcastListFragment.TAG) != null
                && find(main.getFragment(MainActivity.menuTabIndex).getView(), "Story 1: Vinyl Days") != null);
        tab(MainActivity.playTabIndex);
        // Back to live leaves podcast mode and plays Radio One with the audio controls.
        click(R.id.play_podcast_back_to_live_cardview);
        AppDriver.waitFor("live again", () -> !PlayFragment.isPodcast() && station().equals("Radio One") && state() == 1
                && shown(R.id.play_audio_bottom_layout));
    }

    @Test
    public void videoChannelPlaysPausesGoesFullscreenAndComesBack() throws IOException {
        switchLive(R.id.play_prev_button, "Live TV");
        // The video title comes from the day's schedule feed and must be one of that feed's
        // titles. The time range reads HH:MM – HH:MM.
        AppDriver.waitFor("the schedule line", () -> !text(R.id.play_video_title).isEmpty());
        String today = AppDriver.fetch("feeds/tv-planning.json");
        assertTrue(today.contains("\"title\": \"" + text(R.id.play_video_title) + "\""));
        assertTrue(text(R.id.play_video_date_range).matches("\\d\\d:\\d\\d – \\d\\d:\\d\\d"));

        videoPrepared(); // autoplay started the inline video
        assertEquals(R.drawable.ic_ms_pause, icon(R.id.play_video_play_pause_button));
        // Pause and play toggle the icon. Playing again needs the video prepared once more.
        click(R.id.play_video_play_pause_button);
        assertEquals(R.drawable.ic_ms_play, icon(R.id.play_video_play_pause_button));
        click(R.id.play_video_play_pause_button);
        videoPrepared();

        // Fullscreen starts PlayVideoActivity with the Live TV configuration as the VideoLive
        // extra.
        click(R.id.play_video_fullscreen_button);
        AppDriver.pass(300);
        Intent fullscreen = shadowOf(main).getNextStartedActivity();
        assertEquals("Live TV", ((AppConfig) fullscreen.getSerializableExtra("VideoLive")).name);
        // The main activity is paused and resumed through its own Instrumentation, as happens when
        // the fullscreen activity covers it and then closes.
        Instrumentation system = ReflectionHelpers.getField(main, "mInstrumentation");
        system.callActivityOnPause(main);
        ActivityController<PlayVideoActivity> player = Robolectric.buildActivity(PlayVideoActivity.class, fullscreen).setup();
        // The fullscreen player reports prepared. Pausing it hands the shared video view back to
        // the inline container, where it keeps playing.
        shadowOf(PlayVideoActivity.videoView).getOnPreparedListener().onPrepared(null);
        player.pause(); // back from fullscreen while the video plays
        system.callActivityOnResume(main);
        AppDriver.pass(100);
        assertEquals(((ViewGroup) v(R.id.play_video_view)).getChildAt(0), PlayVideoActivity.videoView);
        assertEquals(R.drawable.ic_ms_pause, icon(R.id.play_video_play_pause_button));

        // Turning the device to landscape while the video plays opens it full screen too.
        videoPrepared();
        // sensorListener is OrientationManager's private listener. An orientation of 80 degrees is
        // fed to it directly.
        android.view.OrientationEventListener sensor = ReflectionHelpers.getField(
                com.telvenia.radioxdevel.utils.OrientationManager.getInstance(), "sensorListener");
        sensor.onOrientationChanged(80);
        AppDriver.pass(300);
        assertEquals("Live TV", ((AppConfig) shadowOf(main).getNextStartedActivity().getSerializableExtra("VideoLive")).name);
    }

    @Test
    public void logoTapOpensTheSongDetails() {
        runService();
        song("Nora Vale", "Silver Morning");
        // Tapping the cover opens the overlay with the song's details, which include the album
        // Harbour Lights.
        click(R.id.logo_radio);
        AppDriver.waitFor("the details", () -> main.findViewById(R.id.main_anchor_point).isShown()
                && hasText(main.findViewById(R.id.main_anchor_point), "Harbour Lights"));
    }

    @Test
    public void droppedStreamReconnectsAndStalledStreamIsReopened() {
        runService();
        waitPlaying();
        // Handles are compared to tell a new stream from the old one.
        int first = PlayFragment.channelHandleValue();
        // An error with extra -1004 (MediaPlayer.MEDIA_ERROR_IO) on the newest player shows the
        // progress circle and leads to a new handle.
        shadowOf(last()).invokeErrorListener(1, -1004);
        assertTrue(shown(R.id.play_circle_progress_bar));
        AppDriver.waitFor("reconnected", () -> PlayFragment.channelHandleValue() != first);
        waitPlaying();

        int second = PlayFragment.channelHandleValue();
        // A buffering start puts "Buffering" at the start of the artist line.
        shadowOf(last()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        AppDriver.pass(200);
        assertTrue(text(R.id.play_artist_text_view), text(R.id.play_artist_text_view).startsWith("Buffering"));
        AppDriver.pass(10_500); // about 10 s without playing: the watchdog opens the stream again
        AppDriver.waitFor("reopened", () -> PlayFragment.channelHandleValue() != second);
        waitPlaying();
    }

    // ------------------------------------------------------------------ faults

    /** A title change of the stream arriving just after the switch to video crashed handleMetadata. */
    @Test
    public void streamTitleArrivingAfterSwitchToVideoIsHarmless() throws InterruptedException {
        runService();
        waitPlaying();
        // Radio Two is the channel whose title comes from its stream tags.
        switchLive(R.id.play_next_button, "Radio Two");
        song("Ada Kestrel", "Paper Planes Over Lisbon");
        AppDriver.pass(1600);
        // A new now-playing index gives Radio Two a new title while it plays.
        System.setProperty("radio.backend.at", "1");
        Thread.sleep(1500); // the META sync is queued on the main looper
        // Next then switches to Live TV. The page must end in video mode on Live TV.
        click(R.id.play_next_button);
        AppDriver.pass(500);
        assertTrue(PlayFragment.isVideoMode());
        assertEquals("Live TV", station());
    }

    /** A podcast paused while the state poll ran was taken as stalled and restarted from 0. */
    @Test
    public void podcastPausedWhileBufferingStaysPaused() {
        openEpisode("Music Stories", "Story 1: Vinyl Days");
        runService();
        waitPodcast("Story 1: Vinyl Days");
        AppDriver.pass(5000);
        int handle = PlayFragment.channelHandleValue();
        // Buffering starts, then pause is tapped. After 11 s, longer than the roughly 10 s reopen
        // wait, the same handle must still be paused at the same position with the play icon.
        shadowOf(last()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        AppDriver.pass(200);
        click(R.id.play_podcast_play_pause_button);
        long pausedAt = position();
        AppDriver.pass(11_000);
        assertEquals(handle, PlayFragment.channelHandleValue());
        assertEquals(3, state());
        assertEquals(pausedAt, position());
        assertEquals(R.drawable.ic_ms_play, icon(R.id.play_podcast_play_pause_button));
    }

    /** Leaving the video channel before its video was ready left the shared view in the old page. */
    @Test
    public void videoChannelLeftBeforeItsVideoIsReadyCanBeOpenedAgain() {
        // Live TV is left and opened again before its video is ready. The inline view must then
        // sit in the new page and play.
        switchLive(R.id.play_prev_button, "Live TV");
        switchLive(R.id.play_video_next_button, "Radio One");
        switchLive(R.id.play_prev_button, "Live TV");
        videoPrepared();
        assertEquals(R.drawable.ic_ms_pause, icon(R.id.play_video_play_pause_button));
    }

    /** An episode chosen while the video channel was on stayed in video mode and did not play. */
    @Test
    public void podcastChosenOnTheVideoChannelPlays() {
        // An episode chosen while Live TV is on must end video mode and play.
        switchLive(R.id.play_prev_button, "Live TV");
        openEpisode("Music Stories", "Story 1: Vinyl Days");
        runService();
        waitPodcast("Story 1: Vinyl Days");
        assertFalse(PlayFragment.isVideoMode());
    }

    /** Each pause and resume of an episode bound its stream's syncs once more, so events ran twice. */
    @Test
    public void resumedPodcastTakesEachStreamEventOnce() {
        openEpisode("Music Stories", "Story 1: Vinyl Days");
        runService();
        waitPodcast("Story 1: Vinyl Days");
        click(R.id.play_podcast_play_pause_button);
        AppDriver.waitFor("paused", () -> state() == 3);
        click(R.id.play_podcast_play_pause_button);
        AppDriver.waitFor("playing again", () -> state() == 1);
        // The log is cleared after a pause and a resume, so only this one buffering event's
        // message is counted, and it must appear once.
        ShadowLog.clear();
        shadowOf(last()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(1, AppDriver.logged(PlayFragment.TAG, "StallSync mtimer step5a"));
    }

    /** A PlayService stopped by the system kept taking the player's foreground broadcasts. */
    @Test
    public void destroyedPlayServiceNoLongerTakesTheForeground() {
        runService();
        waitPlaying();
        // Stopping first takes the service out of the foreground.
        click(R.id.play_play_pause_button);
        AppDriver.pass(100);
        // onDestroy is called directly. A later start-foreground broadcast must leave the service
        // out of the foreground.
        service.onDestroy();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.telvenia.radiobahia.playservice")
                .setAction("com.telvenia.radiobahia.startforeground"));
        AppDriver.pass(100);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** The fullscreen video closed at once on a flag left by an earlier visit, and its view outlived it. */
    @Test
    public void fullscreenVideoOpensAfterAnEarlierVisitAndLeavesNoViewBehind() {
        PlayVideoActivity.setPlayingBeforePause(false); // as a video link opened from the news leaves it
        // The first configured video channel goes in the VideoLive extra.
        Intent fullscreen = new Intent(main, PlayVideoActivity.class)
                .putExtra("VideoLive", RadioTelveniaApplication.getRadioResult().getVideoLiveItems().get(0));
        ActivityController<PlayVideoActivity> player = Robolectric.buildActivity(PlayVideoActivity.class, fullscreen).setup();
        // The activity must stay open and own the shared videoView. After destroy, the static must
        // be null.
        assertFalse(player.get().isFinishing());
        assertEquals(player.get(), PlayVideoActivity.videoView.getContext());
        player.pause().stop().destroy();
        assertEquals(null, PlayVideoActivity.videoView);
    }

    // ------------------------------------------------------------------ helpers

    /** Plays the system's part: runs the PlayService the app asked for. */
    private void runService() {
        // getNextStartedService takes the recorded intent off the queue, so each start is run
        // once. The service gets onStartCommand with flags 0 and start id 1.
        Intent intent = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(PlayFragment.PlayService.class, intent).create().startCommand(0, 1).get();
    }

    private PlayFragment play() {
        // Casts the play tab's fragment; used to read openingPodcast.
        return (PlayFragment) main.getFragment(MainActivity.playTabIndex);
    }

    /**
     * Gives the BASS state of the current channel: 0 stopped, 1 playing, 2 stalled, 3 paused.
     */
    private static int state() {
        return BASS.BASS_ChannelIsActive(PlayFragment.channelHandleValue());
    }

    /**
     * Gives a byte position, since it reads BASS_POS_BYTE.
     */
    private static long position() {
        return BASS.BASS_ChannelGetPosition(PlayFragment.channelHandleValue(), BASS.BASS_POS_BYTE);
    }

    private MediaPlayer last() {
        // Throws IndexOutOfBoundsException if no player has been created yet.
        return players.get(players.size() - 1);
    }

    private void waitPlaying() {
        // Playing means BASS reports 1, the progress circle is gone and the button shows pause.
        AppDriver.waitFor("playing", () -> state() == 1 && !shown(R.id.play_circle_progress_bar)
                && icon(R.id.play_play_pause_button) == R.drawable.ic_ms_pause);
    }

    private void waitPodcast(String episode) {
        // A podcast counts as playing once BASS reports 1, the selected episode has that title,
        // the podcast controls show and the button shows pause.
        AppDriver.waitFor(episode, () -> state() == 1 && PodcastDetailsFragment.selectedPodcast.title.equals(episode)
                && shown(R.id.play_podcast_bottom_layout) && icon(R.id.play_podcast_play_pause_button) == R.drawable.ic_ms_pause);
    }

    private void song(String artist, String title) {
        // Artist and title must match on both the play page and the play bar, so a half-updated
        // screen keeps the wait going.
        AppDriver.waitFor(artist + " - " + title, () -> text(R.id.play_artist_text_view).equals(artist)
                && text(R.id.play_title_text_view).equals(title) && text(R.id.playbar_artist_text_view).equals(artist)
                && text(R.id.playbar_title_text_view).equals(title));
    }

    private String station() {
        // The toolbar title shows the current station.
        return text(R.id.main_textview_title);
    }

    private void switchLive(int button, String channel) {
        AppDriver.pass(1600); // taps closer than 1.5 s apart are ignored
        click(button);
        // Waits until the toolbar names the new channel.
        AppDriver.waitFor(channel, () -> station().equals(channel));
    }

    private void tab(int index) {
        ((TabLayout) v(R.id.tbl)).getTabAt(index).select();
        AppDriver.pass(500);
    }

    /** From the menu tab: Podcasts, the category, the episode, then its cover. */
    private void openEpisode(String category, String episode) {
        // Each step clicks visible text, so the names must match exactly. The cover tap then
        // starts the episode and moves to the play tab.
        tab(MainActivity.menuTabIndex);
        clickText("Podcasts");
        clickText(category);
        clickText(episode);
        click(R.id.podcast_details_cover_imageview);
        AppDriver.waitFor("the episode on the play page", () -> PlayFragment.isPodcast() && shown(R.id.play_podcast_bottom_layout)
                && ((TabLayout) v(R.id.tbl)).getSelectedTabPosition() == MainActivity.playTabIndex);
    }

    /** Marks the inline video prepared and playing, as the device's VideoView would report. */
    private void videoPrepared() {
        // Waits until the shared view sits inside this page's video container.
        AppDriver.waitFor("the inline video", () -> PlayVideoActivity.videoView != null
                && PlayVideoActivity.videoView.getParent() == v(R.id.play_video_view));
        // A MediaPlayer prepared on the backend's video URL is handed to the view's prepared
        // listener, and then the view is started.
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(System.getProperty("radio.backend") + "video/tv.m3u8");
            mp.prepare();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        shadowOf(PlayVideoActivity.videoView).getOnPreparedListener().onPrepared(mp);
        PlayVideoActivity.videoView.start();
    }

    private String shared() {
        // Waits for the chooser, then takes it off the queue. The shared text is the wrapped
        // intent's EXTRA_TEXT.
        AppDriver.waitFor("the chooser", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private void snackbar(String message) {
        // The snackbar view exists only while it is shown, so while it is absent the wait goes on.
        AppDriver.waitFor(message, () -> main.findViewById(R.id.snackbar_text) != null
                && ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString().equals(message));
    }

    private View v(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private boolean shown(int id) {
        return v(id).isShown();
    }

    private void click(int id) {
        // Fails when the view has no click listener, because performClick then returns false.
        assertTrue(v(id).performClick());
    }

    private int icon(int id) {
        // Identifies an icon by the resource id the shadow recorded when the drawable was loaded.
        return shadowOf(((ImageView) v(id)).getDrawable()).getCreatedFromResId();
    }

    private Object bitmapOf(int id) {
        // The bitmap is compared by identity with PlayFragment's statics. Any other kind of
        // drawable gives null.
        return ((ImageView) v(id)).getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) ((ImageView) v(id)).getDrawable()).getBitmap() : null;
    }

    private static String items(ListView list) {
        // Joins the items' strings with commas, e.g. "Radio One,Radio Two,Live TV".
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) b.append(i > 0 ? "," : "").append(list.getAdapter().getItem(i));
        return b.toString();
    }

    private static boolean hasText(View v, String text) {
        // A depth-first search for a TextView with exactly that text, whether shown or not.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Taps the shown text's nearest clickable ancestor, or the clickable view beside it. */
    private void clickText(String text) {
        // Waits until the text is on screen.
        AppDriver.waitFor(text, () -> find(v(android.R.id.content), text) != null);
        View c = find(v(android.R.id.content), text);
        // Climbs from the text view. At each parent it takes that parent's last clickable child,
        // which may be a sibling, or else the parent itself, and stops at the first clickable
        // view. For example, a label beside a clickable button taps the button.
        while (!c.isClickable()) {
            ViewGroup parent = (ViewGroup) c.getParent();
            c = parent;
            for (int i = 0; i < parent.getChildCount(); i++)
                if (parent.getChildAt(i).isClickable()) c = parent.getChildAt(i);
        }
        c.performClick();
        AppDriver.pass(500);
    }

    private static View find(View v, String text) {
        // Hidden views and everything under them are skipped, so only text on screen is found. The
        // first match in depth-first order wins.
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

}

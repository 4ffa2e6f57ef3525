/*
 * Drives MyAndroidAutoMusicService the way a car does: over a MediaBrowserCompat connection for
 * browsing, and through the system-side callback of the service's media session for transport
 * commands. The player's reaction is read back from the BASS channel state and PlayFragment's
 * station name, using the polling helpers of AroundPlayerTest and AppDriver. The before and after
 * steps clear the static state that the service, the play page and the request queue keep across
 * the tests of one JVM. Commands reach the play page only once the app and its PlayService run,
 * which is why most tests begin with startPlaying.
 */
package com.telvenia.radioxdevel;

import android.app.Application;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.session.ISessionCallback;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static com.telvenia.radioxdevel.AroundPlayerTest.system;
import static com.telvenia.radioxdevel.AroundPlayerTest.waitStation;
import static com.telvenia.radioxdevel.AroundPlayerTest.waitState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Android Auto through MyAndroidAutoMusicService: a car browses it as a MediaBrowserService and
 * sends its transport commands to the service's media session.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoTest {
    /**
     * Package name passed as the caller of every session command these tests send.
     */
    private static final String CAR = "com.google.android.projection.gearhead";

    @Before
    public void before() {
        // The service's now-playing fields are static and outlive each service instance, so they
        // are cleared here; the car-mode test relies on the empty strings to see that nothing was
        // written off the car.
        AroundPlayerTest.resetPlayer();
        MyAndroidAutoMusicService.currentTitle = "";
        MyAndroidAutoMusicService.currentSubtitle = "";
        MyAndroidAutoMusicService.currentAlbum = "";
        MyAndroidAutoMusicService.lastState = -1;
    }

    @After
    public void after() throws InterruptedException {
        // resetPlayer sets this property to "0"; clearing it keeps it from reaching tests of other
        // classes in the same JVM.
        System.clearProperty("radio.backend.at");
        // Interrupts the app's worker threads, which would otherwise post into the next test's
        // app.
        AppDriver.stopApp();
    }

    static MyAndroidAutoMusicService startService() {
        // create() runs the service's onCreate; the tests then reach its mediaSession field by
        // reflection.
        return Robolectric.buildService(MyAndroidAutoMusicService.class).create().get();
    }

    static ISessionCallback car(MyAndroidAutoMusicService service) {
        // Calls on this stub arrive the way another process's calls would, not through a
        // MediaController in this app.
        return system(ReflectionHelpers.getField(service, "mediaSession"));
    }

    @Test
    public void carBrowsesPlaysAndSkipsTheChannels() throws Exception {
        AroundPlayerTest.startPlaying();
        MyAndroidAutoMusicService service = startService();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, MyAndroidAutoMusicService.class);
        // Registers the binder the service returns for the browser-service interface, so the bind
        // that MediaBrowserCompat asks for reaches this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // The connection completes through posted callbacks, so waitFor idles the main looper
        // until it reports connected.
        AppDriver.waitFor("the car connected", browser::isConnected);
        assertEquals("radioxdevel_root", browser.getRoot());
        List<String> items = new ArrayList<>();
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                // Each child is recorded as "id title playable hasIcon", for example "0 Radio One
                // true true"; the children arrive asynchronously, hence the wait below.
                for (MediaBrowserCompat.MediaItem item : children)
                    items.add(item.getMediaId() + " " + item.getDescription().getTitle() + " " + item.isPlayable()
                            + " " + (item.getDescription().getIconBitmap() != null));
            }
        });
        AppDriver.waitFor("the channels", () -> !items.isEmpty());
        assertEquals(List.of("0 Radio One true true", "1 Radio Two true true"), items);

        // Media id "1" is the second channel in the list above, Radio Two.
        car(service).onPlayFromMediaId(CAR, 0, 1000, "1", null);
        waitStation("Radio Two");
        waitState(BASS.BASS_ACTIVE_PLAYING);
        // Play while playing is left alone.
        car(service).onPlay(CAR, 0, 1000);
        // Gives a mishandled play 500 ms of looper time to stop or restart the channel before the
        // state is checked.
        AppDriver.pass(500);
        assertEquals(BASS.BASS_ACTIVE_PLAYING, BASS.BASS_ChannelIsActive(PlayFragment.channelHandleValue()));
        car(service).onPause(CAR, 0, 1000);
        waitState(BASS.BASS_ACTIVE_STOPPED);
        car(service).onPlay(CAR, 0, 1000);
        waitState(BASS.BASS_ACTIVE_PLAYING);
        // Next from Radio Two, the last of the two channels, wraps round to Radio One.
        car(service).onNext(CAR, 0, 1000);
        waitStation("Radio One");
        // A skip that arrives while a station switch is still under way is dropped, so the
        // previous command waits for the switch to settle.
        AppDriver.pass(1600);
        car(service).onPrevious(CAR, 0, 1000);
        waitStation("Radio Two");
        waitState(BASS.BASS_ACTIVE_PLAYING);
    }

    @Test
    public void nowPlayingReachesTheCarOnlyInCarMode() throws Exception {
        MainActivity main = AroundPlayerTest.startPlaying();
        MyAndroidAutoMusicService service = startService();
        // Read by reflection so that the metadata and playback state it holds can be checked
        // directly.
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        AppDriver.waitFor("the song", () -> PlayFragment.currentSong != null);
        // Off the car the app keeps its now-playing to its own session.
        assertFalse(MyAndroidAutoMusicService.isRunningInCarMode(main));
        AppDriver.pass(500);
        // Still the empty string set in before, even after 500 ms of looper time.
        assertEquals("", MyAndroidAutoMusicService.currentTitle);

        UiModeManager uiMode = (UiModeManager) main.getSystemService(Context.UI_MODE_SERVICE);
        // The shadow UiModeManager now reports car mode, so the next metadata update goes to the
        // car.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        assertTrue(MyAndroidAutoMusicService.isRunningInCarMode(main));
        car(service).onNext(CAR, 0, 1000);
        waitStation("Radio Two");
        waitState(BASS.BASS_ACTIVE_PLAYING);
        // In car mode the session shows the artist as display title, the song title as display
        // subtitle and the station as album; the wait ends once the subtitle matches the current
        // song.
        AppDriver.waitFor("the car's metadata", () -> PlayFragment.currentSong != null && PlayFragment.currentSong.title.equals(
                metadata(session).getString("android.media.metadata.DISPLAY_SUBTITLE")));
        MediaMetadataCompat shown = metadata(session);
        assertEquals(PlayFragment.currentSong.artist, shown.getString("android.media.metadata.DISPLAY_TITLE"));
        assertEquals("Radio Two", shown.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        PlaybackStateCompat state = session.getController().getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
        assertEquals(54, state.getActions());
        // In the car, a tap on the phone's notification brings nothing forward.
        ActivityController<NotificationPlayerActivity> tapped = Robolectric.buildActivity(NotificationPlayerActivity.class);
        // Not the task root, which on the phone would bring MainActivity forward; in car mode no
        // activity is started at all.
        shadowOf(tapped.get()).setIsTaskRoot(false);
        assertNull(shadowOf(tapped.create().get()).getNextStartedActivity());
    }

    static MediaMetadataCompat metadata(MediaSessionCompat session) {
        // Reads the metadata last set on the session from its implementation object, with no
        // controller involved.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mMetadata");
    }

    @Test
    public void carCommandBeforeMainActivityStartsTheApp() throws Exception {
        // Only the splash runs here; MainActivity is never built before the car's command.
        AppDriver.startBackend();
        SplashActivity splash = AppDriver.startSplash();
        MyAndroidAutoMusicService service = startService();
        car(service).onPlay(CAR, 0, 1000);
        List<String> started = new ArrayList<>();
        // Collects the activities the application was asked to start until there are two, the
        // splash's MainActivity and the player the command opened, in whichever order they come.
        AppDriver.waitFor("the player opened and the main screen asked for", () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) started.add(next.getComponent().getClassName());
            return started.size() == 2;
        });
        assertTrue(started.toString(), started.contains(NotificationPlayerActivity.class.getName()));
        // The app starts as usual; the car's commands then reach the play page.
        Robolectric.buildActivity(MainActivity.class).setup();
        AroundPlayerTest.runPlayService();
        // With the play page up, the car's pause now stops the channel.
        car(service).onPause(CAR, 0, 1000);
        waitState(BASS.BASS_ACTIVE_STOPPED);
    }

    /** The car service's receiver outlived the service and kept taking the player's updates. */
    @Test
    public void destroyedCarServiceTakesNoMoreUpdates() throws Exception {
        MainActivity main = AppDriver.startApp();
        // Created and left running until the count below has been taken.
        ServiceController<MyAndroidAutoMusicService> car = Robolectric.buildService(MyAndroidAutoMusicService.class).create();
        int listening = updatesTaken(main); // this service's and those of earlier tests in the process
        car.destroy();
        // Destroying the service must remove exactly one receiver, its own, so the count drops by
        // one.
        assertEquals(listening - 1, updatesTaken(main));
    }

    /** Sends the player's state update and counts the car services that took it. */
    static int updatesTaken(Context context) {
        // Clears the log so that only the lines this broadcast causes are counted.
        ShadowLog.clear();
        // The constructor's action is replaced by setAction, so the broadcast carries only the
        // update-state action.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("AndroidAutoNotifyIntentFilter")
                .setAction("AndroidAutoIntentActionUpdateState"));
        // LocalBroadcastManager delivers through the main looper, so looper time has to pass
        // before any receiver runs.
        AppDriver.pass(100);
        // Each car service that takes the update logs this line once under the service's tag.
        return AppDriver.logged(MyAndroidAutoMusicService.TAG, "androidAutoNotifyChange 1");
    }
}

package com.telvenia.radioxdevel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.PodcastDetailsFragment;
import com.un4seen.bass.BASS;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: runs the backend stand-in, starts the app the way a user does (launcher splash,
 * configuration fetch, main screen) and waits for work done on other threads.
 */
public final class AppDriver {

    private AppDriver() {}

    /**
     * Starts the backend stand-in once per JVM, points the app at it and clears the app's
     * process-wide state left by an earlier test of the same JVM.
     */
    public static String startBackend() throws IOException {
        if (System.getProperty("radio.backend") == null) {
            System.setProperty("radio.backend", BackendServer.start(0).getBaseUrl());
        }
        for (String field : new String[]{"instance", "mediaSession"})
            ReflectionHelpers.setStaticField(MainActivity.class, field, null);
        ReflectionHelpers.setStaticField(SplashActivity.class, "instance", null);
        ReflectionHelpers.setStaticField(PlayVideoActivity.class, "videoView", null);
        PodcastDetailsFragment.selectedPodcast = null;
        PodcastDetailsFragment.podcasts = null;
        PodcastDetailsFragment.position = null;
        PlayFragment.currentSong = null;
        PlayFragment.serviceRunning = false;
        PlayFragment.connecting = false;
        PlayFragment.setVideoMode(false);
        BASS.BASS_Free();
        // The application sets up its request queue and cookie store only once per process, and
        // Robolectric's onTerminate stops the queue after each test; each test is a new process to
        // the app, with its own main looper and preferences.
        com.android.volley.RequestQueue queue = RadioTelveniaApplication.getRequestQueue();
        if (queue != null) queue.stop();
        android.app.Application app = RuntimeEnvironment.getApplication();
        queue = ReflectionHelpers.callInstanceMethod(app, "createRequestQueue");
        ReflectionHelpers.setStaticField(RadioTelveniaApplication.class, "requestQueue", queue);
        queue.start();
        ReflectionHelpers.setStaticField(RadioTelveniaApplication.class, "favoriteSongs",
                ReflectionHelpers.callInstanceMethod(app, "loadFavoriteSongs"));
        java.net.CookieHandler.setDefault(new java.net.CookieManager(
                new com.telvenia.radioxdevel.utils.PersistentCookieStore(app), java.net.CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        // Streams play as far as MediaPlayer goes here: a live stream has no end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                String.valueOf((Object) ReflectionHelpers.getField(source, "dataSource")).contains("/media/")
                        ? 60_000 : Integer.MAX_VALUE, 0));
        return System.getProperty("radio.backend");
    }

    /**
     * Ends the app's streams and wakes its worker loops (logo rotation, meter, metadata and
     * others), which would otherwise post into the next test's app. Each test calls it at its end.
     */
    public static void stopApp() throws InterruptedException {
        BASS.BASS_Free();
        PlayFragment.setVideoMode(false);
        long end = System.currentTimeMillis() + 10_000;
        for (int round = 0; System.currentTimeMillis() < end; round++) {
            boolean playerBusy = false;
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.telvenia.radioxdevel")) {
                        playerBusy |= frame.getClassName().startsWith(PlayFragment.class.getName() + "$");
                        thread.getKey().interrupt();
                        break;
                    }
                }
            }
            if (round >= 3 && !playerBusy) break;
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Runs the main looper's due work, and lets other threads work, until the condition holds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets virtual time pass on the main looper, with real time for other threads in between.
     */
    public static void pass(long millis) {
        for (long t = 0; t < millis; t += 50) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static SplashActivity startSplash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /**
     * Starts the launcher splash, lets the application fetch the configuration, and builds the
     * MainActivity the splash starts.
     */
    public static MainActivity startApp() throws IOException {
        startBackend();
        SplashActivity splash = startSplash();
        return launchedMain(splash);
    }

    public static MainActivity launchedMain(Activity splash) {
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        final Intent[] started = new Intent[1];
        waitFor("the main screen", () -> (started[0] = shadowOf(splash).getNextStartedActivity()) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started[0]).setup().get();
        pass(500);
        return main;
    }

    /**
     * How many times the app logged the message under the tag since the log was last cleared.
     */
    public static int logged(String tag, String message) {
        int times = 0;
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag(tag))
            if (log.msg.equals(message)) times++;
        return times;
    }

    /**
     * The text the backend stand-in serves at the path.
     */
    public static String fetch(String path) throws IOException {
        try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(System.getProperty("radio.backend") + path).openStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    /**
     * Starts the app on the backend's configuration with text replaced (pairs of old, new): the
     * changed copy is the app's cached configuration, which it keeps, since the backend's copy has
     * the same modification time.
     */
    public static MainActivity startAppWith(String... edits) throws Exception {
        startBackend();
        String json = fetch("api/449");
        for (int i = 0; i < edits.length; i += 2) json = json.replace(edits[i], edits[i + 1]);
        RadioTelveniaApplication.storeRadioResult(com.telvenia.radioxdevel.model.RadioResult.Builder.fromJson(
                new org.json.JSONObject(json)).build(), RuntimeEnvironment.getApplication());
        return startApp();
    }

    /**
     * Draws the activity's window into a PNG file under target/.
     */
    public static void screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Holds process-wide state in static fields: one Volley request queue with a disk cache, a
 * persistent cookie handler, the current radio result and the favorite songs list. A radio result
 * first comes from a delayed load of the serialized file. A server fetch then returns a result
 * that is parsed, applied and saved to file and memory. After that the splash screen either starts
 * the main screen or shows an error. Lifecycle callbacks tie a Wi-Fi lock and playback shutdown to
 * the main screen, and static helpers that touch requestQueue or appContext need onCreate to have
 * run first.
 */
package com.telvenia.radioxdevel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.RadioResult;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.utils.OrientationManager;
import com.telvenia.radioxdevel.utils.PersistentCookieStore;
import com.telvenia.radioxdevel.utils.UrlBuilder;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioTelveniaApplication extends Application {

    private static final String LOG_TAG = "RadioTelveniaApplication";

    /**
     * These are static so helpers can reach them without an Application reference; each stays null
     * until onCreate or createRequestQueue fills it in.
     */
    private static RequestQueue requestQueue;
    private static Cache diskCache;
    private static Context appContext;
    private static RadioResult radioResult;
    private static ArrayList<Song> favoriteSongs;

    /**
     * This is null until onCreate creates the queue, so addJsonRequest and addStringRequest throw
     * if they are called earlier.
     */
    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Reads the object that storeRadioResult serialized. If the file is missing, fin stays null
     * and the ObjectInputStream constructor throws NullPointerException. The catch logs that and
     * null is returned, and a corrupt or incompatible file also yields null.
     */
    public static RadioResult loadRadioResult(Context context) {
        FileInputStream fin = null;
        RadioResult result = null;

        try {
            fin = context.openFileInput("radioresult_" + "449" + ".rxdv");
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, e.toString());
        }

        try (FileInputStream in = fin; ObjectInputStream is = new ObjectInputStream(in)) {
            result = (RadioResult) is.readObject();
        } catch (IOException | ClassNotFoundException | NullPointerException e) {
            Log.e(LOG_TAG, e.toString());
        }
        return result;
    }

    /**
     * Writes to disk first and then replaces the in-memory copy, so the two agree afterwards.
     * Passing null also makes a later loadRadioResult return null.
     */
    public static void saveRadioResult(RadioResult result, Context context) {
        storeRadioResult(result, context);
        radioResult = result;
    }

    public static void addJsonRequest(String url, Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener) {
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET, url, (JSONObject) null, listener, errorListener);
        // The policy is a 5000 ms timeout, one retry and backoff multiplier 1.0. Volley adds the
        // multiplier times the current timeout before the retry, so the two attempts wait 5 s and
        // then 10 s before the error listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0f));
        getRequestQueue().add(request);
    }

    /**
     * Uses the same write-then-cache order as saveRadioResult. The caller's list reference itself
     * is kept, so later changes to that list show through getFavoriteSongs.
     */
    public static void saveFavoriteSongs(ArrayList<Song> songs, Context context) {
        persistFavoriteSongs(songs, context);
        favoriteSongs = songs;
    }

    public static RadioResult getRadioResult() {
        return radioResult;
    }

    /**
     * Stores the whole list as one Gson JSON string under the favorites key. apply() updates the
     * in-memory preferences at once and writes to disk in the background, and loadFavoriteSongs
     * reads the string back.
     */
    private static void persistFavoriteSongs(ArrayList<Song> songs, Context context) {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        String jsonFavorites = gson.toJson(songs);
        Log.d(LOG_TAG, "saveFavoriteSongsToSP");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(context.getString(R.string.sp_key_favorite_songs), jsonFavorites);
        editor.apply();
    }

    /**
     * Volley delivers both callbacks on the main thread, because the queue is built with its
     * default main-looper delivery.
     */
    public static void fetchRadioResult(final Context context) {

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(LOG_TAG, "Get Response " + response.toString());
                Log.d(LOG_TAG, "sRadioResult 3");
                try {
                    Log.d(LOG_TAG, "sRadioResult 4");
                    // A JSON or null-pointer failure in parsing or applying lands in the catch. It
                    // stores null to both file and memory and then asks the splash screen to offer
                    // a retry.
                    RadioResult result = RadioResult.Builder.fromJson(response).build();
                    applyRadioResult(result, context);
                    // This is reached only after applyRadioResult, so getRadioResult is already
                    // set when the main screen starts.
                    SplashActivity.launchMainActivity();
                } catch (NullPointerException | JSONException e) {
                    Log.d(LOG_TAG, "sRadioResult 5");
                    Log.e(LOG_TAG, e.toString());
                    saveRadioResult(null, context);
                    SplashActivity.showLoadError(context);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // Reads the message through appContext; the catch covers appContext being
                    // null.
                    Log.d(LOG_TAG, appContext.getString(R.string.connection_error_msg) + error.toString());
                    SplashActivity.showLoadError(context);
                } catch (NullPointerException e) {
                    Log.e(LOG_TAG, e.toString());
                }
            }
        };

        // Uses the same "449" that appears in the cache file name.
        String url = UrlBuilder.buildUrl("449");
        Log.d(LOG_TAG, "GetUrl " + url);
        addJsonRequest(url, listener, errorListener);
    }

    /**
     * Serializes the result, or a null reference, into the private file. Opening without append
     * mode replaces any earlier contents.
     */
    public static void storeRadioResult(RadioResult result, Context context) {
        FileOutputStream fos = null;

        try {
            fos = context.openFileOutput("radioresult_" + "449" + ".rxdv", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, e.toString());
        }

        try (FileOutputStream out = fos; ObjectOutputStream os = new ObjectOutputStream(out)) {
            os.writeObject(result);
        } catch (IOException e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    public static void addStringRequest(String url, Response.Listener<String> listener,
                                        Response.ErrorListener errorListener) {
        StringRequest request = new StringRequest(Request.Method.GET, url, listener, errorListener);
        // Uses the same retry policy as addJsonRequest: attempts of 5 s and then 10 s.
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0f));
        getRequestQueue().add(request);
    }

    public static ArrayList<Song> getFavoriteSongs() {
        return favoriteSongs;
    }

    /**
     * Returns the width of the current configuration in dp, not pixels, and needs appContext from
     * onCreate.
     */
    public static int getScreenWidth() {
        return appContext.getResources().getConfiguration().screenWidthDp;
    }

    /**
     * Returns at once when the new result equals the cached one, as judged by RadioResult.equals.
     * That early return skips the bitmap getters, the configs and the save. Otherwise each bitmap
     * getter is called once before anything is saved.
     */
    private static void applyRadioResult(RadioResult result, Context context) {
        Log.d(LOG_TAG, "sRadioResult 6");
        if (getRadioResult() != null && getRadioResult().equals(result)) {
            Log.d(LOG_TAG, "sRadioResult 7");
            return;
        }
        Log.d(LOG_TAG, "sRadioResult 8");
        result.getRadioNavigationLogoBitmap();
        result.getRadioBgBitmap();
        result.getDefaultRadioBgBitmap();
        result.getDefaultAudioCoverBitmap();
        result.getDefaultVideoCoverBitmap();
        // When layoutType is 1 or more, applies every AppConfig of the first channel, so the
        // channel list must not be empty. A NullPointerException in one config is logged and the
        // loop moves on, so one bad entry does not block the rest.
        if (result.getChannelTheme().layoutType >= 1) {
            for (AppConfig config : result.getChannels().get(0).getRadioViewList()) {
                try {
                    config.apply();
                } catch (NullPointerException e) {
                    Log.e(LOG_TAG, e.toString());
                }
            }
        }
        saveRadioResult(result, context);
    }

    public static int getScreenHeight() {
        return appContext.getResources().getConfiguration().screenHeightDp;
    }

    /**
     * Creates a 1 MiB (1024 * 1024 bytes) disk cache in the app cache directory and also keeps it
     * in diskCache for the memory callbacks. The dispatcher pool is cores + 1, so 4 cores give 5
     * network threads.
     */
    private RequestQueue createRequestQueue() {
        diskCache = new DiskBasedCache(getCacheDir(), 1024 * 1024);
        BasicNetwork network = new BasicNetwork(new HurlStack());
        int threads = Runtime.getRuntime().availableProcessors() + 1;
        return new RequestQueue(diskCache, network, threads);
    }

    /**
     * Reads the JSON written by persistFavoriteSongs. The "" default means nothing was saved and
     * yields an empty list without parsing. The anonymous TypeToken keeps the ArrayList<Song>
     * element type, which would otherwise be lost to erasure.
     */
    private ArrayList<Song> loadFavoriteSongs() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        String jsonFavorites = sharedPreferences.getString(getString(R.string.sp_key_favorite_songs), "");
        Log.d(LOG_TAG, "loadFavoriteSongsFromSP 1");
        ArrayList<Song> favorites = new ArrayList<>();
        if (!jsonFavorites.equals("")) {
            Log.d(LOG_TAG, "loadFavoriteSongsFromSP 2");
            com.google.gson.Gson gson = new com.google.gson.Gson();
            favorites = gson.fromJson(jsonFavorites, new com.google.gson.reflect.TypeToken<ArrayList<Song>>() {
            }.getType());
        }
        return favorites;
    }

    /**
     * Created in onCreate, acquired when MainActivity is created and released when it is
     * destroyed; it is null before onCreate.
     */
    private WifiManager.WifiLock wifiLock;

    public void acquireWifiLock() {
        wifiLock.acquire();
    }

    public void releaseWifiLock() {
        wifiLock.release();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The lock is created before the lifecycle callbacks are registered, because
        // acquireWifiLock runs when MainActivity is created and needs wifiLock to be set.
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLockTag");

        // This is set early because getScreenWidth, getScreenHeight and the fetch error listener
        // read it.
        appContext = this;
        OrientationManager.init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.d(LOG_TAG, "onActivityCreated " + activity.getClass().getSimpleName());
                // Held for the main screen's life, so a process started without it holds none.
                if (activity.getClass().equals(MainActivity.class)) {
                    RadioTelveniaApplication.this.acquireWifiLock();
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.d(LOG_TAG, "onActivityDestroyed1 " + activity.getClass().getSimpleName());
                if (activity.getClass().equals(MainActivity.class)) {
                    Log.d(LOG_TAG, "onActivityDestroyed2 " + activity.getClass());
                    // Destroying the main screen ends the process. Playback stops, the lock taken
                    // on creation is released, the play service is stopped and System.exit runs,
                    // so every static field starts over on the next launch.
                    PlayFragment.stopPlayback(getApplicationContext());
                    RadioTelveniaApplication.this.releaseWifiLock();
                    RadioTelveniaApplication.this.stopService(new Intent(getApplicationContext(),
                            PlayFragment.PlayService.class));
                    System.exit(0);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d(LOG_TAG, "onActivityPaused1 " + activity.getClass().getSimpleName());
                if (activity.getClass().equals(MainActivity.class)) {
                    Log.d(LOG_TAG, "onActivityPaused2 " + activity.getClass());
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d(LOG_TAG, "onActivityResumed " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Log.d(LOG_TAG, "onActivitySaveInstanceState1 " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.d(LOG_TAG, "onActivityStarted " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d(LOG_TAG, "onActivityStopped " + activity.getClass().getSimpleName());
            }
        });

        // Install a persistent cookie store and start the request queue
        if (requestQueue == null) {
            // The null check keeps this block to one run per process. ACCEPT_ORIGINAL_SERVER
            // accepts only cookies whose domain matches the server that sent them.
            CookieHandler.setDefault(new CookieManager(
                    new PersistentCookieStore(this), CookiePolicy.ACCEPT_ORIGINAL_SERVER));
            requestQueue = createRequestQueue();
            requestQueue.start();
        }

        // This always yields a list, possibly empty, when nothing has been saved yet.
        if (favoriteSongs == null) {
            favoriteSongs = loadFavoriteSongs();
        }

        // Load the cached result first, then refresh it from the server
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG, "sRadioResult 1");
                // The Handler is bound to the main looper because onCreate runs there, so both
                // steps run on the main thread 500 ms after startup. The cached result is in place
                // before the fetch, which lets applyRadioResult skip a response that has not
                // changed.
                radioResult = loadRadioResult(getApplicationContext());
                Log.d(LOG_TAG, "sRadioResult 2");
                RadioTelveniaApplication.fetchRadioResult(getApplicationContext());
            }
        }, 500L);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Drops every cached HTTP response, and Volley fetches them again when they are next
        // requested.
        diskCache.clear();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // The system calls onTerminate only in emulated process environments, so on devices the
        // queue normally ends with the process.
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Every trim level clears the whole cache, and the catch covers diskCache still being
        // null.
        try {
            diskCache.clear();
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, e.toString());
        }
    }
}

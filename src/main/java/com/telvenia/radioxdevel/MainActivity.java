/*
 * Runs the radio app's main screen: a tab pager whose set of pages depends on which tab configs
 * the loaded radio result defines, plus a toolbar, a play bar with volume control, a stereo level
 * meter, and either rotating house banners or an ad. onCreate must run configureTabs before the
 * pager adapter is built, because the adapter, the tab icons and the titles all read the static
 * tab indices it sets. Playback state is read from the BASS channel handle held by the play page.
 * refresh() pushes it out through a static media session, a notification on channel "449", Android
 * Auto broadcasts or Bluetooth metadata. Detail screens open in an overlay frame that hides the
 * pager. handleBack first closes that overlay, then unwinds the child back stacks of wrapper tabs,
 * then returns to the default tab, and only then offers to exit.
 */
package com.telvenia.radioxdevel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.un4seen.bass.BASS;
import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.fragments.ChartWrapperFragment;
import com.telvenia.radioxdevel.fragments.CategoryListFragment;
import com.telvenia.radioxdevel.fragments.ContactFragment;
import com.telvenia.radioxdevel.fragments.FavoriteFragment;
import com.telvenia.radioxdevel.fragments.FrequenciesFragment;
import com.telvenia.radioxdevel.fragments.InfoFragment;
import com.telvenia.radioxdevel.fragments.MediaFragment;
import com.telvenia.radioxdevel.fragments.MediaWrapperFragment;
import com.telvenia.radioxdevel.fragments.MenuFragment2;
import com.telvenia.radioxdevel.fragments.MenuWrapperFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.PodcastDetailsFragment;
import com.telvenia.radioxdevel.fragments.SongDetailsFragment;
import com.telvenia.radioxdevel.fragments.UserFragment;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.RadioBanner;
import com.telvenia.radioxdevel.model.RadioResult;
import com.telvenia.radioxdevel.model.RadioTheme;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the PlaybackControls implementation; the most recently created instance is published
 * through the static instance field.
 */
public class MainActivity extends android.support.v7.app.AppCompatActivity implements PlaybackControls {
    public final static String TAG = MainActivity.class.getSimpleName();

    /**
     * Set in onCreate before the radio result check, so getInstance can return an activity that
     * finishes at once for a null result.
     */
    private static MainActivity instance;
    private Context appContext;
    private RadioResult radioResult;

    private FragmentPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    private TextView titleView;
    private FrameLayout anchorLayout;
    private AppCompatImageButton backButton;
    private AppCompatImageButton mailButton;
    private AppCompatImageButton infoButton;
    private AppCompatImageButton frequencyButton;
    private AppCompatImageView logoView;
    /**
     * bannerLink is what a banner click opens. pendingBannerLink holds the link of the banner
     * being loaded and is copied into bannerLink only when its bitmap arrives, so a click never
     * opens the link of an image not yet shown.
     */
    private String bannerLink;
    private String pendingBannerLink;
    /**
     * Set in onCreate before the first refresh can run, and used by refresh to repost the
     * notification.
     */
    private static NotificationManager notificationManager;
    private AdView adView;
    private SharedPreferences preferences;
    /**
     * One session per process: initMediaSession creates it only while this is null, so later
     * activity instances reuse the first session and the callback it was given.
     */
    private static MediaSessionCompat mediaSession;
    private LinearLayout meterView;
    private ProgressBar leftMeter;
    private ProgressBar rightMeter;
    private LinearLayout playBar;
    private LinearLayout volumeLayout;
    private LinearLayout infoLayout;
    private AppCompatSeekBar volumeSeekBar;
    private AppCompatImageButton volumeButton;
    /**
     * Filled from the banner response; an empty list is what lets initAdMob show an ad instead.
     */
    private List<RadioBanner> bannerItems = new ArrayList<>();
    /**
     * Both locks are taken with tryLock, so at most one meter loop and one banner rotation thread
     * run at a time; a second start attempt simply ends.
     */
    Lock meterLock = new ReentrantLock();
    Lock bannerLock = new ReentrantLock();
    /**
     * Lets styleTabs add the tab listener once, although refreshTabs restyles the tabs repeatedly.
     */
    private Boolean tabListenerAttached = false;
    public Boolean adLoaded = false;
    /**
     * Theme colors filled by applyThemeColors from the radio result; being static, they can be
     * read without a reference to the activity.
     */
    public static int textColor;
    public static int secondaryAccentColor;
    public static int accentColor;
    public static int accentBrightColor;
    public static int secondaryColor;
    public static int tertiaryColor;
    public static int dividerColor;
    public static int primaryColor;
    public static int statusBarColor;
    public static int tabBackgroundColor;
    public static int playBarColor;
    public static int meterColor;
    public static int meterBarColor;
    public static int tabSelectedColor;
    public static int themeColor;
    public static int headerColor;
    public static int bottomColor;
    public static int bottomBrightColor;
    /**
     * Pixel height of the banner view, computed in setupBanner.
     */
    public static int bannerHeight;
    /**
     * The tab that back navigation returns to before offering to exit; onCreate sets it to the
     * menu tab when hasMenuItems, else the play tab.
     */
    public static int defaultTab;
    /**
     * Music stream volume range and level; currentVolume follows the seek bar and the volume keys
     * and drives the volume icons.
     */
    public static Integer maxVolume;
    public static Integer currentVolume;
    /**
     * The volume that unmuting restores; 2, as unmuteIfZero uses, until a mute saves another.
     */
    public static Integer savedVolume = 2;
    public static AudioManager audioManager;
    /**
     * True while the showVolumeBar timer thread is polling; it keeps a second timer from starting.
     */
    private Boolean volumeTimerRunning = false;
    /**
     * Uptime in milliseconds of the last volume change; the hide timer waits until 3 seconds after
     * it.
     */
    private long lastVolumeChangeTime;
    /**
     * Read by the meter loop every fifth sample; setting it ends the loop.
     */
    private Boolean meterStopped = false;
    private Boolean paused = false;
    /**
     * Last text pushed to the media session; updateMediaMetadata compares against these three to
     * skip unchanged updates.
     */
    private static String currentTitle = "";
    private static String currentArtist = "";
    private static String currentAlbum = "";
    /**
     * -1 matches no playback state, so the first updatePlaybackState call always publishes.
     */
    private static int lastPlaybackState = -1;

    /**
     * Used when the autoplay and meter settings were never stored.
     */
    private static final Boolean autoplayDefault = true;
    private static final Boolean meterDefault = true;

    /**
     * Page position of each tab, with -1 for a tab the current layout lacks; these defaults match
     * the five-tab layout that configureTabs also picks for "pro".
     */
    public static int menuTabIndex = 0;
    public static int mediaTabIndex = 1;
    public static int playTabIndex = 2;
    public static int chartTabIndex = 3;
    public static int settingsTabIndex = 4;
    public static Integer startTab = 2;

    /**
     * Each of these tests compares getAppVersionType with one string; "pro" and the empty type
     * have no test and land in the last branch of configureTabs.
     */
    public static Boolean isBasicVersion() {return getAppVersionType().equals("basic");}
    public static Boolean isMenuVersion() {return getAppVersionType().equals("menu");}
    public static Boolean isMenuChartVersion() {return getAppVersionType().equals("menu_chart");}
    public static Boolean isMenuThirdChartVersion() {return getAppVersionType().equals("menu_3nd_chart");}
    public static Boolean isMediaVersion() {return getAppVersionType().equals("media");}
    public static Boolean isMenuMediaVersion() {return getAppVersionType().equals("menu_3nd_media");}
    public static Boolean isChartMediaVersion() {return getAppVersionType().equals("chart_3nd_media");}
    /**
     * Any layoutType of 1 or more counts as having menu items; needs a loaded radio result.
     */
    public static Boolean hasMenuItems() {return RadioTelveniaApplication.getRadioResult().getChannelTheme().layoutType >= 1;}

    /**
     * Derives the layout name from which tab configs the radio result has; the menu flag is set by
     * any of the menu, planning, news, podcast or video podcast tabs. Returns an empty string when
     * no radio result is loaded.
     */
    public static String getAppVersionType() {
        String type = "";
        RadioResult result = RadioTelveniaApplication.getRadioResult();

        if (result != null) {
            Boolean menuTab = false;
            Boolean chartTab = false;
            Boolean mediaTab = false;

            if (result.getMenuTab() != null || result.getPlanningTab() != null ||
                result.getNewsTab() != null || result.getPodcastTab() != null ||
                result.getVideoPodcastTab() != null) menuTab = true;

            if (result.getChartTab() != null) chartTab = true;
            if (result.getMediaTab() != null) mediaTab = true;

            Log.d(TAG, "getAppVersionType tabs: menuTab " + menuTab + ", chartTab " + chartTab +
                    ", mediaTab " + mediaTab);

            // Example: menu and chart present without media gives "menu_3nd_chart"; only a chart
            // tab gives "menu_chart"; all three give "pro"; none gives "basic".
            if (menuTab && chartTab && mediaTab) {type = "pro";
            } else if (menuTab && chartTab && !mediaTab) {type = "menu_3nd_chart";
            } else if (!menuTab && chartTab && !mediaTab) {type = "menu_chart";
            } else if (menuTab && !chartTab && !mediaTab) {type = "menu";
            } else if (!menuTab && !chartTab && mediaTab) {type = "media";
            } else if (menuTab && !chartTab && mediaTab) {type = "menu_3nd_media";
            } else if (!menuTab && chartTab && mediaTab) {type = "chart_3nd_media";
            } else type = "basic";

            Log.d(TAG, "getAppVersionType " + type);
        }

        return type;
    }

    /**
     * Color.parseColor throws IllegalArgumentException on a string it cannot parse, so one
     * unreadable theme color stops onCreate. The status bar, bright accent and bright bottom
     * shades are derived with AppUtils.darkenColor using factors 0.8, 1.5 and 2.
     */
    private void applyThemeColors() {
        RadioTheme theme = radioResult.getChannelTheme();
        primaryColor = Color.parseColor(theme.headerBackgroundColor);
        statusBarColor = AppUtils.darkenColor(primaryColor, 0.8F);
        textColor = Color.parseColor(theme.headerTextColor);
        accentColor = Color.parseColor(theme.listViewTextColor1);
        secondaryColor = Color.parseColor(theme.listViewTextColor2);
        tertiaryColor = Color.parseColor(theme.listViewTextColor3);
        dividerColor = Color.parseColor(theme.listViewDividerColor);
        tabBackgroundColor = Color.parseColor(theme.bottomBarBackgroundColor);
        tabSelectedColor = Color.parseColor(theme.bottomBarTintColor);
        playBarColor = Color.parseColor(theme.playerBackgroundColor);
        themeColor = Color.parseColor(theme.playerTintColor);
        meterColor = Color.parseColor(theme.meterBackgroundColor);
        meterBarColor = Color.parseColor(theme.meterColor);
        secondaryAccentColor = Color.parseColor(theme.segmentedControlColor);
        accentBrightColor = AppUtils.darkenColor(secondaryAccentColor, 1.5F);
        headerColor = Color.parseColor(theme.segmentedControlTextColor);

        // The light status bar flag exists only from API 23, so older devices keep the default
        // status bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            setLightStatusBar(this, theme.statusBarStyle.toLowerCase().equals("light"));

        bottomColor = Color.parseColor(theme.settingsTintColor);
        bottomBrightColor = AppUtils.darkenColor(bottomColor, 2F);
    }

    /**
     * Uses the radio result's channel name as the banner data URL. A non-empty value requests
     * banners, and the response then chooses between rotation and an ad; otherwise an ad is tried
     * at once. Example for the height: a smallest width converting to 720 pixels gives 720 ×
     * 0.15625 = 112.5, cast to 112.
     */
    private void setupBanner() {
        String dataUrl = RadioTelveniaApplication.getRadioResult().getChannelName();

        // banner aspect ratio 6.4:1
        bannerHeight = (int) (AppUtils.dpToPixels(this, getResources().getConfiguration().smallestScreenWidthDp) * 0.15625);

        if (dataUrl != null && !dataUrl.equals("")) {
            fetchStreamData();
        } else initAdMob();
    }

    /**
     * Queues a JSON request through the application helper; the answer arrives at responseListener
     * or errorListener. An empty URL sends nothing, which leaves neither banners nor an ad.
     */
    private void fetchStreamData() {
        String url = RadioTelveniaApplication.getRadioResult().getChannelName();

        if (url != null && !url.equals("")) {
            Log.d(TAG, "GetUrl " + url);
            RadioTelveniaApplication.addJsonRequest(url, responseListener, errorListener);
        }
    }

    /**
     * Clearing before adding keeps a repeated response from doubling the list. A non-empty list
     * starts rotation; an empty list or a parse failure falls back to the ad.
     */
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());

            try {
                bannerItems.clear();
                bannerItems.addAll(RadioBanner.parseList(response));

                if (bannerItems != null && !bannerItems.isEmpty()) {
                    startBannerTurnover();
                } else initAdMob();
            } catch (JSONException e) {
                initAdMob();
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Any request failure falls back to the ad.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
                initAdMob();
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Styles tab 0 as selected and attaches the tab listener; onCreate then moves to the default
     * tab with selectPage.
     */
    private void selectFirstTab() {
        styleTabs(0);
    }

    /**
     * Slides the play bar up into place. While it moves, the meter is pushed down by its own
     * height, and it comes back once the bar has arrived. In video mode nothing happens.
     */
    private void showPlayBar() {
        if (PlayFragment.isVideoMode()) return;

        playBar.animate().translationY(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                meterView.animate().translationY(0);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                meterView.animate().translationY(meterView.getHeight());
                playBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Slides the play bar down by twice its height and removes it, returns the meter to its place,
     * and resets the bar to its info row for the next time it appears.
     */
    private void hidePlayBar() {
        playBar.animate().translationY(playBar.getHeight() * 2).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                meterView.animate().translationY(0);
                playBar.setVisibility(View.GONE);
            }
        });
        volumeLayout.setVisibility(View.GONE);
        infoLayout.setVisibility(View.VISIBLE);
    }

    private void initMediaSession() {
        if (mediaSession == null) {
            mediaSession = new MediaSessionCompat(this, getPackageName());
            // Consumes every media button intent by returning true. Only key-down events act, each
            // posted to the main thread and aimed at the play page found through playTabIndex; if
            // that page does not exist yet, the event is dropped.
            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButton) {
                    if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButton.getAction())) {
                        KeyEvent keyEvent = mediaButton.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                        if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                            final PlayFragment fragment = (PlayFragment) getFragment(playTabIndex);
                            if (fragment == null) return true;

                            switch (keyEvent.getKeyCode()) {
                                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {fragment.togglePlayback(true);}});
                                break;
                                case KeyEvent.KEYCODE_MEDIA_NEXT:
                                    // With a podcast selected, next and previous move within it
                                    // unless a podcast is still opening; otherwise they switch the
                                    // live station by one either way unless a switch is pending.
                                    // Example: previous with no podcast calls
                                    // switchAudioDelayed(-1).
                                    if (PodcastDetailsFragment.selectedPodcast != null &&
                                        !fragment.openingPodcast) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {fragment.skipTrack(1);}});
                                    } else if (PodcastDetailsFragment.selectedPodcast == null &&
                                        !fragment.switchPending) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {fragment.switchAudioDelayed(1);}});
                                    }
                                break;
                                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                    if (PodcastDetailsFragment.selectedPodcast != null &&
                                        !fragment.openingPodcast) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {fragment.rewindOrRestart();}});
                                    } else if (PodcastDetailsFragment.selectedPodcast == null &&
                                        !fragment.switchPending) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {fragment.switchAudioDelayed(-1);}});
                                    }
                                break;
                            }
                        }
                    }
                    return true;
                }
            });

            // Claims media buttons and transport controls, then activates the session so the
            // system routes them here.
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
        }
    }

    /**
     * Channels exist only from API 26. The id "449" must match the id passed to the notification
     * builder and, parsed as a number, the notification id used by refresh; low importance keeps
     * updates silent.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = radioResult.getInfoTitle();
            String description = radioResult.getInfoDescription();
            NotificationChannel channel = new NotificationChannel("449", name, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Shows an ad only when there are no house banners and the radio result has a Google ad unit id.
     */
    private void initAdMob() {
        if (hasBanners("initAdMob").booleanValue() || !hasGoogleAdId().booleanValue()) return;

        // Tablets are locked to portrait while an ad is used; phones were already locked in
        // onCreate.
        if (isTablet()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        MobileAds.initialize(this, getString(R.string.ADMOB_APP_ID));
        adView = (AdView) findViewById(R.id.adView);
        adView.setVisibility(View.VISIBLE);
        // On load and on failure, phones re-fit the play page logo to the space left, with
        // resizeLogoFor(0) once no ad takes room.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d(TAG, "initAdMob onAdLoaded");
                adView.setVisibility(View.VISIBLE);
                adLoaded = true;

                if (!isTablet()) {
                    PlayFragment fragment = (PlayFragment) getFragment(playTabIndex);
                    if (fragment != null) fragment.resizeLogo();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.d(TAG, "initAdMob onAdFailedToLoad " + errorCode);
                adView.setVisibility(View.GONE);
                adLoaded = false;

                if (!isTablet()) {
                    PlayFragment fragment = (PlayFragment) getFragment(playTabIndex);
                    if (fragment != null) fragment.resizeLogoFor(0);
                }
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Sets each tab's page position for the layout, with -1 for an absent tab and settings last in
     * every branch, so getCount (settingsTabIndex + 1) counts exactly the present tabs. Example:
     * "menu_3nd_chart" gives menu 0, play 1, chart 2, settings 3, four pages. Must run before the
     * pager adapter is created.
     */
    private void configureTabs() {
        if (isBasicVersion()) {
            menuTabIndex = -1;
            mediaTabIndex = -1;
            playTabIndex = 0;
            chartTabIndex = -1;
            settingsTabIndex = 1;
        } else if (isMenuVersion()) {
            menuTabIndex = 0;
            mediaTabIndex = -1;
            playTabIndex = 1;
            chartTabIndex = -1;
            settingsTabIndex = 2;
        } else if (isMenuChartVersion()) {
            menuTabIndex = -1;
            mediaTabIndex = -1;
            playTabIndex = 0;
            chartTabIndex = 1;
            settingsTabIndex = 2;
        } else if (isMenuThirdChartVersion()) {
            menuTabIndex = 0;
            mediaTabIndex = -1;
            playTabIndex = 1;
            chartTabIndex = 2;
            settingsTabIndex = 3;
        } else if (isMediaVersion()) {
            menuTabIndex = -1;
            mediaTabIndex = 0;
            playTabIndex = 1;
            chartTabIndex = -1;
            settingsTabIndex = 2;
        } else if (isMenuMediaVersion()) {
            menuTabIndex = 0;
            mediaTabIndex = 1;
            playTabIndex = 2;
            chartTabIndex = -1;
            settingsTabIndex = 3;
        } else if (isChartMediaVersion()) {
            menuTabIndex = -1;
            mediaTabIndex = 0;
            playTabIndex = 1;
            chartTabIndex = 2;
            settingsTabIndex = 3;
        } else {
            menuTabIndex = 0;
            mediaTabIndex = 1;
            playTabIndex = 2;
            chartTabIndex = 3;
            settingsTabIndex = 4;
        }
    }

    /**
     * The adapter reads the indices set by configureTabs on each getItem and getCount call.
     */
    private void createPagerAdapter() {
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
    }

    /**
     * When nothing plays and the play page is not connecting, goes to the home screen without
     * finishing; otherwise asks through showExitDialog. Any BASS state other than stopped or
     * paused, stalled included, counts as playing.
     */
    private void handleExit() {
        int state = BASS.BASS_ChannelIsActive(PlayFragment.channelHandleValue());

        if ((state == BASS.BASS_ACTIVE_STOPPED || state == BASS.BASS_ACTIVE_PAUSED) && !PlayFragment.connecting) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startActivity(startMain);
        } else showExitDialog();
    }

    /**
     * OK finishes the activity; the neutral button goes home and leaves playback running; cancel
     * only closes the dialog.
     */
    private void showExitDialog() {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setIcon(R.mipmap.ic_launcher)
            .setTitle(R.string.app_name)
            .setMessage(R.string.exit_dialog_msg)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            })
            .setNeutralButton(R.string.exit_dialog_background_msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startActivity(startMain);
                }
            })
            .create()
            .show();
    }

    private void handleBack() {
        FragmentManager fm;

        // While the pager shows, back first unwinds the child back stack of a wrapper tab, then
        // returns to the default tab.
        if (viewPager.getVisibility() != View.GONE) {
            int idx = viewPager.getCurrentItem();

            if (idx == menuTabIndex || idx == mediaTabIndex || idx == chartTabIndex) {
                int id = -1;

                if (idx == menuTabIndex) {
                    id = R.id.menu_wrapper_anchor;
                } else if (idx == mediaTabIndex) {
                    id = R.id.media_wrapper_anchor;
                } else if (idx == chartTabIndex) {
                    id = R.id.chart_wrapper_anchor;
                }

                // The tab is left when its anchor shows the root list (menu, media or category
                // list) or at most one entry is stacked; otherwise the child stack is popped at
                // the end. Example: a chart tab with three child entries pops one.
                Fragment fragment = getCurrentFragment().getChildFragmentManager().findFragmentById(id);

                if (fragment instanceof MenuFragment2 || fragment instanceof MediaFragment ||
                    fragment instanceof CategoryListFragment ||
                    getCurrentFragment().getChildFragmentManager().getBackStackEntryCount() <= 1) {
                    returnToMainTab();
                    return;
                } else fm = getCurrentFragment().getChildFragmentManager();
            } else {
                returnToMainTab();
                return;
            }
        } else {
            // While the overlay shows with one entry or none, the overlay is hidden rather than
            // popped, so a screen added without the back stack closes in one press. Its fragment
            // stays in the anchor until setFragment removes it next time.
            fm = getSupportFragmentManager();

            if (fm.getBackStackEntryCount() <= 1) {
                viewPager.setVisibility(View.VISIBLE);
                anchorLayout.setVisibility(View.GONE);
                updateTabTitle(viewPager.getCurrentItem());
                backButton.setVisibility(View.GONE);

                // The back button stays visible only when the wrapper tab under the overlay still
                // shows a nested screen that a later back press can unwind.
                if (viewPager.getCurrentItem() == menuTabIndex) {
                    Fragment fragment = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor);

                    if (fragment != null && !(fragment instanceof MenuFragment2)) {
                        backButton.setVisibility(View.VISIBLE);
                    }
                } else if (viewPager.getCurrentItem() == mediaTabIndex) {
                    Fragment fragment = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.media_wrapper_anchor);

                    if (fragment != null && !(fragment instanceof MediaFragment)) {
                        backButton.setVisibility(View.VISIBLE);
                    }
                } else if (viewPager.getCurrentItem() == chartTabIndex) {
                    Fragment fragment = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.chart_wrapper_anchor);

                    if (fragment != null && !(fragment instanceof CategoryListFragment)) {
                        backButton.setVisibility(View.VISIBLE);
                    }
                }

                // Matches the tab listener, which shows no play bar on the play tab.
                if (getCurrentFragment() instanceof PlayFragment) {
                    hidePlayBar();
                }

                return;
            }
        }

        // Pops one entry from whichever manager was chosen above; popBackStack runs
        // asynchronously.
        fm.popBackStack();
    }

    /**
     * On a tab other than the default, switches to the default tab; on the default tab the same
     * press leads to handleExit.
     */
    private void returnToMainTab() {
        if (viewPager.getCurrentItem() != defaultTab) {
            viewPager.setCurrentItem(defaultTab);
            backButton.setVisibility(View.GONE);
        } else handleExit();
    }

    /**
     * Maps the BASS state to paused (stopped or paused) or playing (anything else) and publishes
     * it to the media session with the given position.
     */
    private void updatePlaybackState(long position) {
        int state = BASS.BASS_ChannelIsActive(PlayFragment.channelHandleValue());

        if (state == BASS.BASS_ACTIVE_STOPPED ||
            state == BASS.BASS_ACTIVE_PAUSED) {
            state = PlaybackStateCompat.STATE_PAUSED;
        } else state = PlaybackStateCompat.STATE_PLAYING;

        // Publishes only when the mapped state changes; a new position under an unchanged state is
        // not sent.
        if (state != lastPlaybackState) {
            lastPlaybackState = state;

            PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

            // Skip actions are offered for a podcast or when the radio has more than one live
            // stream, the same condition that adds skip buttons to the notification.
            if (PlayFragment.isPodcast() || RadioTelveniaApplication.getRadioResult().getAudioLiveItems().size() > 1) {
                stateBuilder.setActions(
                    PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
                            PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS);

            } else stateBuilder.setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE);

            // PlaybackStateCompat and PlaybackState use the same state numbers, so the compat
            // value from above can be compared here; speed is 0 when paused and 1 when playing.
            if (PlaybackState.STATE_PAUSED == state) {
                stateBuilder.setState(PlaybackState.STATE_PAUSED, position, 0);
                Log.d(TAG, "mediasession STATE_PAUSED");

            } else {
                stateBuilder.setState(PlaybackState.STATE_PLAYING, position, 1);
                Log.d(TAG, "mediasession STATE_PLAYING");
            }

            mediaSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.build()));
        }
    }

    /**
     * Reads the decor view's current flags and changes only the light status bar bit, keeping the
     * other visibility flags.
     */
    private static final void setLightStatusBar(Activity activity, boolean isLight) {
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        if (isLight) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Tints only the indeterminate drawable, the spinner form of the bar.
     */
    public static void setProgressColor(ProgressBar progressBar, int color) {
        progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Shows the play bar's volume row in place of its info row and hides it 3 seconds after the
     * last volume change. The argument works as a toggle flag: true, from the volume button, hides
     * a row already shown; false, from the volume keys, leaves it shown. Each call re-syncs the
     * seek bar with maxVolume and currentVolume.
     */
    private void showVolumeBar(Boolean visible) {
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currentVolume);

        if (volumeLayout.getVisibility() == View.VISIBLE) {
            if (visible) {
                volumeLayout.setVisibility(View.GONE);
                infoLayout.setVisibility(View.VISIBLE);
            }

            return;
        }

        volumeLayout.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.GONE);
        lastVolumeChangeTime = SystemClock.uptimeMillis();

        // Only one timer thread runs; while it polls, a shown row is kept open just by newer
        // values of lastVolumeChangeTime.
        if (volumeTimerRunning) return;
        volumeTimerRunning = true;

        // hides the volume bar 3 seconds after the last change
        Thread volumeTimer = new Thread() {
            @Override
            public void run() {
                try {
                    // Polls every 250 ms, so the hide lands up to 250 ms late. Example: changes at
                    // 10000 and 11500 ms of uptime hide the row at about 14500.
                    while (SystemClock.uptimeMillis() < (lastVolumeChangeTime + 3 * 1000)) {
                        sleep(250);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            volumeLayout.setVisibility(View.GONE);
                            infoLayout.setVisibility(View.VISIBLE);
                        }
                    });
                    // Cleared after the hide is posted, so the next showing starts a fresh timer.
                    volumeTimerRunning = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        volumeTimer.start();
    }

    /**
     * Copies the now-playing text and the album value into static fields of
     * MyAndroidAutoMusicService and tells it by local broadcast. The cover broadcast goes out only
     * when one of the three values differs; the state broadcast only when the BASS state maps to a
     * different playing or paused value.
     */
    private void notifyAndroidAuto(String title, String subtitle, String bitmapUrl) {
        if (!title.equals(MyAndroidAutoMusicService.currentTitle) ||
            !subtitle.equals(MyAndroidAutoMusicService.currentSubtitle) ||
            !bitmapUrl.equals(MyAndroidAutoMusicService.currentAlbum)) {
            MyAndroidAutoMusicService.currentTitle = title;
            MyAndroidAutoMusicService.currentSubtitle = subtitle;
            MyAndroidAutoMusicService.currentAlbum = bitmapUrl;

            // setAction replaces the action passed to the constructor, so receivers see the second
            // string as the action.
            Intent intent = new Intent("AndroidAutoNotifyIntentFilter")
                    .setAction("AndroidAutoIntentActionUpdateCover");

            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }

        int state;
        // Stopped or paused counts as paused; any other BASS state counts as playing.
        int playerState = BASS.BASS_ChannelIsActive(PlayFragment.channelHandleValue());
        if (playerState == BASS.BASS_ACTIVE_STOPPED || playerState == BASS.BASS_ACTIVE_PAUSED) {

            state = PlaybackStateCompat.STATE_PAUSED;
        } else state = PlaybackStateCompat.STATE_PLAYING;

        if (state != MyAndroidAutoMusicService.lastState) {
            MyAndroidAutoMusicService.lastState = state;

            Intent intent = new Intent("AndroidAutoNotifyIntentFilter")
                    .setAction("AndroidAutoIntentActionUpdateState");

            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
    }

    /**
     * Metadata is republished only when title, artist or album text changes; new artwork alone
     * does not trigger it. The state is updated on every call, with the given position.
     */
    private void updateMediaMetadata(String title, String artist, String album, long duration,
                                    long position, long trackNr) {
        if (!title.equals(currentTitle) || !artist.equals(currentArtist) ||
           !album.equals(currentAlbum)) {
            currentTitle = title;
            currentArtist = artist;
            currentAlbum = album;

            MediaMetadata.Builder builder = new MediaMetadata.Builder()
                        .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                        .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                        .putString(MediaMetadata.METADATA_KEY_ALBUM, album);

            // The station logo fills art and display icon; album art takes the cover image when
            // one is loaded, else the logo.
            if (PlayFragment.logoBitmap != null) {
                builder.putBitmap(MediaMetadata.METADATA_KEY_ART, PlayFragment.logoBitmap)
                    .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, PlayFragment.logoBitmap);
            }

            if (PlayFragment.coverBitmap != null) {
                builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, PlayFragment.coverBitmap);
            } else if (PlayFragment.logoBitmap != null) {
                builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, PlayFragment.logoBitmap);
            }

            mediaSession.setMetadata(MediaMetadataCompat.fromMediaMetadata(builder.build()));
        }

        updatePlaybackState(position);
    }

    /**
     * Sends metadata only while Bluetooth A2DP audio is on, with an unknown position, creating the
     * audio manager and media session first if either is still missing.
     */
    private void updateA2dpMetadata(String title, String artist, String album) {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }
        if (mediaSession == null) {
            initMediaSession();
        }

        if (audioManager != null && audioManager.isBluetoothA2dpOn()) {
            updateMediaMetadata(title, artist, album, 0, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0);
        }
    }

    /**
     * Re-applies every tab icon, because TabLayout rebuilds its tabs from the adapter when the
     * data set changes. It tints the chosen tab with tabSelectedColor and the rest light grey. On
     * the play tab the play bar is removed at once, without animation, and the tab listener is
     * added on the first call only.
     */
    private void styleTabs(int index) {
        for (int i=0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setIcon(getTabIcon(i));

            if (i == index) {
                tabLayout.getTabAt(i).getIcon().setColorFilter(tabSelectedColor, PorterDuff.Mode.SRC_IN);
            } else tabLayout.getTabAt(i).getIcon().setColorFilter(
                ContextCompat.getColor(this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
        }

        if (index == playTabIndex) playBar.setVisibility(View.GONE);

        updateTabTitle(index);

        if (!tabListenerAttached) {
            tabListenerAttached = true;

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Selecting any tab closes an open overlay screen.
                    if (viewPager.getVisibility() == View.GONE) {
                        viewPager.setVisibility(View.VISIBLE);
                        anchorLayout.setVisibility(View.GONE);
                        backButton.setVisibility(View.GONE);
                    }

                    try {
                        tab.getIcon().setColorFilter(tabSelectedColor, PorterDuff.Mode.SRC_IN);
                    } catch (NullPointerException e) {
                        Log.e(TAG, e.toString());
                    }

                    // The play bar shows on every tab except the play tab.
                    if (tab.getPosition() == playTabIndex) {
                        hidePlayBar();
                    } else showPlayBar();

                    if (tab.getPosition() == menuTabIndex || tab.getPosition() == mediaTabIndex ||
                        tab.getPosition() == chartTabIndex) {
                        int id = -1;

                        if (tab.getPosition() == menuTabIndex) {
                            id = R.id.menu_wrapper_anchor;
                        } else if (tab.getPosition() == mediaTabIndex) {
                            id = R.id.media_wrapper_anchor;
                        } else if (tab.getPosition() == chartTabIndex) {
                            id = R.id.chart_wrapper_anchor;
                        }

                        FragmentManager fm = getCurrentFragment().getChildFragmentManager();
                        Fragment fragment = fm.findFragmentById(id);

                        // A wrapper whose anchor is empty or already shows its root list only
                        // needs its title.
                        if (fragment == null || fragment instanceof MenuFragment2 ||
                            fragment instanceof MediaFragment ||
                            fragment instanceof CategoryListFragment) {
                            updateTabTitle(tab.getPosition());
                            return;
                        }

                        int count = fm.getBackStackEntryCount();

                        // back to the root fragment of the tab
                        if (count > 1) {
                            // Pops count - 1 entries so the first, the root, stays. Example: a
                            // count of 3 queues two pops, which run after this method because
                            // popBackStack is asynchronous.
                            for (int i=1; i < count; i++) {
                                fm.popBackStack();
                            }
                        }
                    }

                    updateTabTitle(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    try {
                        tab.getIcon().setColorFilter(ContextCompat.getColor(MainActivity.this,
                            R.color.light_grey), PorterDuff.Mode.SRC_IN);
                    } catch (NullPointerException e) {
                        Log.e(TAG, e.toString());
                    }
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // Reselecting the current tab runs the same steps, so tapping it again brings
                    // a wrapper tab back to its root.
                    onTabSelected(tab);
                }
            });
        }
    }

    /**
     * Picks the toolbar title for a page position; a position matching no tab, such as -1, leaves
     * it empty. The play tab prefers the current station name over the info title, and the
     * settings tab gets the user tab name when the radio has live audio and any premium item.
     */
    private void updateTabTitle(int position) {
        String title = "";

        if (position == menuTabIndex) {
            if (hasMenuItems()) {
                title = RadioTelveniaApplication.getRadioResult().getInfoTitle();
            } else title = getString(R.string.tab_menu_name);
        } else if (position == mediaTabIndex) {
            title = getString(R.string.tab_media_name);
        } else if (position == playTabIndex) {
            if (PlayFragment.stationName != null && !PlayFragment.stationName.equals("")) {
                title = PlayFragment.stationName;
            } else title = radioResult.getInfoTitle();
        } else if (position == chartTabIndex) {
            title = getString(R.string.tab_chart_name);
        } else if (position == settingsTabIndex) {
            if (radioResult.hasAudioLive() && radioResult.hasAnyPremiumItem()) {
                title = getString(R.string.tab_user_name);
            } else title = getString(R.string.tab2_name);
        }

        titleView.setText(title);
    }

    /**
     * Throws for a position no tab uses. Each layout in configureTabs numbers its tabs from 0 to
     * settingsTabIndex without gaps, so every position the adapter reports has an icon.
     */
    private int getTabIcon(int position) {
        if (position == menuTabIndex) {
            return R.drawable.ic_ms_menu;
        } else if (position == mediaTabIndex) {
            return R.drawable.ic_photo_filter;
        } else if (position == playTabIndex) {
            return R.drawable.ic_play_circle_outline_white_24dp;
        } else if (position == chartTabIndex) {
            return R.drawable.ic_chart_24dp;
        } else if (position == settingsTabIndex) {
            if (radioResult.hasAudioLive() && radioResult.hasAnyPremiumItem()) {
                return R.drawable.ic_account_circle_white_24dp;
            } else return R.drawable.ic_settings_24dp;
        } else {
            throw new IllegalArgumentException("No icon id for the given tab id");
        }
    }

    public static MainActivity getInstance() {return instance;}

    @Override
    public int getCurrentIndex() {
        return viewPager.getCurrentItem();
    }

    @Override
    public Boolean hasBanners(String msg) {
        Boolean isEmpty = bannerItems == null || bannerItems.isEmpty();
        return !isEmpty;
    }

    /**
     * Shows a detail screen in the overlay frame, hiding the pager; without the back stack a
     * single back press closes it.
     */
    @Override
    public void setFragment(Fragment fragment, Boolean addToBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment current = fm.findFragmentById(R.id.main_anchor_point);

        // Opening the overlay from the pager: a fragment left in the anchor by handleBack is
        // removed synchronously with commitNow, so the replace below starts clean.
        if (anchorLayout.getVisibility() != View.VISIBLE) {
            if (current != null) fm.beginTransaction().remove(current).commitNow();
            viewPager.setVisibility(View.GONE);
            anchorLayout.setVisibility(View.VISIBLE);
        } else if (current != null && current.getClass().equals(fragment.getClass())) {
            return;
        }

        backButton.setVisibility(View.VISIBLE);

        // The simple class name serves as both the fragment tag and the back stack entry name.
        String tag = fragment.getClass().getSimpleName();

        FragmentTransaction transaction = fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom)
                .replace(R.id.main_anchor_point, fragment, tag);

        if (addToBackStack) transaction.addToBackStack(tag);
        transaction.commit();

        // Overlay screens carry the play bar, except in video mode, where showPlayBar does
        // nothing.
        showPlayBar();
    }

    /**
     * Skipped when the song explicitly has no details or is titled "Podcast"; a null hasDetails
     * still opens details, without the back stack.
     */
    @Override
    public void showSongDetails(Song song, Boolean autoLoad) {
        if ((song.hasDetails != null && !song.hasDetails) || song.title.equals("Podcast")) return;

        SongDetailsFragment fragment = SongDetailsFragment.newInstance(song, autoLoad);
        addFragment(fragment);
    }

    @Override
    public void addFragment(Fragment fragment) {
        setFragment(fragment, false);
    }

    /**
     * Ignores null, empty and the literal text "null"; any other link is handed to whichever app
     * handles ACTION_VIEW for it.
     */
    @Override
    public void openLink(String mediaLink) {
        if (mediaLink == null || mediaLink.equals("null") || mediaLink.equals("")) return;
        PlayVideoActivity.setPlayingBeforePause(false);
        Uri uri = Uri.parse(mediaLink);

        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(viewIntent);
    }

    /**
     * Finds a pager page by the tag FragmentPagerAdapter gives its fragments, built from the pager
     * id and, with the default item id, the position. Returns null until that page exists;
     * onCreate keeps every page alive through the offscreen limit, so once created they stay
     * findable.
     */
    @Override
    public Fragment getFragment(int position) {
        // tag under which the pager adapter stores its page fragments
        String tag = "android:switcher:" + R.id.pager + ":" + position;
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Posted to the main looper, so the switch runs after the current work, such as the rest of
     * onCreate, and callers on other threads can use it.
     */
    @Override
    public void selectPage(final int page) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(page);
            }
        });
    }

    @Override
    public Boolean isTablet() {
        Log.d(TAG, "isTablet " + getResources().getBoolean(R.bool.isTablet));
        return getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * True when the radio result has a Google ad unit id.
     */
    @Override
    public Boolean hasGoogleAdId() {
        // Answers from the radio result's channel logo value: any non-null value counts as true.
        return RadioTelveniaApplication.getRadioResult().getChannelLogo() != null;
    }

    /**
     * Reposts the now-playing notification under id 449, then feeds the same text to Android Auto
     * when the car UI mode is on, or to Bluetooth metadata otherwise. Does nothing for a radio
     * without live audio.
     */
    @Override
    public void refresh() {
        if (!radioResult.hasAudioLive()) return;

        Notification notification = getNotification();
        notificationManager.notify(Integer.valueOf("449"), notification);

        // Without a current song, the station name and description stand in for title and artist;
        // album is the station name unless that is empty, then the info title.
        String title = PlayFragment.currentSong != null ? PlayFragment.currentSong.title :
            PlayFragment.stationName;

        String artist = PlayFragment.currentSong != null ? PlayFragment.currentSong.artist :
                        PlayFragment.stationDescription;

        String album = !PlayFragment.stationName.equals("") ? PlayFragment.stationName :
                RadioTelveniaApplication.getRadioResult().getInfoTitle();

        if (MyAndroidAutoMusicService.isRunningInCarMode(this)) { // display artwork on android auto
            Log.d(TAG, "IsCarUiMode 6a true");
            notifyAndroidAuto(artist, title, album);
        } else { // show media on a2dp devices like bluetooth speakers
            Log.d(TAG, "IsCarUiMode 6b false");
            updateA2dpMetadata(title, artist, album);
        }
    }

    /**
     * Builds the media notification: its body opens NotificationPlayerActivity, and each action
     * sends NotificationIntentService an intent whose action names the button. All pending intents
     * use request code 0, but intents with different actions are not equal, so each button keeps
     * its own.
     */
    @Override
    public Notification getNotification() {
        Intent notificationIntent = new Intent(getApplicationContext(), NotificationPlayerActivity.class);
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(), 0, notificationIntent, pendingIntentFlags);

        Intent favoriteIntent = new Intent(this, NotificationIntentService.class);
        favoriteIntent.setAction("com.telvenia.radiobahia.favorite");
        favoriteIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent favoritePending = PendingIntent.getService(this, 0, favoriteIntent,
                pendingIntentFlags);

        Intent playIntent = new Intent(this, NotificationIntentService.class);
        playIntent.setAction("com.telvenia.radiobahia.play");
        playIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        // Only the favorite intent passes FLAG_UPDATE_CURRENT; the others pass 0 and reuse a
        // matching pending intent unchanged.
        PendingIntent playPending = PendingIntent.getService(this, 0, playIntent, 0);

        Intent volumeIntent = new Intent(this, NotificationIntentService.class);
        volumeIntent.setAction("com.telvenia.radiobahia.volume");
        volumeIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent volumePending = PendingIntent.getService(this, 0, volumeIntent, 0);

        Intent prevIntent = new Intent(this, NotificationIntentService.class);
        prevIntent.setAction("com.telvenia.radiobahia.prev");
        prevIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent prevPending = PendingIntent.getService(this, 0, prevIntent, 0);

        Intent nextIntent = new Intent(this, NotificationIntentService.class);
        nextIntent.setAction("com.telvenia.radiobahia.next");
        nextIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent nextPending = PendingIntent.getService(this, 0, nextIntent, 0);

        // A filled heart marks the current song as a favorite; without a song the empty heart is
        // shown.
        int favorId = PlayFragment.currentSong != null && PlayFragment.currentSong.isFavorite()
                ? R.drawable.ic_ms_heart_filled : R.drawable.ic_ms_heart;

        int playId;
        int playerState = BASS.BASS_ChannelIsActive(PlayFragment.channelHandleValue());
        if (playerState == BASS.BASS_ACTIVE_STOPPED || playerState == BASS.BASS_ACTIVE_PAUSED) {

            playId = R.drawable.ic_if_notification_play;
        } else playId = R.drawable.ic_if_notification_pause;

        // A volume key at silence leaves currentVolume below zero, which is muted too.
        int volumeId = currentVolume <= 0
                ? R.drawable.ic_volume_0_24dp : R.drawable.ic_volume_3_24dp;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "449")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_music_note_white_24dp)
                .setColor(primaryColor)
                .setContentIntent(pendingIntent)
                .setContentTitle(PlayFragment.currentSong != null ? PlayFragment.currentSong.title : PlayFragment.stationName)
                .setContentText(PlayFragment.currentSong != null ? PlayFragment.currentSong.artist : PlayFragment.stationDescription)
                .setLargeIcon(PlayFragment.coverBitmap != null ? PlayFragment.coverBitmap : PlayFragment.logoBitmap);

        // position of the play action, shown in the compact view
        int index;

        // Example: a premium radio with three live streams and no podcast adds favor, prev, play,
        // next and vol, so play sits at index 2; with one stream it is favor, play, vol, and index
        // 1.
        if (PodcastDetailsFragment.selectedPodcast == null &&
            RadioTelveniaApplication.getRadioResult().hasAnyPremiumItem()) {
            builder.addAction(favorId, "favor", favoritePending);
            index = 1;
        } else index = 0;

        // Skip buttons appear for a podcast or for more than one live stream; either way they put
        // prev before play, which moves play one place right.
        if (PodcastDetailsFragment.selectedPodcast != null ||
            RadioTelveniaApplication.getRadioResult().getAudioLiveItems().size() > 1) {
            builder.addAction(R.drawable.ic_skip_previous_32dp, "prev", prevPending)
                    .addAction(playId, "play", playPending)
                    .addAction(R.drawable.ic_skip_next_32dp, "next", nextPending);
            index += 1;

        } else builder.addAction(playId, "play", playPending);

        // No volume action while a podcast is selected.
        if (PodcastDetailsFragment.selectedPodcast == null) {
            builder.addAction(volumeId, "vol", volumePending);
        }

        // MediaStyle is applied only from API 23; below that the notification keeps the same
        // actions in the plain layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyle =
                    new android.support.v4.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(new int[]{index})
                    .setMediaSession(mediaSession.getSessionToken());

            builder.setStyle(mediaStyle);
        }

        Notification notification = builder.build();
        // Clears default sound, vibration and lights, so each repost stays silent.
        notification.defaults = 0;
        return notification;
    }

    /**
     * Posted to the main thread, so callers on any thread can use it. Picks one of three icons:
     * muted at 0 or below, full at maxVolume or above, the middle icon between. It sets the play
     * bar button and, when present, the play page's button, then calls refresh so the
     * notification's volume icon follows.
     */
    public void updateVolumeIcon() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (currentVolume <= 0) {
                    Log.d(TAG, "sCurVolume 4 " + currentVolume);
                    volumeButton.setImageResource(R.drawable.ic_volume_0_24dp);
                } else if (currentVolume >= maxVolume) {
                    volumeButton.setImageResource(R.drawable.ic_volume_3_24dp);
                } else volumeButton.setImageResource(R.drawable.ic_volume_1_24dp);

                AppCompatImageButton playVolumeButton = (AppCompatImageButton)
                        findViewById(R.id.play_volume_button);

                if (playVolumeButton != null) {
                    if (currentVolume <= 0) {
                        playVolumeButton.setImageResource(R.drawable.ic_volume_0_24dp);
                    } else if (currentVolume >= maxVolume) {
                        playVolumeButton.setImageResource(R.drawable.ic_volume_3_24dp);
                    } else playVolumeButton.setImageResource(R.drawable.ic_volume_1_24dp);
                }

                refresh();
            }
        };

        new Handler(getMainLooper()).post(r);
    }

    /**
     * Order matters: a null radio result finishes before anything is built; the media session and
     * notification manager exist before updateVolumeIcon, whose posted refresh uses them; theme
     * colors are parsed before views are tinted; the pager is set up before styleTabs and
     * selectPage.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        configureTabs();

        // Phones are locked to portrait here; tablets only when a banner or an ad is shown.
        if (!isTablet()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        instance = this;
        appContext = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        radioResult = RadioTelveniaApplication.getRadioResult();

        // Nothing can be built without a loaded radio result, so the activity closes at once.
        if (radioResult == null) {
            finish();
            return;
        }

        initMediaSession();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createNotificationChannel();
        applyThemeColors();
        LinearLayout background = (LinearLayout) findViewById(R.id.container);
        Bitmap bitmap = radioResult.getRadioBgBitmap();

        if (bitmap != null) {
            Drawable drawable = new BitmapDrawable(getResources(), bitmap);
            background.setBackground(drawable);
        }

        // Drawing the system bar backgrounds lets the themed statusBarColor show.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(statusBarColor);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(primaryColor);
        toolbar.setTitleTextColor(textColor);
        toolbar.setSubtitleTextColor(textColor);
        titleView = (TextView) findViewById(R.id.main_textview_title);
        titleView.setTextColor(textColor);
        anchorLayout = (FrameLayout) findViewById(R.id.main_anchor_point);
        backButton = (AppCompatImageButton) findViewById(R.id.back_imagebutton);
        backButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {handleBack();}
        });
        mailButton = (AppCompatImageButton) findViewById(R.id.mail_imagebutton);
        mailButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        mailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {addFragment(ContactFragment.newInstance());}
        });
        infoButton = (AppCompatImageButton) findViewById(R.id.info_imagebutton);
        logoView = (AppCompatImageView) findViewById(R.id.toolbar_logo);
        int infoWithLogo = RadioTelveniaApplication.getRadioResult().getChannelTheme().infoWithLogo;

        // With infoWithLogo set to 1, the toolbar logo, showing the default audio cover, opens the
        // info screen and the info button is hidden; otherwise the tinted info button does.
        if (infoWithLogo == 1) {
            logoView.setImageBitmap(RadioTelveniaApplication.getRadioResult().getDefaultAudioCoverBitmap());
            logoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {addFragment(InfoFragment.newInstance());}
            });
            logoView.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.GONE);
        } else {
            infoButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {addFragment(InfoFragment.newInstance());}
            });
        }

        frequencyButton = (AppCompatImageButton) findViewById(R.id.freq_imagebutton);
        frequencyButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        frequencyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {addFragment(FrequenciesFragment.newInstance());}
        });
        AppConfig freqTab = RadioTelveniaApplication.getRadioResult().getFrequenciesTab();
        // The frequency button appears only when the radio result has a frequencies tab.
        frequencyButton.setVisibility(freqTab != null ? View.VISIBLE : View.GONE);
        playBar = (LinearLayout) findViewById(R.id.play_bar_view);
        playBar.setBackgroundColor(playBarColor);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // requireNonNull makes a missing audio service fail here rather than later.
        maxVolume = Objects.requireNonNull(audioManager).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = Objects.requireNonNull(audioManager).getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeLayout = (LinearLayout) findViewById(R.id.playbar_volume_layout);
        infoLayout = (LinearLayout) findViewById(R.id.playbar_info_layout);
        volumeSeekBar = (AppCompatSeekBar) findViewById(R.id.playbar_volume_seek_bar);
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currentVolume);
        // Sets the music stream volume on each progress change, whether from the user or from
        // setProgress in onKeyDown, with flag 0 so the system shows no volume panel. Each change
        // also pushes back the 3-second hide of showVolumeBar.
        volumeSeekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                currentVolume = progress;
                lastVolumeChangeTime = SystemClock.uptimeMillis();
                updateVolumeIcon();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        volumeButton = (AppCompatImageButton) findViewById(R.id.playbar_volume_button);
        updateVolumeIcon();
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {showVolumeBar(true);}
        });
        meterView = (LinearLayout) findViewById(R.id.main_meter_view);
        meterView.setBackgroundColor(meterColor);
        leftMeter = (ProgressBar) findViewById(R.id.db_level_progress_bar_left);
        AppUtils.styleProgressBar(leftMeter, meterBarColor, meterColor);
        rightMeter = (ProgressBar) findViewById(R.id.db_level_progress_bar_right);
        AppUtils.styleProgressBar(rightMeter, meterBarColor, meterColor);
        createPagerAdapter();
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Keeps every page alive, so getFragment finds each page by tag at any time after
        // creation, and pages keep their child back stacks when left.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        tabLayout = (TabLayout) findViewById(R.id.tbl);
        tabLayout.setBackgroundColor(tabBackgroundColor);
        // setupWithViewPager builds the tabs from the adapter, so it follows setAdapter;
        // selectFirstTab then gives them icons.
        tabLayout.setupWithViewPager(viewPager);
        selectFirstTab();

        // The page switch below is posted, so it lands after onCreate returns.
        defaultTab = hasMenuItems() ? menuTabIndex : playTabIndex;

        selectPage(defaultTab);
        // The banner request or the ad decides the bottom area, and either one may resize the play
        // page logo once loaded.
        setupBanner();
    }

    /**
     * Passes a long click to the favorites screen found by its tag; that screen must be attached
     * when this runs.
     */
    public void onFavoriteRecordLongClick(View v) {
        FavoriteFragment fragment =
            (FavoriteFragment) getSupportFragmentManager().findFragmentByTag(FavoriteFragment.FRAGMENT_TAG);
        fragment.handleRecordLongClick(true);
    }

    /**
     * Volume keys move the seek bar of the page in view, either the play bar or the play page,
     * which sets the stream volume through its listener, and are then consumed so the system does
     * not add a second step; back is handled by handleBack. super runs for every other key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppCompatSeekBar seekBar = (AppCompatSeekBar) findViewById(R.id.play_volume_seek_bar);
        int curVolume;

        switch (keyCode){
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Reads the stream volume rather than currentVolume, so changes made outside this
                // activity are picked up. Example: at 7 of 15, currentVolume becomes 8 and the
                // seek bar moves to 8, whose listener sets the stream; at 15 of 15 currentVolume
                // becomes 16 while SeekBar clamps its progress to 15.
                curVolume = Objects.requireNonNull(audioManager).getStreamVolume(AudioManager.STREAM_MUSIC);
                currentVolume = curVolume + 1;

                // Off the play tab, the play bar's seek bar takes the step and its volume row is
                // shown without toggling.
                if (tabLayout.getSelectedTabPosition() != playTabIndex) {
                    volumeSeekBar.setProgress(curVolume + 1);
                    showVolumeBar(false);
                    PlayFragment fragment =
                        (PlayFragment) getFragment(playTabIndex);
                    fragment.refreshVideoVolume();
                    return true;
                } else if (seekBar != null) {
                    seekBar.setProgress(curVolume + 1);
                    Fragment fragment = getCurrentFragment();

                    if (fragment instanceof PlayFragment) {
                        ((PlayFragment) fragment).showVolumeSeekBar(false);
                    }

                    PlayFragment playFragment =
                        (PlayFragment) getFragment(playTabIndex);
                    playFragment.refreshVideoVolume();
                    return true;
                } else {
                    PlayFragment fragment =
                        (PlayFragment) getFragment(playTabIndex);
                    fragment.refreshVideoVolume();
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                curVolume = Objects.requireNonNull(audioManager).getStreamVolume(AudioManager.STREAM_MUSIC);
                // Volume down repeats the volume up steps with a step of -1.
                currentVolume = curVolume - 1;

                if (tabLayout.getSelectedTabPosition() != playTabIndex) {
                    volumeSeekBar.setProgress(curVolume - 1);
                    showVolumeBar(false);
                    PlayFragment fragment =
                        (PlayFragment) getFragment(playTabIndex);
                    fragment.refreshVideoVolume();
                    return true;
                } else if (seekBar != null) {
                    seekBar.setProgress(curVolume - 1);
                    Fragment fragment = getCurrentFragment();

                    if (fragment instanceof PlayFragment) {
                        ((PlayFragment) fragment).showVolumeSeekBar(false);
                    }

                    PlayFragment playFragment =
                        (PlayFragment) getFragment(playTabIndex);
                    playFragment.refreshVideoVolume();
                    return true;
                } else {
                    PlayFragment fragment =
                        (PlayFragment) getFragment(playTabIndex);
                    fragment.refreshVideoVolume();
                }
                break;
            // super only starts tracking the back key, and onKeyUp below returns false without
            // calling super, so releasing it triggers no second back action.
            case KeyEvent.KEYCODE_BACK:
                handleBack();
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Long presses, repeats and key releases are all reported as unhandled without reaching super.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {return false;}

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {return false;}

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {return false;}

    /**
     * stopMeter() here only stops the level meter loop.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Sets the flag that isPaused reports.
        paused = true;
        stopMeter();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // When created in car UI mode, the activity moves its task behind other tasks.
        if (MyAndroidAutoMusicService.isRunningInCarMode(this)) {
            Log.d(TAG, "IsCarUiMode 5");
            moveTaskToBack(true);
        }
    }

    /**
     * startMeter() here starts the level meter loop when the meter setting is on.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        startMeter();
    }

    /**
     * Clearing the bundle drops everything super saved, fragment state included, so a recreated
     * activity builds its pages afresh instead of restoring them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.clear();
    }

    /**
     * notifyDataSetChanged makes the pager recheck its pages and TabLayout repopulate its tabs,
     * which drops their icons; styleTabs restores them for the current page.
     */
    @Override
    public void refreshTabs() {
        Objects.requireNonNull(viewPager.getAdapter()).notifyDataSetChanged();
        styleTabs(viewPager.getCurrentItem());
    }

    /**
     * Reads the stored setting; true when it was never set, as for the meter setting below.
     */
    @Override
    public Boolean isAutoplayEnabled() {
        return preferences.getBoolean(getString(R.string.sp_key_settings_autoplay), autoplayDefault);
    }

    @Override
    public Boolean isMeterEnabled() {
        return preferences.getBoolean(getString(R.string.sp_key_settings_meter), meterDefault);
    }

    /**
     * Runs the stereo level meter on a background thread about every 100 ms, while the channel
     * plays and until stopMeter() sets meterStopped.
     */
    @Override
    public void startMeter() {
        // With the meter setting off, no thread starts.
        if (!isMeterEnabled()) return;

        // Cleared before the thread starts. An older loop that is still running sees false again
        // and keeps going, while the new thread fails tryLock and ends, so a quick pause and
        // resume leaves one loop.
        meterStopped = false;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {Thread.sleep(100);} catch (InterruptedException e) {Log.e(TAG, e.toString());}

                if (meterLock.tryLock()) {
                    try {
                        // wait up to 5 seconds for the channel to start playing
                        for (int i = 0; i < 20; i++) {
                            if (BASS.BASS_ChannelIsActive(PlayFragment.channelHandleValue()) ==
                                BASS.BASS_ACTIVE_PLAYING) break;

                            try {Thread.sleep(250);} catch (InterruptedException e) {Log.e(TAG, e.toString());}
                        }

                        // The handle is read once, so a loop keeps sampling the channel it started
                        // with until that channel stops playing.
                        final int globalStream = PlayFragment.channelHandleValue();

                        leftMeter = (ProgressBar) findViewById(R.id.db_level_progress_bar_left);
                        // Bars range from 0 to 1000; a level of 0.42 from BASS becomes 420.
                        leftMeter.setMax(1000);
                        rightMeter = (ProgressBar) findViewById(R.id.db_level_progress_bar_right);
                        rightMeter.setMax(1000);

                        double progress = 0;

                        do {
                            try {Thread.sleep(100);} catch (InterruptedException e) {Log.e(TAG, e.toString());}

                            float[] levels = new float[2];

                            // Reads left and right levels over a 0.02 second window into levels[0]
                            // and levels[1].
                            BASS.BASS_ChannelGetLevelEx(globalStream, levels, 0.02f, BASS.BASS_LEVEL_STEREO);

                            leftMeter.setProgress((int) (levels[0] * 1000));
                            rightMeter.setProgress((int) (levels[1] * 1000));

                            progress++;

                            // Stop conditions are checked every fifth sample, about every 500 ms,
                            // so the loop can outlast stopMeter or the end of playback by half a
                            // second. progress only grows, so these breaks are the only way out.
                            if (progress % 5 == 0) {
                                if (BASS.BASS_ChannelIsActive(globalStream) != BASS.BASS_ACTIVE_PLAYING ||
                                    meterStopped) break;
                            }
                        } while (progress > 0);

                        // Bars are zeroed once the loop ends.
                        leftMeter.setProgress(0);
                        rightMeter.setProgress(0);
                    } finally {
                        meterLock.unlock();
                    }
                }
            }
        };

        Thread meterThread = new Thread(runnable);
        meterThread.start();
    }

    @Override
    public void stopMeter() {
        meterStopped = true;
    }

    /**
     * Rotates house banners on a background thread. Each banner is loaded on the UI thread, then
     * the thread sleeps for its duration. With one banner the thread ends after the first wait;
     * with more it cycles until the activity is destroyed.
     */
    public void startBannerTurnover() {
        if (!hasBanners("startBannerTurnover").booleanValue()) return;

        // Tablets are locked to portrait while banners rotate.
        if (isTablet()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final AppCompatImageView view = (AppCompatImageView) findViewById(R.id.banner_imageview);
        // A click opens bannerLink, the link of the banner whose image is on screen.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {openLink(bannerLink);}
        });

        // Height from setupBanner, keeping the 6.4:1 shape across screen widths.
        view.getLayoutParams().height = bannerHeight;

        // Each successful load replaces the image and only then the link; a failed load leaves the
        // previous banner and link in place. The runnables below capture this target and keep it
        // reachable while Picasso loads.
        final Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                view.setImageBitmap(bitmap);
                bannerLink = pendingBannerLink;
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {}

            @Override
            public void onPrepareLoad(Drawable drawable) {}

        };

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);

                if (!isTablet()) {
                    PlayFragment fragment = (PlayFragment) getFragment(playTabIndex);
                    if (fragment != null) fragment.resizeLogo();
                }
            }
        });

        // Default number of seconds per banner, taken from the radio result's page size value.
        final Integer adDelay =  RadioTelveniaApplication.getRadioResult().getPageSize();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Only one rotation thread can hold the lock; a later call made while it runs
                // starts a thread that ends at once.
                if (bannerLock.tryLock()) {
                    try {
                        while (!isDestroyed()) {
                            for (int i=0; i < bannerItems.size(); i++) {
                                final int position = i;

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Loads run on the UI thread; the rotation thread waits
                                        // only for the banner's duration, not for the image.
                                        pendingBannerLink = bannerItems.get(position).link;
                                        Picasso.with(MainActivity.this).load(bannerItems.get(position).imageUrl).into(target);
                                    }
                                });

                                try {
                                    // Example: timer 0 with a page size of 10 waits 10000 ms;
                                    // timer 4 waits 4000 ms.
                                    Integer inDelay = bannerItems.get(i).timer;

                                    // a banner without its own duration uses the default delay
                                    Thread.sleep((inDelay == 0 ? adDelay : inDelay) * 1000);
                                } catch (InterruptedException e2) {Log.e(TAG, e2.toString());}

                                if (bannerItems.size() <= 1) return;
                            }
                        }
                    } finally {
                        bannerLock.unlock();
                    }
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Page for a position no tab claims; its label shows the section number, position + 1, through
     * the section_format string.
     */
    public static class PlaceholderFragment extends Fragment {
        public static final String FRAGMENT_TAG = "MainActivity$a";

        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.place_holder_fragment_main, container, false);

            // Without arguments the label keeps its layout text.
            if (getArguments() != null) {
                TextView textView = (TextView) rootView.findViewById(R.id.section_label);
                textView.setText(getString(R.string.section_format, getArguments().getInt("section_number")));
            }

            return rootView;
        }
    }

    @Override
    public Boolean isPaused() {return paused;}

    @Override
    public void refreshFavorites() {
        // Does nothing when the favorites screen is not attached.
        FavoriteFragment fragment = (FavoriteFragment) getSupportFragmentManager().findFragmentByTag(FavoriteFragment.FRAGMENT_TAG);
        if (fragment != null) fragment.refreshFavorites();
    }

    @Override
    public ViewPager getViewPager() {return viewPager;}

    /**
     * True while an ad is shown.
     */
    @Override
    public Boolean isAdLoaded() {return adLoaded;}

    /**
     * Creates pages for the positions set by configureTabs and remembers the page the pager marks
     * as primary; the page count is settingsTabIndex + 1.
     */
    class SectionsPagerAdapter extends FragmentPagerAdapter {
        private Fragment currentFragment;

        SectionsPagerAdapter(FragmentManager fm) {super(fm);}

        /**
         * POSITION_NONE makes the pager treat every page as gone whenever positions are rechecked,
         * so pages are recreated from getItem(position).
         */
        @Override
        public int getItemPosition(Object object) {return PagerAdapter.POSITION_NONE;}

        @Override
        public Fragment getItem(int position) {
            // Called when the pager has no fragment for a position yet; the pager stores the
            // result under the tag that getFragment looks up.
            if (position == menuTabIndex) {
                return MenuWrapperFragment.newInstance();
            } else if (position == mediaTabIndex) {
                return MediaWrapperFragment.newInstance();
            } else if (position == playTabIndex) {
                return PlayFragment.newInstance();
            } else if (position == chartTabIndex) {
                return ChartWrapperFragment.newInstance();
            } else if (position == settingsTabIndex) {
                return UserFragment.newInstance();
            } else return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {return settingsTabIndex + 1;}

        /**
         * The pager calls this with the page in view; the stored fragment is what
         * getCurrentFragment returns.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (getCurrentFragment() != object) {
                currentFragment = (Fragment) object;
            }

            super.setPrimaryItem(container, position, object);
        }

        /**
         * Tabs show icons only; titles go to the toolbar through updateTabTitle.
         */
        @Override
        public CharSequence getPageTitle(int position) {return "";}

        Fragment getCurrentFragment() {return currentFragment;}
    }

    /**
     * Null until the pager has first passed a page to the adapter's setPrimaryItem(container,
     * position, object).
     */
    public Fragment getCurrentFragment() {
        return ((SectionsPagerAdapter) pagerAdapter).getCurrentFragment();
    }
}

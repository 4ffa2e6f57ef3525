/*
 * Builds a dashboard screen with a header for the program on air now and a grid of up to twelve
 * buttons, each tied by the numeric string in its tag to an entry of the first channel's view
 * list. onCreateView picks one of two layouts from the theme's layout type and wires each button
 * and label through createButtonListener and getButtonText. Either helper hides the view's parent
 * when no entry fits, and 250 ms later the view asks for the schedule. A successful response
 * refills the planningsByDay map shared with PlanningListFragment and starts a background loop.
 * While host is attached, the loop posts updateDashboard to the main thread every 10 seconds, and
 * it shows the current slot and caches its image and texts for the next view creation.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.google.android.flexbox.FlexboxLayout;
import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackControls;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.Planning;
import com.telvenia.radioxdevel.model.RadioChannel;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple fragment subclass.
 * Use the {@link DashboardFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DashboardFragment extends Fragment  {
    public static final String TAG = "e";
    /**
     * Set in onAttach and cleared in onDetach; the refresh loop and the runnables it posts test it
     * for null to know when to stop.
     */
    private PlaybackControls host;
    private String argument1;
    private String argument2;

    View rootView;
    /**
     * Read again from the channel theme on every onCreateView; 2 picks fragment_dashboard_2 and
     * turns on the name and time header texts, 1 restyles the on-air label, and any other value
     * gets the plain layout with no extra styling.
     */
    Integer layoutVariant;
    LinearLayout topLayout;
    LinearLayout bottomLayout;
    AppCompatImageView topImageView;
    AppCompatTextView topNameTextView;
    AppCompatTextView topTimeTextView;
    AppCompatTextView onAirTextView;
    FlexboxLayout buttonsLayout;

    /**
     * Looked up for each slot, but the hiding code below works from each button's or label's
     * runtime parent view, not from these fields.
     */
    LinearLayout buttonLayoutA1;
    LinearLayout buttonLayoutA2;
    LinearLayout buttonLayoutA3;
    LinearLayout buttonLayoutB1;
    LinearLayout buttonLayoutB2;
    LinearLayout buttonLayoutB3;
    LinearLayout buttonLayoutC1;
    LinearLayout buttonLayoutC2;
    LinearLayout buttonLayoutC3;
    LinearLayout buttonLayoutD1;
    LinearLayout buttonLayoutD2;
    LinearLayout buttonLayoutD3;
    AppCompatImageButton buttonA1;
    AppCompatImageButton buttonA2;
    AppCompatImageButton buttonA3;
    AppCompatImageButton buttonB1;
    AppCompatImageButton buttonB2;
    AppCompatImageButton buttonB3;
    AppCompatImageButton buttonC1;
    AppCompatImageButton buttonC2;
    AppCompatImageButton buttonC3;
    AppCompatImageButton buttonD1;
    AppCompatImageButton buttonD2;
    AppCompatImageButton buttonD3;
    AppCompatTextView textA1;
    AppCompatTextView textA2;
    AppCompatTextView textA3;
    AppCompatTextView textB1;
    AppCompatTextView textB2;
    AppCompatTextView textB3;
    AppCompatTextView textC1;
    AppCompatTextView textC2;
    AppCompatTextView textC3;
    AppCompatTextView textD1;
    AppCompatTextView textD2;
    AppCompatTextView textD3;

    /**
     * Kept on the fragment instance rather than the view, so a recreated view can show the last
     * loaded slot; filled by bitmapTarget and updateDashboard and read in onCreateView.
     */
    Bitmap cachedImage;
    String cachedTitle;
    String cachedSubtitle;


    /**
     * Default planning cover from the app config; shown whenever no current slot can be loaded.
     */
    Bitmap placeholderImage;
    /**
     * The loop thread takes it with tryLock, so at most one loop thread runs at a time; any other
     * thread that fails to get it ends at once.
     */
    public Lock updateLock = new ReentrantLock();

    public DashboardFragment() {
        // Required empty public constructor
    }

    /**
     * The tag holds the item's position as a string, so a non-numeric tag throws
     * NumberFormatException from Integer.valueOf here.
     */
    View.OnClickListener openPlayerListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            playItemDelayed(Integer.valueOf((String) v.getTag()));
        }
    };
    View.OnClickListener openItemListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // Resolves the item from the tag position through getChannelItem and opens its news
            // category screen inside the menu container.
            AppConfig item = RadioTelveniaApplication.getRadioResult().getChannelItem(Integer.valueOf((String) v.getTag()));
            showFragment(NewsCategoryFragment.newInstance(item));
        }
    };
    View.OnClickListener openPodcastListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same lookup as openItemListener; podcast and JSON feed entries both open the podcast
            // category list for that item.
            AppConfig item = RadioTelveniaApplication.getRadioResult().getChannelItem(Integer.valueOf((String) v.getTag()));
            Log.d(TAG, "podcastListener " + Integer.valueOf((String) v.getTag()) + " " + item.toString());
            showFragment(PodcastCategoryListFragment.newInstance(item));
        }
    };
    View.OnClickListener openVideoPodcastListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            showFragment(PodcastCategoryFragment.newInstance());
        }
    };
    View.OnClickListener openMenuListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            showFragment(MenuFragment.newInstance());
        }
    };
    View.OnClickListener openMediaListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // Switches the host's tab instead of pushing a fragment, so no back stack entry is
            // added.
            host.selectPage(MainActivity.mediaTabIndex);
        }
    };
    View.OnClickListener openChartListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            host.selectPage(MainActivity.chartTabIndex);
        }
    };
    View.OnClickListener openPlanningListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            showFragment(PlanningListFragment.newInstance());
        }
    };
    View.OnClickListener openHtmlListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // Opens the item's url in a web page screen, using the item's title.
            AppConfig configItem = RadioTelveniaApplication.getRadioResult().getChannelItem(Integer.valueOf((String) v.getTag()));
            showFragment(WebPageFragment.newInstance(configItem.url, configItem.title));
        }
    };
    View.OnClickListener openFrequenciesListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            showFragment(FrequenciesFragment.newInstance());
        }
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment DashboardFragment.
     */
    public static DashboardFragment newInstance() {
        // No arguments bundle is set here, so onCreate leaves argument1 and argument2 null for
        // instances made this way.
        DashboardFragment fragment = new DashboardFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                              Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        layoutVariant = RadioTelveniaApplication.getRadioResult().getChannelTheme().layoutType;
        // Only variant 2 has its own layout; 1 and every other value inflate fragment_dashboard.
        final Integer variantRes = layoutVariant == 2? R.layout.fragment_dashboard_2 : R.layout.fragment_dashboard;

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(variantRes, container, false);

        // Both layout files must define every id looked up below, since these fields are used
        // later without null checks.
        topLayout = (LinearLayout) rootView.findViewById(R.id.dashboard_top_layout);
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.dashboard_bottom_layout);
        topImageView = (AppCompatImageView) rootView.findViewById(R.id.dashboard_top_imageview);
        topNameTextView = (AppCompatTextView) rootView.findViewById(R.id.dashboard_top_name_textview);
        topTimeTextView = (AppCompatTextView) rootView.findViewById(R.id.dashboard_top_time_textview);
        onAirTextView = (AppCompatTextView) rootView.findViewById(R.id.dashboard_onair_textview);
        buttonsLayout = (FlexboxLayout) rootView.findViewById(R.id.dashboard_buttons_layout);

        buttonLayoutA1 = (LinearLayout) rootView.findViewById(R.id.dashboard_layout_button_a1);
        buttonLayoutA2 = (LinearLayout) rootView.findViewById(R.id.dashboard_layout_button_a2);
        buttonLayoutA3 = (LinearLayout) rootView.findViewById(R.id.dashboard_layout_button_a3);
        buttonLayoutB1 = (LinearLayout) rootView.findViewById(R.id.dashboard_layout_button_b1);
        buttonLayoutB2 = (LinearLayout) rootView.findViewById(R.id.dashboard_layout_button_b2);
        buttonLayoutB3 = (LinearLayout) rootView.findViewById(R.id.dashboard_layout_button_b3);
        buttonLayoutC1 = (LinearLayout) rootView.findViewById(R.id.dashboard_layout_button_c1);
        buttonLayoutC2 = (LinearLayout) rootView.findViewById(R.id.dashboard_layout_button_c2);
        buttonLayoutC3 = (LinearLayout) rootView.findViewById(R.id.dashboard_layout_button_c3);

        buttonLayoutD1 = (LinearLayout) rootView.findViewById(R.id.dashboard_layout_button_d1);
        buttonLayoutD2 = (LinearLayout) rootView.findViewById(R.id.dashboard_layout_button_d2);
        buttonLayoutD3 = (LinearLayout) rootView.findViewById(R.id.dashboard_layout_button_d3);

        buttonA1 = (AppCompatImageButton) rootView.findViewById(R.id.dashboard_button_a1);
        buttonA2 = (AppCompatImageButton) rootView.findViewById(R.id.dashboard_button_a2);
        buttonA3 = (AppCompatImageButton) rootView.findViewById(R.id.dashboard_button_a3);
        buttonB1 = (AppCompatImageButton) rootView.findViewById(R.id.dashboard_button_b1);
        buttonB2 = (AppCompatImageButton) rootView.findViewById(R.id.dashboard_button_b2);
        buttonB3 = (AppCompatImageButton) rootView.findViewById(R.id.dashboard_button_b3);
        buttonC1 = (AppCompatImageButton) rootView.findViewById(R.id.dashboard_button_c1);
        buttonC2 = (AppCompatImageButton) rootView.findViewById(R.id.dashboard_button_c2);
        buttonC3 = (AppCompatImageButton) rootView.findViewById(R.id.dashboard_button_c3);
        buttonD1 = (AppCompatImageButton) rootView.findViewById(R.id.dashboard_button_d1);
        buttonD2 = (AppCompatImageButton) rootView.findViewById(R.id.dashboard_button_d2);
        buttonD3 = (AppCompatImageButton) rootView.findViewById(R.id.dashboard_button_d3);

        textA1 = (AppCompatTextView) rootView.findViewById(R.id.dashboard_textview_a1);
        textA2 = (AppCompatTextView) rootView.findViewById(R.id.dashboard_textview_a2);
        textA3 = (AppCompatTextView) rootView.findViewById(R.id.dashboard_textview_a3);
        textB1 = (AppCompatTextView) rootView.findViewById(R.id.dashboard_textview_b1);
        textB2 = (AppCompatTextView) rootView.findViewById(R.id.dashboard_textview_b2);
        textB3 = (AppCompatTextView) rootView.findViewById(R.id.dashboard_textview_b3);
        textC1 = (AppCompatTextView) rootView.findViewById(R.id.dashboard_textview_c1);
        textC2 = (AppCompatTextView) rootView.findViewById(R.id.dashboard_textview_c2);
        textC3 = (AppCompatTextView) rootView.findViewById(R.id.dashboard_textview_c3);
        textD1 = (AppCompatTextView) rootView.findViewById(R.id.dashboard_textview_d1);
        textD2 = (AppCompatTextView) rootView.findViewById(R.id.dashboard_textview_d2);
        textD3 = (AppCompatTextView) rootView.findViewById(R.id.dashboard_textview_d3);

        // listeners
        topLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens details for the slot running now, keyed by today's day key; the tap does
                // nothing when no schedule is loaded or no slot matches the time.
                Planning currentPlanning = findCurrentSchedule();
                if (currentPlanning != null) {
                    String key = PlayFragment.dayKey();
                    showFragment(PlanningDetailsFragment.newInstance(currentPlanning, key));
                }
            }
        });

        placeholderImage = RadioTelveniaApplication.getRadioResult().getDefaultPlanningCoverBitmap();

        // For variant 1 the on-air label gets the play bar color passed through AppUtils.fadeColor
        // with 0.7, and the header color for its text.
        if(layoutVariant == 1) {
            onAirTextView.setBackgroundColor(AppUtils.fadeColor(MainActivity.playBarColor, 0.7f));
            onAirTextView.setTextColor(MainActivity.headerColor);
        }
        else if(layoutVariant == 2) {
            topNameTextView.setTextColor(MainActivity.secondaryColor);
            topTimeTextView.setTextColor(MainActivity.secondaryColor);
        }

        // cachedImage is set only after an earlier updateDashboard on this instance, so a fresh
        // fragment starts with the placeholder and the app's info title and description.
        if(cachedImage != null)
        {
            topImageView.setImageBitmap(cachedImage);
            // Cached texts are applied only when both exist, so a half-filled cache leaves the
            // layout's own text in place.
            if(layoutVariant == 2 && cachedTitle != null && cachedSubtitle != null) {
                topNameTextView.setText(cachedTitle);
                topTimeTextView.setText(cachedSubtitle);
            }
        } else {
            topImageView.setImageBitmap(placeholderImage);
            if(layoutVariant == 2) {
                topNameTextView.setText(RadioTelveniaApplication.getRadioResult().getInfoTitle());
                topTimeTextView.setText(RadioTelveniaApplication.getRadioResult().getInfoDescription());
            }
        }

        // createButtonListener returns null for a missing or unsupported entry, leaving that
        // button with no listener after its parent has already been hidden.
        buttonA1.setOnClickListener(createButtonListener(buttonA1));
        buttonA2.setOnClickListener(createButtonListener(buttonA2));
        buttonA3.setOnClickListener(createButtonListener(buttonA3));
        buttonB1.setOnClickListener(createButtonListener(buttonB1));
        buttonB2.setOnClickListener(createButtonListener(buttonB2));
        buttonB3.setOnClickListener(createButtonListener(buttonB3));
        buttonC1.setOnClickListener(createButtonListener(buttonC1));
        buttonC2.setOnClickListener(createButtonListener(buttonC2));
        buttonC3.setOnClickListener(createButtonListener(buttonC3));
        buttonD1.setOnClickListener(createButtonListener(buttonD1));
        buttonD2.setOnClickListener(createButtonListener(buttonD2));
        buttonD3.setOnClickListener(createButtonListener(buttonD3));

        // A missing entry gives an empty label and hides the label's parent as well.
        textA1.setText(getButtonText(textA1));
        textA2.setText(getButtonText(textA2));
        textA3.setText(getButtonText(textA3));
        textB1.setText(getButtonText(textB1));
        textB2.setText(getButtonText(textB2));
        textB3.setText(getButtonText(textB3));
        textC1.setText(getButtonText(textC1));
        textC2.setText(getButtonText(textC2));
        textC3.setText(getButtonText(textC3));
        textD1.setText(getButtonText(textD1));
        textD2.setText(getButtonText(textD2));
        textD3.setText(getButtonText(textD3));

        textA1.setTextColor(MainActivity.secondaryColor);
        textA2.setTextColor(MainActivity.secondaryColor);
        textA3.setTextColor(MainActivity.secondaryColor);
        textB1.setTextColor(MainActivity.secondaryColor);
        textB2.setTextColor(MainActivity.secondaryColor);
        textB3.setTextColor(MainActivity.secondaryColor);
        textC1.setTextColor(MainActivity.secondaryColor);
        textC2.setTextColor(MainActivity.secondaryColor);
        textC3.setTextColor(MainActivity.secondaryColor);
        textD1.setTextColor(MainActivity.secondaryColor);
        textD2.setTextColor(MainActivity.secondaryColor);
        textD3.setTextColor(MainActivity.secondaryColor);

        // Runs on the main thread 250 ms after view creation; passing true skips the 60-second
        // throttle in fetchFeed, so every view creation sends a fresh schedule request.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchFeed(true);
            }
        }, 250);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement PlaybackControls; any other host fails at attach
        // time with a RuntimeException.
        if (context instanceof PlaybackControls) {
            host = (PlaybackControls) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; with no bundle, both fields keep their previous values.
        if (getArguments() != null) {
            argument1 = getArguments().getString("param1");
            argument2 = getArguments().getString("param2");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing host ends the refresh loop at its next check, up to 10 seconds later, and makes
        // any runnable already posted return without touching the views.
        host = null;
    }

    /**
     * Maps a button to the listener for its entry's type. The tag gives the index into the first
     * channel's view list, and the entry's icon replaces the button image when one exists. For
     * example, tag "4" on an entry of type "Podcast" returns openPodcastListener. An out-of-range
     * index hides the button's parent and returns null. So does "Contacts" or any type not listed.
     */
    private View.OnClickListener createButtonListener(AppCompatImageButton btn) {

        Integer position = Integer.valueOf((String) btn.getTag());
        ArrayList<RadioChannel> channelsList = RadioTelveniaApplication.getRadioResult().getChannels();
        ArrayList<AppConfig> itemsList = channelsList.get(0).getRadioViewList();

        AppConfig item = null;
        try {
            // The icon is set before the type is checked, so a button for an unsupported type
            // still gets its icon even though its parent is then hidden.
            item = itemsList.get(position);
            Bitmap image = item.getIcon();
            if (image != null) {
                btn.setImageBitmap(image);
            }
        }
        catch (IndexOutOfBoundsException e) {
            View parentLayout = (View)btn.getParent();
            parentLayout.setVisibility(View.GONE);
            return null;
        }

        Log.d(TAG, "getButtonAction " + position + " " + item.type);

        switch (item.type)
        {
            // Live video and live audio share one listener; the player decides how to start the
            // entry.
            case "VideoLive":
                return openPlayerListener;
            case "AudioLive":
                return openPlayerListener;
            case "Contacts":
                // Breaks out instead of returning, so Contacts entries reach the hiding code below
                // like unknown types.
                break;
            case "News":
                return openItemListener;
            case "Podcast":
                return openPodcastListener;
            case "VideoPodcast":
                return  openVideoPodcastListener;
            case "Menu":
                return openMenuListener;
            case "MediaTab":
                return openMediaListener;
            case "Chart":
                return openChartListener;
            case "Planning":
                return openPlanningListener;
            case "Feed":
                return openItemListener;
            case "JsonFeed":
                return openPodcastListener;
            case "Html":
                return openHtmlListener;
            case "Frequencies":
                return openFrequenciesListener;
        }

        // Reached for Contacts and any type the switch does not list.
        View parentLayout = (View)btn.getParent();
        parentLayout.setVisibility(View.GONE);
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only on a tablet: the header is hidden in landscape and shown in portrait. On a phone, its
        // visibility is left as it was.
        if(host.isTablet()) {
            if (topLayout != null) {
                // The orientation is read from the current resources, not from newConfig.
                int currentOrientation = getResources().getConfiguration().orientation;
                topLayout.setVisibility(currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        // Set title bar
        super.onResume();
        // The title view belongs to the activity; it is set to the app's info title only when the
        // host's current tab is the menu tab, and otherwise left unchanged.
        AppCompatTextView titleText = (AppCompatTextView )getActivity().findViewById(R.id.main_textview_title);

        if (host.getCurrentIndex() == MainActivity.menuTabIndex) {
            titleText.setText(RadioTelveniaApplication.getRadioResult().getInfoTitle());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Returns the title of the entry at the label's tag position. Unlike createButtonListener, it
     * also catches NullPointerException, so a null channel list or view list hides the label's
     * parent and gives an empty string. For example, tag "11" with eight entries throws
     * IndexOutOfBoundsException, which gives "" and a hidden parent.
     */
    private String getButtonText(AppCompatTextView txt) {
        // The tag is parsed outside the try, so a non-numeric tag is not caught here.
        Integer position = Integer.valueOf((String) txt.getTag());
        try {
            ArrayList<RadioChannel> channelList = RadioTelveniaApplication.getRadioResult().getChannels();
            AppConfig configItem = channelList.get(0).getRadioViewList().get(position);
            return configItem.title;
        }
        catch (NullPointerException|IndexOutOfBoundsException e) {
            View parentLayout = (View)txt.getParent();
            parentLayout.setVisibility(View.GONE);
            return "";
        }
    }

    /**
     * Does nothing, not even switching tabs, when the host has no play fragment. Otherwise it
     * selects the play tab and, 300 ms later, starts the entry at position. The list is read again
     * when the runnable runs, and an index that no longer exists is only logged.
     */
    private void playItemDelayed(final Integer position) {
        final PlayFragment player = (PlayFragment)host.getFragment(MainActivity.playTabIndex);
        if (player != null) {
            host.selectPage(MainActivity.playTabIndex);
            new android.os.Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ArrayList<RadioChannel> channelsList = RadioTelveniaApplication.getRadioResult().getChannels();
                        ArrayList<AppConfig> itemList =  channelsList.get(0).getRadioViewList();
                        player.startChannel(itemList.get(position));
                    } catch (IndexOutOfBoundsException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }, 300);
        }
    }

    /**
     * Finds the first slot in today's list whose start and end, both inclusive, contain the
     * current time. "HH:mm" strings are zero-padded in 24-hour form, so string order matches time
     * order. For example, "14:05" matches a "14:00"-"15:00" slot. At "15:00" a slot ending then
     * wins over one starting then if it comes first in the list. Returns null when no schedule is
     * loaded or nothing matches.
     */
    private Planning findCurrentSchedule() {
        if (!PlanningListFragment.planningsByDay.isEmpty()) {

            String key = PlayFragment.dayKey();
            List<Planning> planningList = PlanningListFragment.planningsByDay.get(key);
            SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.ITALY);
            String current = fmt.format(Calendar.getInstance().getTime()); // HH:mm

            Planning currentPlanning = null;
            for (Planning item : planningList) {

                String startTime = item.hourStart;
                String endTime = item.hourEnd;

                if (current.compareTo(startTime) >=0 && current.compareTo(endTime) <=0) {
                    currentPlanning = item;
                    break;
                }
            }
            return currentPlanning;
        }
        return null;
    }

    /**
     * Sends the schedule request unless refresh is false, a schedule is already loaded and the
     * last request was at most 60,000 ms of uptime ago. For example, a last refresh at 100000 and
     * a current time of 150000 give 150000 <= 160000, so it returns early.
     * SystemClock.uptimeMillis does not advance in deep sleep, so time asleep does not count
     * toward the minute.
     */
    private void fetchFeed(Boolean refresh) {

        long currentTime = SystemClock.uptimeMillis();

        if (!PlanningListFragment.planningsByDay.isEmpty() && !refresh) {
            if (PlanningListFragment.lastRefreshTime != null && currentTime <= PlanningListFragment.lastRefreshTime + 60*1000) {
                return;
            }
        }

        // Stamped before the request is sent, so a request that fails still starts a new 60-second
        // window.
        PlanningListFragment.lastRefreshTime = currentTime;

        AppConfig item = RadioTelveniaApplication.getRadioResult().getPlanningTab();
        // With no planning tab or no planning URL, no request is made, but the timestamp above is
        // still updated.
        if (item != null && item.planningUrl != null) {
            Log.d(TAG, "GetUrl " + item.planningUrl);
            // Volley delivers both callbacks on the main thread, so the response listener can
            // clear and refill the shared map without further locking.
            RadioTelveniaApplication.addJsonRequest(item.planningUrl, feedResponseListener, feedErrorListener);
        }
    }

    /**
     * Every successful feed response calls this. The lock keeps it to a single loop, and that loop
     * runs until the fragment is detached.
     */
    private void startRefreshLoop() {
        // Each successful response starts a new thread running this; only the first to get
        // updateLock loops, and later ones return at once.
        Runnable fetchFeedLoop = new Runnable() {
            public void run() {
                if (updateLock.tryLock()) {
                    try {
                        // Refresh the dashboard every 10 seconds while the menu tab is shown
                        while (host != null) {
                            // The loop runs off the main thread, so view updates are posted to the
                            // main looper. The first update is posted right away, before the first
                            // sleep.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {

                                    // host may have been cleared between posting and running,
                                    // after the fragment was detached.
                                    if (host == null)
                                        return;

                                    if (host.getCurrentIndex() == MainActivity.menuTabIndex) {
                                        updateDashboard();
                                    }

                                }
                            });
                            try {
                                // An interrupt only cuts the current wait short; it is logged and
                                // the loop goes on while host is set.
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                    } finally {
                        // Released in finally once host is null, so a later attach and response
                        // can start a new loop.
                        updateLock.unlock();
                    }
                }
            }
        };
        Thread thread = new Thread(fetchFeedLoop);
        thread.start();
    }

    /**
     * If there is no current slot, currentPlanning is null. The resulting NullPointerException is caught and
     * the placeholder image and default texts are shown.
     */
    private void updateDashboard() {

        // Called only on the main thread from the refresh loop, since it touches views directly.
        Planning currentPlanning = findCurrentSchedule();

        try {
            // An empty image path makes Picasso throw IllegalArgumentException, which is caught
            // along with the null case and also shows the placeholder.
            Picasso.with(getContext()).load(currentPlanning.image).into(topImageView);
            if (layoutVariant == 2) {
                topNameTextView.setText(currentPlanning.title);
                // Formats the dashboard_date_range string resource with the slot's start and end
                // times, such as "14:00" and "15:00".
                topTimeTextView.setText(getString(R.string.dashboard_date_range, currentPlanning.hourStart, currentPlanning.hourEnd));

            }
        } catch (NullPointerException | IllegalArgumentException e) {
            Log.e(TAG, e.toString());
            topImageView.setImageBitmap(placeholderImage);
            if (layoutVariant == 2) {
                topNameTextView.setText(RadioTelveniaApplication.getRadioResult().getInfoTitle());
                topTimeTextView.setText(RadioTelveniaApplication.getRadioResult().getInfoDescription());
            }
        }

        try {
            // A second load of the same image goes into bitmapTarget so the bitmap can be reused
            // by onCreateView; the two loads run independently.
            Picasso.with(getContext()).load(currentPlanning.image).into(bitmapTarget);
            if(layoutVariant == 2) {
                cachedTitle = currentPlanning.title;
                cachedSubtitle = getString(R.string.dashboard_date_range, currentPlanning.hourStart, currentPlanning.hourEnd);
            }
        }
        catch (NullPointerException|IllegalArgumentException e) {
            Log.e(TAG, e.toString());
            // On failure the cache holds the placeholder, so the next view creation also takes the
            // cached branch in onCreateView.
            cachedImage = placeholderImage;
            if(layoutVariant == 2) {
                cachedTitle = RadioTelveniaApplication.getRadioResult().getInfoTitle();
                cachedSubtitle = RadioTelveniaApplication.getRadioResult().getInfoDescription();
            }
        }
    }

    /**
     * Needs a parent fragment. The new fragment replaces whatever is in menu_wrapper_anchor of
     * that parent's child manager, using the class's simple name as both tag and back stack name
     * so Back returns to the dashboard. commit is asynchronous.
     */
    private void showFragment(Fragment fragment) {
        // Fragment replacement
        getParentFragment().getChildFragmentManager().beginTransaction()
                .replace(R.id.menu_wrapper_anchor, fragment, fragment.getClass().getSimpleName()).addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    private Response.Listener<JSONObject> feedResponseListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());

            try {
                // The shared map is cleared before parsing, so if groupByDay throws JSONException
                // the map stays empty and no refresh loop is started.
                PlanningListFragment.planningsByDay.clear();
                PlanningListFragment.planningsByDay.putAll(Planning.groupByDay(response));
                // Called on every successful response, which starts one more thread each time;
                // updateLock keeps all but one of them from looping.
                startRefreshLoop();
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }

        }
    };

    /**
     * Errors are only logged. A NullPointerException or, once detached, an IllegalStateException
     * from the string lookup is caught, so it never leaves this callback.
     */
    private Response.ErrorListener feedErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                // Only logs the error; no retry is scheduled here, and a later fetchFeed call is
                // needed.
                Log.d(TAG, DashboardFragment.this.getString(R.string.connection_error_msg) + error.toString());
            }
            catch (NullPointerException | IllegalStateException e)
            {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Picasso holds a Target only weakly, so keeping it in a field stops it from being collected
     * before the load finishes.
     */
    Target bitmapTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Only the cache is updated; the visible header is set by the separate load into
            // topImageView.
            cachedImage = bitmap;
        }

        // A failed load leaves cachedImage as it was, which may be an earlier slot's bitmap or the
        // placeholder.
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };
}

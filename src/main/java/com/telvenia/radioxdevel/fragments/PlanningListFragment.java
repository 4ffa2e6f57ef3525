/*
 * Shows the weekly program schedule as day tabs above a swipe-to-refresh list. onCreateView
 * triggers a throttled JSON fetch, builds a PlanningAdapter over planningList, and creates the
 * tabs. The Volley response regroups the schedule into the static planningsByDay map by day key
 * and copies the selected day's entries into planningList for the adapter. getDayKey and
 * currentDayIndex tie tab indexes to days, both Monday-first from 0 to 6. A short delayed post
 * selects today's tab or the last chosen one, and each new tab selection rebuilds the list from
 * the map.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackControls;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.PlanningAdapter;
import com.telvenia.radioxdevel.adapters.SpaceItemDecoration;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.Planning;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanningListFragment extends Fragment {
    public static final String TAG = "r";

    /**
     * Null until the first delayed selection runs. After that it remembers the chosen tab across
     * view recreation for as long as this fragment instance lives.
     */
    private Integer selectedTabPosition;

    private String[] tabNames;

    /**
     * Never changed in this class, so onCreateView uses a plain LinearLayoutManager.
     */
    private int columnCount = 1;

    private TabLayout tabLayout;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private RecyclerView.Adapter adapter;

    private PlaybackControls listener;

    private String dayKey;

    /**
     * Static, so the parsed schedule is shared by all instances and outlives the fragment. Its
     * keys are the day keys produced by getDayKey.
     */
    public static HashMap<String, ArrayList<Planning>> planningsByDay = new HashMap<String, ArrayList<Planning>>();

    /**
     * A single list instance handed to the adapter. updateListView refills it in place rather than
     * replacing it.
     */
    private ArrayList<Planning> planningList = new ArrayList<>();

    /**
     * Uptime in milliseconds when the last fetch started. It is static like the map, so the
     * throttle spans fragment instances.
     */
    public static Long lastRefreshTime;

    View rootView;

    private String category;
    private String subtitle;

    public PlanningListFragment() {
    }

    /**
     * Skips the network only when data is present, the call is not a pull-to-refresh, and the last
     * fetch started at most 60 s ago. Example: with the last fetch at 100000 ms, a call at 150000
     * returns early while one at 170000 fetches. uptimeMillis pauses during deep sleep. The
     * timestamp is recorded even when no planning URL is configured.
     */
    private void fetchPlannings(Boolean refresh) {
        Long currentMillis = SystemClock.uptimeMillis();
        if (!planningList.isEmpty() && refresh == false && lastRefreshTime != null && currentMillis <= lastRefreshTime + 60000L) {
            return;
        } else {
            lastRefreshTime = currentMillis;
            AppConfig config = RadioTelveniaApplication.getRadioResult().getPlanningTab();
            if (config != null) {
                if (config.planningUrl != null) {
                    Log.d(TAG, "GetUrl " + config.planningUrl);
                    RadioTelveniaApplication.addJsonRequest(config.planningUrl, responseListener, errorListener);
                }
            }
            return;
        }
    }

    /**
     * Replaces the whole schedule. The map is cleared before groupByDay, so a JSONException leaves
     * it empty. The spinner stops in finally whatever the outcome.
     */
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            try {
                planningsByDay.clear();
                planningsByDay.putAll(Planning.groupByDay(response));
                updateListView();
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
            finally {
                stopRefreshing();
            }
        }
    };

    /**
     * getString throws IllegalStateException once the fragment is detached, which is why the log
     * line is guarded. The spinner still stops.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, PlanningListFragment.this.getString(R.string.connection_error_msg) + error.toString());
            }
            catch(NullPointerException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
            finally {
                stopRefreshing();
            }
        }
    };

    /**
     * Copies the selected tab's entries into planningList and passes them with the day key to the
     * adapter. A NullPointerException, for instance before tabLayout exists, is logged, and the
     * adapter is not updated.
     */
    private void updateListView() {
        try {
            Log.d(TAG, "updatePlannigListView1");
            planningList.clear();
            planningList.addAll(getPlanningsForTab(tabLayout.getSelectedTabPosition()));
            dayKey = getDayKey(tabLayout.getSelectedTabPosition());
            Log.d(TAG, "updatePlannigListView4 list size " + planningList.size());
            Log.d(TAG, "updatePlannigListView5 mDayKey " + dayKey);
            ((PlanningAdapter) adapter).updateItems(planningList, dayKey);
        }
        catch(NullPointerException e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * Converts Calendar's Sunday=1 to Saturday=7 numbering to the Monday-first tab index. For
     * example, Sunday (1) gives 6 and Wednesday (4) gives 2.
     */
    private int currentDayIndex() {
        Calendar calendar = Calendar.getInstance();
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
        int currentDayIndex = 0;
        switch (currentDay) {
            case Calendar.MONDAY:
                currentDayIndex = 0;
                break;
            case Calendar.TUESDAY:
                currentDayIndex = 1;
                break;
            case Calendar.WEDNESDAY:
                currentDayIndex = 2;
                break;
            case Calendar.THURSDAY:
                currentDayIndex = 3;
                break;
            case Calendar.FRIDAY:
                currentDayIndex = 4;
                break;
            case Calendar.SATURDAY:
                currentDayIndex = 5;
                break;
            case Calendar.SUNDAY:
                currentDayIndex = 6;
                break;
        }
        return currentDayIndex;
    }

    /**
     * Does nothing until onCreateView has looked up the refresh layout.
     */
    private void stopRefreshing() {
        if (swipeRefreshLayout != null) {
           try {
               swipeRefreshLayout.setRefreshing(false);
           }
           catch(NullPointerException e) {
               Log.e(TAG, e.toString());
           }
        }
    }

    /**
     * Creates one custom-view tab per entry in tabNames, so tabNames must be loaded first.
     * TabLayout selects the first tab added, so tab 0 gets the selected colors and the others the
     * swapped pair. The listener swaps the pair on each change.
     */
    private void setupTabs() {
        for (int i = 0; i < tabNames.length; i++) {
            TabLayout.Tab tab = tabLayout.newTab().setTag(Integer.valueOf(i));
            tab.setCustomView(R.layout.user_fragment_tab_view);
            AppCompatTextView tabTextView = tab.getCustomView().findViewById(R.id.tab_view_textview);
            tabTextView.setText(tabNames[i]);
            tabLayout.addTab(tab);

            Log.d(TAG, "selected tab " + tabLayout.getSelectedTabPosition());

            //Set tab colors
            if (tab.isSelected()) {
              tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.primaryColor);
              AppCompatTextView selText = ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview));
              selText.setTextColor(MainActivity.textColor);
                    } else {
              tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.textColor);
              AppCompatTextView unselText = ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview));
              unselText.setTextColor(MainActivity.primaryColor);
            }
        }

        tabLayout.setSelectedTabIndicatorColor(MainActivity.primaryColor);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(TAG, "Tab onTabSelected");
                tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.primaryColor);
                ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.textColor);

                // Each selection refills the list from the in-memory map, so switching days needs
                // no network call.
                selectedTabPosition = tab.getPosition();
                updateListView();

            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.d(TAG, "Tab onTabUnselected");
                tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.textColor);
                ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.primaryColor);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

        });

        // Runs 50 ms later on this thread's looper. selectedTabPosition persists in the field, so
        // later runs reselect the last chosen tab; only the first run defaults to today.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (selectedTabPosition == null) selectedTabPosition = currentDayIndex();
                Log.d(TAG, "mSelectedTabId " + selectedTabPosition);
                // If the stored index is the tab that is already selected, TabLayout reports a
                // reselection, and onTabReselected does nothing.
                tabLayout.getTabAt(selectedTabPosition).select();
            }
        }, 50);
    }

    public static PlanningListFragment newInstance() {
        PlanningListFragment fragment = new PlanningListFragment();
        return fragment;
    }

    /**
     * Returns a fresh list for the day at position, which is empty while the map is empty. A day
     * missing from a non-empty map makes get return null and addAll throw a NullPointerException,
     * which updateListView catches.
     */
    private ArrayList<Planning> getPlanningsForTab(int position) {
        ArrayList<Planning> planningList = new ArrayList<>();
        String day = getDayKey(position);

        Log.d(TAG, "updatePlannigListView2");

        if (!planningsByDay.isEmpty()) {
            Log.d(TAG, "updatePlannigListView3 map size " + planningsByDay.size());
            planningList.addAll(planningsByDay.get(day));
        }

        return planningList;
    }

    private void loadPlannings() {
        fetchPlannings(false);
    }

    /**
     * Uses the same Monday-first numbering as currentDayIndex. Any index outside 0 to 6 falls back
     * to "mon".
     */
    private String getDayKey(int position) {
        String day;
        switch (position) {
            case 0:
                day = "mon";
                break;
            case 1:
                day = "tue";
                break;
            case 2:
                day = "wed";
                break;
            case 3:
                day = "thu";
                break;
            case 4:
                day = "fri";
                break;
            case 5:
                day = "sat";
                break;
            case 6:
                day = "sun";
                break;
            default:
                day = "mon";
        }
        return day;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_planning_list, container, false);

        Context context = rootView.getContext();
        LinearLayoutManager layoutManager;

        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
        }

        // The fetch starts before the adapter exists. The adapter reads planningList, which the
        // response and tab selection fill in place.
        loadPlannings();

        // dayKey may still be null here; updateListView passes the day's key later.
        adapter = new PlanningAdapter(planningList, listener, dayKey);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.planning_list_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.planning_list_swipe_refresh_layout);
        // A pull always refetches, bypassing the 60 s throttle in fetchPlannings.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchPlannings(true);
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayout.VERTICAL);
        layoutManager.scrollToPosition(0);

        // The adapter is attached 150 ms later, after the 50 ms tab selection posted by setupTabs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 150);

        recyclerView.addItemDecoration(new SpaceItemDecoration());

        // Loaded before setupTabs, which iterates over these names. Any index beyond 6 maps to
        // "mon" in getDayKey.
        tabNames = getResources().getStringArray(R.array.planning_fragment_tab_names);

        tabLayout = (TabLayout) rootView.findViewById(R.id.planning_tab_layout);
        setupTabs();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement PlaybackControls. The listener is handed to the adapter in
        // onCreateView, so attaching has to happen first.
        if (context instanceof PlaybackControls) {
            listener = (PlaybackControls) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance sets no arguments, so category and subtitle stay null unless a caller
        // supplies a bundle.
        if (getArguments() != null) {
            category = getArguments().getString("param1");
            subtitle= getArguments().getString("param2");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        // Shows the shared back button and sets the host title while the schedule is visible.
        super.onResume();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
        ((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(R.string.planning);
    }

    @Override
    public void onPause() {
        // Hides the back button again; the title is not reset.
        super.onPause();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
    }
}

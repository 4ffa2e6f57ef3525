/*
 * Shows the chart categories loaded as JSON, and skips straight to a single chart list when only
 * one category comes back. loadCategories either reuses the static categoriesByName map, which
 * every instance shares, or sends a request. The request's listeners refill that map, stop the
 * spinner, and then either update the adapter or open the chart list. showChartList swaps the
 * content of the chart wrapper's child manager, which it reaches through the host. onAttach has to
 * run before onCreateView, because the adapter is built with host.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackControls;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.PodcastCategoryAdapter;
import com.telvenia.radioxdevel.adapters.SpaceItemDecoration;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.Song;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListFragment extends Fragment {
    public static final String TAG = "a";
    /**
     * Static uptime timestamp in milliseconds, null until the first request; because it lives with
     * the shared map, a recreated fragment can reuse data loaded by an earlier instance.
     */
    private static Long lastLoadTime = null;

    private View rootView;
    private int columns = 1;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView categoryList;
    private RecyclerView.Adapter adapter;
    private PlaybackControls host;
    private String category;
    private String subcategory;
    /**
     * Being a TreeMap, keys stay sorted, so the index passed to ChartListFragment follows key
     * order; the adapter is handed this same map instance, not a copy.
     */
    private static TreeMap<String, ArrayList<Song>> categoriesByName = new TreeMap<>();


    private Response.Listener<JSONObject> chartResponseListener =
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    try {
                        // Cleared first so categories missing from the new response do not linger;
                        // if parseCharts throws, the map is left empty.
                        categoriesByName.clear();
                        categoriesByName.putAll(Song.parseCharts(response));
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    } finally {
                        // Runs whether parsing succeeded or failed, so the spinner never stays on
                        // after a response.
                        stopRefreshing();
                    }

                    // Exactly one category opens its chart directly; zero or several go to the
                    // category adapter instead.
                    if (categoriesByName.size() == 1) {
                        showChartList();
                    } else {
                        // adapter is only set in onCreateView, so a response arriving before the
                        // view exists hits the NullPointerException path and is just logged.
                        try {
                            ((PodcastCategoryAdapter) adapter).updateCategories(categoriesByName);
                        } catch (NullPointerException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }
            };

    private Response.ErrorListener errorListener =
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // getString throws IllegalStateException when the fragment is not attached;
                    // catching it lets the finally block still stop the spinner.
                    try {
                        Log.d(TAG, CategoryListFragment.this.getString(R.string.connection_error_msg) + error.toString());
                    } catch (NullPointerException | IllegalStateException e) {
                        Log.e(TAG, e.toString());
                    } finally {
                        stopRefreshing();
                    }
                }
            };

    /**
     * force skips the cache. Example: loaded at uptime 10,000 ms, a non-forced call at 250,000
     * reuses the map, while one at 310,001 fetches again.
     */
    private void loadCategories(Boolean force) {

        long now = SystemClock.uptimeMillis();

        // Cached categories are reused for five minutes unless a refresh is forced
        if (!categoriesByName.isEmpty()
                && !force
                && lastLoadTime != null
                && now <= (lastLoadTime + 300000)) {

            // On a cache hit with one category the chart list still has to be opened, since the
            // response listener that normally does so will not run.
            if (categoriesByName.size() == 1) {
                showChartList();
            }

            return;
        }

        // Stamped before the request is sent, so a failed request with old data still in the map
        // keeps that data for another five minutes.
        lastLoadTime = now;
        AppConfig config = RadioTelveniaApplication.getRadioResult().getChartTab();

        // Without a config or URL nothing is requested and the spinner is left as it was.
        if (config != null && config.chartsUrl != null) {
            Log.d(TAG, "GetUrl " + config.chartsUrl);

            // The spinner is turned on here only when there is nothing yet to show; a swipe
            // refresh turns it on by itself.
            if (categoriesByName.isEmpty()) {
                refreshLayout.setRefreshing(true);
            }

            RadioTelveniaApplication.addJsonRequest(
                    config.chartsUrl,
                    chartResponseListener,
                    errorListener);
        }
    }

    private void refreshCategories() {
        loadCategories(false);
    }

    private void showChartList() {

        try {
            // Throws NullPointerException when host is null after onDetach or the tab fragment is
            // missing; the outer catch logs it and nothing is shown.
            android.support.v4.app.FragmentManager fm = ((ChartWrapperFragment) host.getFragment(MainActivity.chartTabIndex)).getChildFragmentManager();

            try {
                // Removes the top entry before adding the chart list, so the chart list takes the
                // category list's place on the back stack rather than stacking on it.
                fm.popBackStack();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
            }

            // commitAllowingStateLoss lets this run from a network callback even after the
            // activity has saved its state.
            fm.beginTransaction().replace(
                    R.id.chart_wrapper_anchor,
                    ChartListFragment.newInstance(categoriesByName, 0),
                    ChartListFragment.TAG)
                    .addToBackStack(ChartListFragment.TAG).commitAllowingStateLoss();
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    private void stopRefreshing() {

        // refreshLayout is null until onCreateView has run.
        if (refreshLayout != null) {
            try {
                refreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    public static CategoryListFragment newInstance() {
        return new CategoryListFragment();
    }

    public CategoryListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);
        Context context = rootView.getContext();
        RecyclerView.LayoutManager layoutManager;

        // columns is always 1 here, so a linear layout is used; the LinearLayoutManager casts
        // below also hold for a grid, because GridLayoutManager extends LinearLayoutManager.
        if (columns <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columns);
        }

        adapter = new PodcastCategoryAdapter(categoriesByName, host);

        categoryList = (RecyclerView) rootView.findViewById(R.id.podcast_category_list_recycler_view);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.podcast_category_list_swipe_refresh_layout);

        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A swipe always refetches, ignoring the five-minute cache.
                        loadCategories(true);
                    }
                }
        );

        categoryList.setLayoutManager(layoutManager);
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        ((LinearLayoutManager) layoutManager).scrollToPosition(0);
        // The adapter is attached 50 ms later on the main thread rather than during view creation.
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        categoryList.setAdapter(adapter);
                    }
                }, 50);

        categoryList.addItemDecoration(new SpaceItemDecoration());
        // Non-forced, so a view rebuilt within five minutes reuses the shared map.
        refreshCategories();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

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

        // newInstance sets no arguments, so category and subcategory stay null on that path.
        if (getArguments() != null) {
            category = getArguments().getString("param1");
            subcategory = getArguments().getString("param2");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, showChartList fails on host and only logs.
        host = null;
    }
}

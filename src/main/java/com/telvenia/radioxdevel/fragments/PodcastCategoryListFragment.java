/*
 * Shows podcast groups, fetched as JSON through the application's request helper, in a recycler
 * list that can be pulled to refresh. The groups live in one static TreeMap shared by every
 * instance. The default instance keeps it as a five-minute cache, measured in uptime; an instance
 * built with a category clears the map and always refetches. onCreate reads the optional category,
 * and onCreateView builds the views and starts fetchPodcasts. The response listener refills the
 * map. With exactly one group it shows that group's podcasts in the menu wrapper instead;
 * otherwise it hands the map to the adapter.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackControls;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.PodcastCategoryAdapter2;
import com.telvenia.radioxdevel.adapters.SpaceItemDecoration;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.Podcast;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link PlaybackControls}
 * interface.
 */
public class PodcastCategoryListFragment extends Fragment {
    public static final String TAG = "s";

    private PlaybackControls listener;
    private View rootView;
    private RecyclerView.Adapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;

    /**
     * Static, so it is shared by all instances and outlives their views. TreeMap keeps group names
     * in ascending String order, and PodcastListFragment picks a group by its position in that
     * order.
     */
    private static TreeMap<String, ArrayList<Podcast>> categoryMap = new TreeMap<>();
    /**
     * Only read, never assigned, so onCreateView always builds a LinearLayoutManager.
     */
    private int columnCount = 1;
    /**
     * Holds a SystemClock.uptimeMillis value; null means there is no usable stamp, so the next
     * fetch goes to the network.
     */
    private static Long lastFetchTime; // Store the last fetch time so we can use a sort of cache
    /**
     * Null for the default instance, which then uses the application's podcast tab configuration.
     */
    private AppConfig category;
    /**
     * Added in onCreateView and removed again after a response with fewer groups than
     * PodcastCategoryAdapter2.GRID_THRESHOLD.
     */
    private SpaceItemDecoration itemDecoration;

    /**
     * Custom newInstance
     *
     * @return A new instance of fragment PodcastCategoryListFragment.
     */
    public static PodcastCategoryListFragment newInstance(AppConfig category) {
        PodcastCategoryListFragment fragment = new PodcastCategoryListFragment();
        Bundle args = new Bundle();
        // The "param1" key is read back in onCreate.
        args.putSerializable("param1", category);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Default newInstance
     *
     * @return A new instance of fragment PodcastCategoryListFragment.
     */
    public static PodcastCategoryListFragment newInstance() {
        // No arguments, so category stays null and the instance uses the podcast tab configuration
        // and the cache.
        return new PodcastCategoryListFragment();
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PodcastCategoryListFragment() {

    }

    /**
     * Example of the cache window: fetched at uptime 100000 ms, the window ends at 100000 + 300000
     * = 400000. A non-forced call at 350000 returns early; one at 400001 fetches again.
     */
    private void fetchPodcasts(Boolean forceRefresh) {

        long timeNow = SystemClock.uptimeMillis();

        // Use a cache of 5 minutes
        if (!categoryMap.isEmpty() && !forceRefresh &&
                lastFetchTime != null && timeNow <= lastFetchTime + (1000 * 60 * 5)) {
            // A cached single group skips the category list, the same as a fresh response with one
            // group.
            if(categoryMap.size() == 1) {
                showPodcastList();
            }
            return;
        }

        // Stamped before the request is sent. A failed request therefore also starts the
        // five-minute window, and only a forced refresh bypasses it. A category's fetch clears the
        // stamp instead, so the default instance never takes that category's groups for its own.
        lastFetchTime = category == null ? timeNow : null;

        AppConfig currentCategory;

        if (category != null) {
            currentCategory = category;
        } else {
            currentCategory = RadioTelveniaApplication.getRadioResult().getPodcastTab();
        }

        // With no configuration or no URL nothing is requested, and a swipe's spinner is stopped.
        if (currentCategory != null && currentCategory.url != null) {
            Log.d(TAG, "GetUrl " + currentCategory.url);
            // The spinner is set only when nothing is cached. A swipe already shows its own
            // spinner.
            if (categoryMap.isEmpty()) {
                swipeRefreshLayout.setRefreshing(true);
            }
            // The result arrives later through responseListener or errorListener, and both stop
            // the spinner.
            RadioTelveniaApplication.addJsonRequest(currentCategory.url, responseListener, errorListener);
        } else {
            stopRefreshing();
        }

    }

    /**
     * Rebuilds the shared map from the response. If parsing throws, the map was already cleared
     * and stays empty, so stale groups are not kept.
     */
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                categoryMap.clear();
                categoryMap.putAll(Podcast.parseGroups(response));
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            } finally {
                // Non-null itemDecoration means onCreateView has run, so recyclerView is set here.
                if (itemDecoration != null && categoryMap.size() < PodcastCategoryAdapter2.GRID_THRESHOLD) {
                    recyclerView.removeItemDecoration(itemDecoration);
                }
                stopRefreshing();
            }

            // One group goes straight to its podcast list; zero or several groups go to the
            // adapter. A null adapter throws NullPointerException, which is caught and logged.
            if (categoryMap.size() == 1) {
                showPodcastList();
            } else {
                try {
                    ((PodcastCategoryAdapter2) adapter).updateCategories(categoryMap);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    };

    /**
     * getString throws IllegalStateException when the fragment is not attached to a context. The
     * finally block stops the spinner either way.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, PodcastCategoryListFragment.this.getString(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                stopRefreshing();
            }
        }
    };

    private void showPodcastList() {
        try {
            // Needs the host's menu tab fragment to be a MenuWrapperFragment. After onDetach,
            // listener is null and the resulting NullPointerException is caught, so nothing is
            // shown.
            android.support.v4.app.FragmentManager fm = ((MenuWrapperFragment) listener.getFragment(MainActivity.menuTabIndex)).getChildFragmentManager();
            try {
                // The top entry is popped before the new one is pushed, so the podcast list takes
                // that entry's place in the back stack.
                fm.popBackStack();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
            // Index 0 is the only key when the map holds one group.
            fm.beginTransaction().replace(R.id.menu_wrapper_anchor,
                    PodcastListFragment.newInstance(categoryMap, 0), PodcastListFragment.TAG).addToBackStack(PodcastListFragment.TAG).commit();

        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    private void stopRefreshing() {
        // Null before onCreateView has run.
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);

        Context context = rootView.getContext();
        LinearLayoutManager layoutManager;
        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
        }

        itemDecoration = new SpaceItemDecoration();


        // A category instance must not show groups left by another instance, so it clears the
        // shared map. The forced fetch below refills it.
        if (category != null) {
            categoryMap.clear();
        }
        // The adapter gets the static map itself, and updateCategories later passes that same map
        // again.
        adapter = new PodcastCategoryAdapter2(categoryMap, listener);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.podcast_category_list_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.podcast_category_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe forces a fetch that bypasses the cache.
                fetchPodcasts(true);
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);
        // Until the posted runnable runs, the recycler has no adapter. A response arriving earlier
        // still updates the adapter object, which is then attached with its data.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter); // Attach the adapter after a short delay
            }
        }, 50);

        recyclerView.addItemDecoration(itemDecoration);

        // A category instance always refetches; the default instance may be served from the cache.
        fetchPodcasts(category != null);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlaybackControls) {
            // The host is used by the adapter and by showPodcastList. Any other context fails fast
            // with a RuntimeException.
            listener = (PlaybackControls) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            category = (AppConfig) getArguments().getSerializable("param1");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // From here until the next attach, showPodcastList does nothing apart from logging.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The back button is visible only while this fragment is resumed; onPause hides it again.
        AppCompatImageButton backImageButton = ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton));
        backImageButton.setVisibility(View.VISIBLE);

        AppCompatTextView titleTextView = ((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title));

        // Both an empty title and the literal string "null" count as missing and fall back to the
        // podcast string resource.
        if (category != null && !category.title.equals("") && !category.title.equals("null")) {
            titleTextView.setText(category.title);
        } else {
            titleTextView.setText(R.string.podcast);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppCompatImageButton backImageButton = ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton));
        backImageButton.setVisibility(View.GONE);
    }
}

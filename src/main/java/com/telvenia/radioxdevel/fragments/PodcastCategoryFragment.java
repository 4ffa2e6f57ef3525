/*
 * Shows the video podcast categories in a list, fetched as JSON from the URL in the app config's
 * video podcast tab and kept in a static sorted map that all instances share. onCreateView builds
 * the list and calls refreshCategories, which goes through loadCategories. That either sends a
 * request, whose response listener parses the groups into the map and updates the adapter, or,
 * when the cache is fresh and holds one category, opens that category's podcast list in its place.
 * A swipe forces a new fetch. Both request listeners stop the swipe spinner, and the adapter gets
 * the playback listener that onAttach set, since the lifecycle runs onAttach first.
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

public class PodcastCategoryFragment extends Fragment {

    public static final String TAG = "v";

    /**
     * Static, so the fetched map outlives any one instance and a new instance shows the cached
     * categories at once. TreeMap keeps keys sorted by name, which fixes what index 0 means in
     * showPodcastList.
     */
    private static TreeMap<String, ArrayList<Podcast>> categories = new TreeMap<>();
    private PlaybackControls listener;
    private String param1;
    private String param2;
    /**
     * Nothing in this class changes it, so the linear layout branch is the one taken.
     */
    private int spanCount = 1;
    private RecyclerView recyclerView;
    private View rootView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Uptime in milliseconds when the last request was started. It is static, so the five-minute
     * throttle is shared by all instances; null means nothing has been fetched yet.
     */
    private static Long lastFetchTime;

    private RecyclerView.Adapter adapter;

    public PodcastCategoryFragment() {
        // Required empty public constructor
    }

    public static PodcastCategoryFragment newInstance() {
        return new PodcastCategoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);

        Context context = rootView.getContext();
        LinearLayoutManager layoutManager;
        if (spanCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, spanCount);
        }

        // The adapter is built over the shared static map, so cached categories appear as soon as
        // it is attached.
        adapter = new PodcastCategoryAdapter2(categories, listener);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.podcast_category_list_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.podcast_category_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCategories(true);
            }
        });

        recyclerView.setLayoutManager(layoutManager);

        // GridLayoutManager extends LinearLayoutManager, so this call applies to either branch.
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);

        // The Handler belongs to the thread running onCreateView, so the adapter is attached on
        // that same thread about 50 ms after the view is returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);

        recyclerView.addItemDecoration(new SpaceItemDecoration());

        // Runs on every view creation; loadCategories decides whether a request is needed.
        refreshCategories();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Example: lastFetchTime 1,000,000 and now 1,200,000 gives 1,200,000 > 1,300,000, which is
     * false, so there is no request unless the map is empty or the refresh is forced.
     */
    private void loadCategories(Boolean forceRefresh) {
        long now = SystemClock.uptimeMillis();
        // refetch at most every five minutes unless forced
        if (categories.isEmpty() || forceRefresh || lastFetchTime == null || now > (lastFetchTime + 300000L)) {
            // The timestamp is set before the request is sent, so a failed request also starts the
            // five-minute window. A failure that leaves the map empty is still refetched on the
            // next call.
            lastFetchTime = now;
            AppConfig appConfig = RadioTelveniaApplication.getRadioResult().getVideoPodcastTab();
            if (appConfig != null && appConfig.videoPodcastUrl != null) {
                String url = appConfig.videoPodcastUrl;
                Log.d(TAG, "GetUrl " + url);
                // The spinner is turned on here only for a first load; a swipe already shows the
                // layout's own spinner.
                if (categories.isEmpty()) {
                    swipeRefreshLayout.setRefreshing(true);
                }
                RadioTelveniaApplication.addJsonRequest(url, responseListener, errorListener);
            } else {
                // Nothing is requested, so the swipe's spinner is stopped here.
                hideRefresh();
            }
        } else if (categories.size() == 1) {
            // with a single category its podcast list is opened directly
            showPodcastList();
        }
    }

    private void refreshCategories() {
        loadCategories(false);
    }

    /**
     * Index 0 is the first TreeMap key, the only one when this runs. A NullPointerException, for
     * example from listener after onDetach cleared it, is logged instead of thrown.
     */
    private void showPodcastList() {
        try {
            // Looks up the host's wrapper fragment for the menu tab. The list is placed in that
            // wrapper's child fragment manager, not in this fragment's own.
            MenuWrapperFragment wrapper = (MenuWrapperFragment) listener.getFragment(MainActivity.menuTabIndex);
            android.support.v4.app.FragmentManager fm = wrapper.getChildFragmentManager();
            try {
                // popBackStack only schedules removal of the top entry. An IllegalStateException,
                // such as one thrown after state is saved, is logged so the replace below still
                // runs.
                fm.popBackStack();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
            }

            // Hands over the whole map and index 0, which is the first key in sorted order.
            PodcastListFragment fragment = PodcastListFragment.newInstance(categories, 0);
            fm.beginTransaction().replace(R.id.menu_wrapper_anchor, fragment, PodcastListFragment.TAG).addToBackStack(PodcastListFragment.TAG).commit();
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    private void hideRefresh() {
        // It is null until onCreateView has run.
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * The shared back button and title are set while this fragment is resumed; onPause hides the
     * button again.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
        AppCompatTextView textView = (AppCompatTextView) getActivity().findViewById(R.id.main_textview_title);
        textView.setText(R.string.video_podcast);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
    }

    /**
     * The response listener for the video podcast categories request.
     */
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            try {
                // The map is cleared before parsing. If parseGroups throws, it stays empty, the
                // adapter is updated with no categories, and the next loadCategories refetches
                // because the map is empty.
                categories.clear();
                categories.putAll(Podcast.parseGroups(response));
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            } finally {
                hideRefresh();
            }

            // With zero or several categories, the list is updated in place; only exactly one
            // skips it.
            if (categories.size() == 1) {
                // with a single category its podcast list is opened directly
                showPodcastList();
            } else {
                try {
                    ((PodcastCategoryAdapter2) adapter).updateCategories(categories);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    };

    /**
     * The error listener for the video podcast categories request.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                // getString throws IllegalStateException once the fragment is detached. In that
                // case the message is only logged, and the finally block still stops the spinner.
                Log.d(TAG, PodcastCategoryFragment.this.getString(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                hideRefresh();
            }
        }
    };
}

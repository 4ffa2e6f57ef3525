/*
 * Lists the news categories of the menu tab, or of one category passed in. A feed URL is fetched
 * as XML, converted to JSON, grouped into a category-to-news map, and stored in a static cache
 * that every instance shares. fetchNews reuses a top-level cache younger than five minutes of
 * uptime; otherwise it starts a request whose listener refills the cache. When exactly one
 * category results, showNewsList pops this screen and pushes a NewsListFragment in the
 * MenuWrapperFragment's child manager. With several categories, the adapter is updated instead.
 * onResume shows the activity's back button and sets the title, and onPause hides the button
 * again.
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
import com.telvenia.radioxdevel.adapters.NewsCategoryAdapter;
import com.telvenia.radioxdevel.adapters.SpaceItemDecoration;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.News;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsCategoryFragment extends Fragment {
    public static final String TAG = "n";
    /**
     * Never reassigned in this class, so the LinearLayoutManager branch in onCreateView is the one
     * taken.
     */
    private int columnCount = 1;
    private PlaybackControls radioInterface;
    /**
     * Null for the top-level news screen. When set, its url and title replace those of the news
     * tab.
     */
    private AppConfig category;
    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView.Adapter adapter;
    /**
     * Static and keyed by category name in sorted order. Every instance and the adapter built in
     * onCreateView are handed this same map object.
     */
    private static TreeMap<String, ArrayList<News>> newsCache = new TreeMap<>();
    /**
     * Uptime in milliseconds of the last top-level fetch start, or null when no stamp applies.
     */
    private static Long lastFetchTime;

    private Response.Listener<String> responseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Log.d(TAG, "Get Response " + response.toString());
            // parseResponse returns null if the XML conversion fails.
            JSONObject jsonObject = parseResponse(response);
            try {
                // The cache is cleared before the new map is computed. If grouping throws a
                // JSONException, the cache is therefore left empty rather than stale, and the
                // refresh indicator is still hidden.
                newsCache.clear();
                newsCache.putAll(News.groupByCategoryFromJson(jsonObject));
            } catch (JSONException ex) {
                Log.e(TAG, ex.toString());
            } finally {
                hideRefreshIndicator();
            }

            // Exactly one category means the category list is skipped and its news shown directly.
            // Zero or several categories go to the adapter.
            if(newsCache.size() == 1) {
                showNewsList();
            } else {
                try {
                    ((NewsCategoryAdapter) adapter).updateCategories(newsCache);
                } catch(NullPointerException ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                // A NullPointerException, or an IllegalStateException once detached, while
                // building the message is only logged. The refresh indicator is hidden in every
                // case.
                Log.d(TAG, NewsCategoryFragment.this.getString(R.string.connection_error_msg) + error.toString()); }
            catch (NullPointerException | IllegalStateException ex) {
                Log.e(TAG, ex.toString());
            }
            finally {
                hideRefreshIndicator();
            }
        }
    };

    public static NewsCategoryFragment newInstance() {
        return new NewsCategoryFragment();
    }

    /**
     * The category is stored as a Serializable under "param1", and onCreate reads it back.
     */
    public static NewsCategoryFragment newInstance(AppConfig category) {
        NewsCategoryFragment fragment = new NewsCategoryFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", category);
        fragment.setArguments(args);
        return fragment;
    }

    public NewsCategoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            category = (AppConfig) getArguments().getSerializable("param1");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_news_category_list, container, false);
        Context context = rootView.getContext();
        LinearLayoutManager layoutManager;
        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
        }

        // A category screen must not show the top-level categories left in the shared cache, so
        // the cache is emptied before the adapter is built on it.
        if(category != null){
            newsCache.clear();
        }
        adapter = new NewsCategoryAdapter(newsCache, radioInterface);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.news_category_list_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.news_category_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchNews(true);
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);
        // The adapter is attached 50 ms after the view is returned, through a Handler on the
        // thread running onCreateView.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);

        recyclerView.addItemDecoration(new SpaceItemDecoration());

        // A category screen always fetches. The top-level screen may reuse a fresh cache.
        Boolean needsRefresh = false;
        if(category != null){
            needsRefresh = true;
        }
        // fetchNews runs after swipeRefreshLayout is assigned, because it may start the refresh
        // indicator.
        fetchNews(needsRefresh);

        return rootView;
    }

    // Reloads the categories unless a cached result younger than five minutes exists
    private void fetchNews(Boolean force) {
        long currentFetchTime = SystemClock.uptimeMillis();
        // With lastFetchTime 1,000,000, a call at 1,200,000 is within 1,300,000 and reuses the
        // cache, while a call at 1,400,000 fetches again. uptimeMillis does not advance in deep
        // sleep, so only awake time counts.
        if (!newsCache.isEmpty() && !force && lastFetchTime != null && currentFetchTime <= lastFetchTime + 300000L) {
            // A cached single category still leads straight to its news list.
            if(newsCache.size() == 1) {
                showNewsList();
            }
            return;
        }

        // Stamped when the request starts, so a failing request still counts as fresh while the
        // cache holds older data. A category's fetch clears the stamp instead, so the top-level
        // list never takes that category's results for its own.
        lastFetchTime = category == null ? currentFetchTime : null;

        AppConfig newsConfig = category != null ? category : RadioTelveniaApplication.getRadioResult().getNewsTab();
        // Without a config or url, nothing is requested and the indicator is left as it was.
        if (newsConfig != null && newsConfig.url != null) {

            Log.d(TAG, "GetUrl " + newsConfig.url);

            // The indicator is started only when there is nothing to show. With cached entries the
            // list stays visible, and a pull-to-refresh shows the indicator on its own.
            if (newsCache.isEmpty()) {
                swipeRefreshLayout.setRefreshing(true);
            }
            // The result arrives later in responseListener or errorListener.
            RadioTelveniaApplication.addStringRequest(newsConfig.url, responseListener, errorListener);
        }
    }

    private void showNewsList() {

        try {
            // The menu tab's fragment is cast to MenuWrapperFragment, because this screen lives in
            // its child manager. A null fragment, or a null radioInterface after detach, ends in
            // the NullPointerException caught below.
            android.support.v4.app.FragmentManager fragmentManager = ((MenuWrapperFragment) radioInterface.getFragment(MainActivity.menuTabIndex)).getChildFragmentManager();
            try {
                // Removes this category screen from the back stack first, so Back from the news
                // list returns to the screen before it.
                fragmentManager.popBackStack();
            } catch (IllegalStateException ex) {
                Log.e(TAG, ex.toString());
            }

            NewsListFragment newsListFragment = NewsListFragment.newInstance(newsCache, 0);
            fragmentManager.beginTransaction()
                    .replace(R.id.menu_wrapper_anchor, newsListFragment, newsListFragment.TAG)
                    .addToBackStack(newsListFragment.TAG)
                    .commit();

        } catch (NullPointerException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    private void hideRefreshIndicator() {
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException ex) {
                Log.e(TAG, ex.toString());
            }
        }
    }

    /**
     * The whole response is read as bytes in the platform's default charset and converted from XML
     * to JSON. Any exception is logged, and null is returned.
     */
    private JSONObject parseResponse(String response) {
        JSONObject jsonObject = null;
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(response.getBytes());
            jsonObject = new fr.arnaudguyon.xmltojsonlib.XmlToJson.Builder(is, null).build().toJson();
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }

        return jsonObject;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlaybackControls) {
            radioInterface = (PlaybackControls) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        radioInterface = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shown here and hidden again in onPause().
        AppCompatImageButton back = (AppCompatImageButton)getActivity().findViewById(R.id.back_imagebutton);
        back.setVisibility(View.VISIBLE);
        AppCompatTextView title = (AppCompatTextView) getActivity().findViewById(R.id.main_textview_title);
        // A missing or empty title, or the literal text "null", falls back to the generic news
        // title.
        if(category != null && !category.title.equals("") && !category.title.equals("null")){
            title.setText(category.title);
        } else {
            title.setText(R.string.menu_news);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The back button shown in onResume is hidden again when this screen leaves the
        // foreground.
        AppCompatImageButton back = (AppCompatImageButton)getActivity().findViewById(R.id.back_imagebutton);
        back.setVisibility(View.GONE);
    }
}

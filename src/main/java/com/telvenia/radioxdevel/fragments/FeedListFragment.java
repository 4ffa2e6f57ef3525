/*
 * Base for screens that show a list fetched as JSON from the URL of one configured view. A
 * subclass supplies the view (feed), the turning of the reply into items (parse), the adapter and
 * the way items reach it (show). onCreateView builds the list and starts the first fetch, and each
 * pull-to-refresh starts another. Every reply clears items, refills them through parse and calls
 * show; a failed request or an unparsable reply only stops the spinner and is logged.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.PlaybackControls;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.SpaceItemDecoration;
import com.telvenia.radioxdevel.model.AppConfig;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list fetched as JSON from the URL of one of the configuration's views, titled with the view's
 * title; pull-to-refresh fetches it again.
 */
abstract class FeedListFragment<T> extends Fragment {
    /**
     * Package-visible so subclasses can pass it to the adapters they create; onAttach sets it
     * before createAdapter is called.
     */
    PlaybackControls listener;
    /**
     * Shared with subclasses: parse's result is copied in here before show is called.
     */
    final ArrayList<T> items = new ArrayList<>();
    private RecyclerView.Adapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    abstract AppConfig feed();

    abstract ArrayList<T> parse(JSONObject response) throws JSONException;

    abstract RecyclerView.Adapter createAdapter();

    /** Hands the refilled items to the adapter. */
    abstract void show(RecyclerView.Adapter adapter);

    /**
     * One listener instance serves every request, so overlapping refreshes each replace the items
     * when they answer.
     */
    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // The spinner is stopped before parsing, so it stops even when parse throws.
            swipeRefreshLayout.setRefreshing(false);
            try {
                items.clear();
                items.addAll(parse(response));
                show(adapter);
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), e.toString());
            }
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            swipeRefreshLayout.setRefreshing(false);
            Log.e(getClass().getSimpleName(), error.toString());
        }
    };

    /**
     * feed() is read on each call, so the URL comes from the current configuration result.
     */
    private void fetch() {
        swipeRefreshLayout.setRefreshing(true);
        RadioTelveniaApplication.addJsonRequest(feed().url, responseListener, errorListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_podcast_list, container, false);
        // The podcast-list layout is reused, with its category title bar hidden.
        rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.GONE);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.podcast_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        recyclerView.addItemDecoration(new SpaceItemDecoration());
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.podcast_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetch();
            }
        });
        // The first load starts as soon as the view is built, with the spinner shown.
        fetch();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails with ClassCastException when the host activity does not implement
        // PlaybackControls.
        listener = (PlaybackControls) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(feed().title);
    }
}

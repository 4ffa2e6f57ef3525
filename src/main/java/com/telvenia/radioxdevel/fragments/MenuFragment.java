package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.g;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.a.a.p;
import com.a.a.u;
import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.PlaybackControls;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.SongAdapter;
import com.telvenia.radioxdevel.adapters.SpaceItemDecoration;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.Song;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last songs the radio played, from the feed of the "Menu" view. A tap on a song opens its
 * details; pull-to-refresh fetches the list again.
 */
public class MenuFragment extends g {
    public static final String TAG = "MenuFragment";

    private PlaybackControls listener;
    private final ArrayList<Song> songs = new ArrayList<>();
    private RecyclerView.Adapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    public static MenuFragment newInstance() {
        return new MenuFragment();
    }

    private final p.b_2<JSONObject> responseListener = new p.b_2<JSONObject>() {
        @Override
        public void a(JSONObject response) {
            swipeRefreshLayout.setRefreshing(false);
            try {
                songs.clear();
                songs.addAll(Song.parseList(response.getJSONArray("songs")));
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    private final p.a_2 errorListener = new p.a_2() {
        @Override
        public void a(u error) {
            swipeRefreshLayout.setRefreshing(false);
            Log.e(TAG, error.toString());
        }
    };

    private void fetchSongs() {
        swipeRefreshLayout.setRefreshing(true);
        RadioTelveniaApplication.addJsonRequest(RadioTelveniaApplication.getRadioResult().getMenuTab().url,
                responseListener, errorListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_podcast_list, container, false);
        rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.GONE);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.podcast_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        recyclerView.addItemDecoration(new SpaceItemDecoration());
        adapter = new SongAdapter(songs, listener);
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.podcast_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchSongs();
            }
        });
        fetchSongs();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        AppConfig menuTab = RadioTelveniaApplication.getRadioResult().getMenuTab();
        ((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(menuTab.title);
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
    }
}

package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.g;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.telvenia.radioxdevel.adapters.FrequenceAdapter;
import com.telvenia.radioxdevel.adapters.SpaceItemDecoration;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.RadioFrequency;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the radio can be heard: the list of the "Frequencies" view's feed, shown over the pager.
 */
public class FrequenciesFragment extends g {
    public static final String TAG = "FrequenciesFragment";

    private PlaybackControls listener;
    private final ArrayList<RadioFrequency> frequencies = new ArrayList<>();
    private RecyclerView.Adapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    public static FrequenciesFragment newInstance() {
        return new FrequenciesFragment();
    }

    private final p.b_2<JSONObject> responseListener = new p.b_2<JSONObject>() {
        @Override
        public void a(JSONObject response) {
            swipeRefreshLayout.setRefreshing(false);
            try {
                frequencies.clear();
                frequencies.addAll(RadioFrequency.parseList(response));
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

    private void fetchFrequencies() {
        swipeRefreshLayout.setRefreshing(true);
        RadioTelveniaApplication.addJsonRequest(RadioTelveniaApplication.getRadioResult().getFrequenciesTab().url,
                responseListener, errorListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_podcast_list, container, false);
        rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.GONE);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.podcast_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        recyclerView.addItemDecoration(new SpaceItemDecoration());
        adapter = new FrequenceAdapter(frequencies, listener);
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.podcast_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchFrequencies();
            }
        });
        fetchFrequencies();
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
        AppConfig frequenciesTab = RadioTelveniaApplication.getRadioResult().getFrequenciesTab();
        ((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(frequenciesTab.title);
    }
}

/*
 * Lists the radio's frequencies. The configuration result's frequencies view is fetched, and the
 * whole reply is parsed by RadioFrequency.parseList into the items the frequency adapter shows.
 */
package com.telvenia.radioxdevel.fragments;

import android.support.v7.widget.RecyclerView;

import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.FrequenceAdapter;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.RadioFrequency;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the radio can be heard: the list of the "Frequencies" view's feed.
 */
public class FrequenciesFragment extends FeedListFragment<RadioFrequency> {
    public static FrequenciesFragment newInstance() {
        return new FrequenciesFragment();
    }

    @Override
    AppConfig feed() {
        return RadioTelveniaApplication.getRadioResult().getFrequenciesTab();
    }

    @Override
    ArrayList<RadioFrequency> parse(JSONObject response) throws JSONException {
        // The whole reply object is passed, not an array taken out of it.
        return RadioFrequency.parseList(response);
    }

    @Override
    RecyclerView.Adapter createAdapter() {
        // items and listener come from the base class; listener is already set when onCreateView
        // calls this.
        return new FrequenceAdapter(items, listener);
    }

    @Override
    void show(RecyclerView.Adapter adapter) {
        ((FrequenceAdapter) adapter).replaceFrequences(items);
    }
}

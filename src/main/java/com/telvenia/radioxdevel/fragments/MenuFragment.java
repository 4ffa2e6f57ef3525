/*
 * Lists the songs from the menu view's feed through the shared feed-list behaviour. The activity's
 * back button is shown while this screen is in front: onResume makes it visible and onPause hides
 * it again.
 */
package com.telvenia.radioxdevel.fragments;

import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.SongAdapter;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.Song;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last songs the radio played, from the feed of the "Menu" view. A tap on a song opens its
 * details.
 */
public class MenuFragment extends FeedListFragment<Song> {
    public static final String TAG = "MenuFragment";

    public static MenuFragment newInstance() {
        return new MenuFragment();
    }

    @Override
    AppConfig feed() {
        return RadioTelveniaApplication.getRadioResult().getMenuTab();
    }

    @Override
    ArrayList<Song> parse(JSONObject response) throws JSONException {
        // A reply without a "songs" array throws JSONException, which the base class logs; entries
        // without a title are dropped by Song.parseList.
        return Song.parseList(response.getJSONArray("songs"));
    }

    @Override
    RecyclerView.Adapter createAdapter() {
        // listener comes from the base class and is set before createAdapter runs.
        return new SongAdapter(items, listener);
    }

    @Override
    void show(RecyclerView.Adapter adapter) {
        ((SongAdapter) adapter).replaceSongs(items);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
    }
}

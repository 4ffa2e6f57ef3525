/*
 * Shows the details of one song: background image, artist, title, album, label, chart position and
 * date. onCreate reads the song and an autoLoad flag from the arguments, and onCreateView only
 * finds the views. onResume either binds the passed song as is or, with autoLoad, requests fresher
 * data by artist and title. The response replaces the song when parsing yields one and binds it.
 * The error listener binds what is already known and retries, and retryCount caps the total number
 * of requests for the fragment's whole life.
 */
package com.telvenia.radioxdevel.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.PlaybackControls;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.utils.UrlBuilder;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SongDetailsFragment extends Fragment {

    public static final String TAG = "y";

    private Song songInfo;
    private Boolean autoLoad;
    private PlaybackControls listener;
    View rootView;
    AppCompatImageView backgroundImage;
    AppCompatTextView artistTextView;
    AppCompatTextView titleTextView;
    AppCompatTextView albumTextView;
    AppCompatTextView labelTextView;
    AppCompatTextView positionTextView;
    AppCompatTextView dateTextView;
    /**
     * Counts loadSong calls, including those from onResume. Because of the post-increment, calls
     * made at counts 0 and 1 send a request; the third call sees 2 > 1 and returns, so at most two
     * requests are sent.
     */
    int retryCount = 0;


    public SongDetailsFragment() {
        // Required empty public constructor
    }

    public static SongDetailsFragment newInstance(Song songInfo, Boolean autoLoad) {
        SongDetailsFragment fragment = new SongDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", songInfo);
        args.putBoolean("param2", autoLoad);
        fragment.setArguments(args);
        return fragment;
    }

    private void loadSong(String artist, String title) {
        // The URL is built even on a call the cap then turns away.
        String url = UrlBuilder.buildSongUrl(artist, title);
        if (retryCount++ > 1) {
            return;
        }

        RadioTelveniaApplication.addJsonRequest(url, responseListener, errorListener);
    }

    /**
     * Null, empty and the literal text "null" all count as missing. For example, "null" gives
     * "n/a", while "Rock" is returned unchanged.
     */
    private String orNotAvailable(String value) {
        return (value == null || value.equals("") || value.equals("null")) ? "n/a" : value;
    }

    /**
     * The output format uses the default locale, so month names follow the device language. The
     * lint warning for that is suppressed.
     */
    @SuppressLint("SimpleDateFormat")
    private String formatDate(String dateString) {
        // Example: "2015-03-07" becomes "07 March 2015" in an English locale. parse reads from the
        // start and ignores trailing text, so "2015-03-07T10:00" also works. On a ParseException
        // the input is returned unchanged.
        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            Date date = originalFormat.parse(dateString);
            SimpleDateFormat newFormat = new SimpleDateFormat("dd MMMM yyyy");
            dateString = newFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateString;
    }

    private void bindSongDetails() {
        if (songInfo != null) {
            // Picasso loads the image asynchronously and sets it on the view when it arrives.
            Picasso.with(getContext()).load(songInfo.imageUrl).into(backgroundImage);
            artistTextView.setText(orNotAvailable(songInfo.artist));
            titleTextView.setText(orNotAvailable(songInfo.title));
            albumTextView.setText(orNotAvailable(songInfo.album));
            labelTextView.setText(orNotAvailable(songInfo.label));
            String position = orNotAvailable(songInfo.position);
            // The "#" prefix is added only to a real value, so "5" becomes "#5" while "n/a" stays
            // as it is.
            if (!position.equals("n/a")) {
                position = "#" + position;
            }
            positionTextView.setText(position);

            String date = orNotAvailable(songInfo.date);
            if (!date.equals("n/a")) {
                date = formatDate(date);
            }
            dateTextView.setText(orNotAvailable(date));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_song_details, container, false);
        backgroundImage = (AppCompatImageView) rootView.findViewById(R.id.song_details_bg_image_view);
        artistTextView = (AppCompatTextView) rootView.findViewById(R.id.song_details_artist_text_view);
        titleTextView = (AppCompatTextView) rootView.findViewById(R.id.song_details_title_text_view);
        albumTextView = (AppCompatTextView) rootView.findViewById(R.id.song_details_album_text_view);
        labelTextView = (AppCompatTextView) rootView.findViewById(R.id.song_details_label_text_view);
        positionTextView = (AppCompatTextView) rootView.findViewById(R.id.song_details_position_text_view);
        dateTextView = (AppCompatTextView) rootView.findViewById(R.id.song_details_radiodate_text_view);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlaybackControls) {
            listener = (PlaybackControls) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            songInfo = (Song) getArguments().getSerializable("param1");
            autoLoad = getArguments().getBoolean("param2");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without arguments songInfo is null, so neither branch runs. Otherwise autoLoad was set
        // by getBoolean and unboxes without error.
        if (songInfo != null && !autoLoad) {
            bindSongDetails();
        } else if (songInfo != null) {
            loadSong(songInfo.artist, songInfo.title);
        }
    }

    /**
     * The response listener for the song details request.
     */
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            try {
                Song song = Song.parseSong(response);
                // A null parse result keeps the earlier song, so binding still shows the data
                // passed in the arguments.
                if (song != null) {
                    songInfo = song;
                }

                bindSongDetails();
            } catch (NullPointerException | JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * The error listener for the song details request; it shows what is known and retries.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, SongDetailsFragment.this.getString(R.string.connection_error_msg) + error.toString());

                //fill what is possible
                bindSongDetails();

                // The retry goes through the retryCount cap. If the fragment is detached,
                // getString throws IllegalStateException first, so both binding and retry are
                // skipped and the exception is only logged.
                loadSong(songInfo.artist, songInfo.title);
            } catch (NullPointerException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
        }
    };
}

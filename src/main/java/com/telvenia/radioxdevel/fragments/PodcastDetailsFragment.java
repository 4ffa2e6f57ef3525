/*
 * Shows one podcast's title, description and cover, picked by position from a list passed in the
 * arguments. A tap on the cover either starts playback or opens the podcast's link. When it has
 * media, playPodcast stops the play tab's player and waits 1100 ms if the player's progress lock
 * is held. It then publishes the podcast in the static selectedPodcast and switches the host to
 * the play tab. The static list and position are overwritten by each instance's onCreate, so they
 * reflect the most recently created details fragment.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackControls;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.Podcast;

import java.util.ArrayList;

/**
 * Activities containing this fragment MUST implement the {@link PlaybackControls}
 * interface.
 */
public class PodcastDetailsFragment extends Fragment {
    public static final String TAG = "t";


    /**
     * Public and static. Each onCreate replaces these, so all instances share the last values
     * assigned.
     */
    public static ArrayList<Podcast> podcasts;
    public static Podcast selectedPodcast;
    public static Integer position;

    private PlaybackControls listener;
    /**
     * Null when there are no arguments or no list; the views then keep their layout defaults and
     * get no click handler.
     */
    private Podcast podcast;
    private View rootView;
    private AppCompatImageView coverImageView ;
    private AppCompatImageView playImageView;
    private AppCompatTextView titleTextView;
    private AppCompatTextView descriptionTextView;
    private LinearLayout mainLayout;
    private FrameLayout overlay;

    /**
     * Custom newInstance
     *
     * @return A new instance of fragment PodcastDetailsFragment.
     */
    public static PodcastDetailsFragment newInstance(ArrayList<Podcast> podcasts, Integer position) {
        PodcastDetailsFragment fragment = new PodcastDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable("param2", podcasts);
        args.putInt("param3", position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PodcastDetailsFragment() {
    }

    private void playPodcast() {

        // Reaches the play tab through MainActivity's static instance rather than through
        // listener.
        PlayFragment playFragment = (PlayFragment) MainActivity.getInstance().getFragment(MainActivity.playTabIndex);

        // Stop playback
        playFragment.stopPlayback();

        playFragment.resumePlayback = true;
        long delay = 0;
        // tryLock only probes whether the lock is free and releases it at once. Delay is 0 when it
        // is free and 1100 ms when it is held.
        if(playFragment.progressLock.tryLock()) {
            playFragment.progressLock.unlock();
        } else {
            delay = 1100;
        }


        // Switch to the play tab once the player is free
        final PlaybackControls host = listener;
        // Even with delay 0, the runnable runs on a later pass of the main looper, not inline.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // selectedPodcast is assigned only when the runnable runs, after the delay. The
                // host is taken at the tap, so a detach in between does not drop the switch.
                selectedPodcast = podcast;
                host.selectPage(MainActivity.playTabIndex);
                host.refreshTabs();
            }
        }, delay);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_podcast_details, container, false);

        mainLayout = (LinearLayout) rootView.findViewById(R.id.podcast_details_main_layout);
        overlay = (FrameLayout) rootView.findViewById(R.id.podcast_details_overlay);
        coverImageView = (AppCompatImageView) rootView.findViewById(R.id.podcast_details_cover_imageview);
        playImageView = (AppCompatImageView) rootView.findViewById(R.id.podcast_details_play_imageview);

        titleTextView = (AppCompatTextView) rootView.findViewById(R.id.podcast_details_title_textview);
        descriptionTextView = (AppCompatTextView) rootView.findViewById(R.id.podcast_details_description_textview);

        // Both texts take the app-wide secondary color.
        titleTextView.setTextColor(MainActivity.secondaryColor);
        descriptionTextView.setTextColor(MainActivity.secondaryColor);

        if (podcast != null) {

            titleTextView.setText(podcast.title);

            Log.d(TAG, "mPodcast.description "+podcast.description);
            // An empty description hides its view and centers the remaining content in the main
            // layout.
            if(!podcast.description.equals("")) {

                descriptionTextView.setText(podcast.description);
            } else {
                mainLayout.setGravity(Gravity.CENTER);
                descriptionTextView.setVisibility(View.GONE);
            }

            try {
                // If Picasso rejects the image path with IllegalArgumentException, the default
                // cover bitmap from the radio result is shown instead.
                Picasso.with(getContext()).load(podcast.image).into(coverImageView);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.toString());
                coverImageView.setImageBitmap(RadioTelveniaApplication.getRadioResult().getDefaultAudioCoverBitmap());
            }


            Log.d(TAG, "mPodcast.media "+podcast.media+" mPodcast.link "+podcast.link+" mPodcast.image "+podcast.image);
            // Media takes priority over a link, and the literal string "null" counts as absent.
            // With neither, the cover gets no click handler and the play icon is left unchanged.
            if (!podcast.media.equals("") && !podcast.media.equals("null")) {
                coverImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playPodcast();
                    }
                });
            } else if (!podcast.link.equals("") && !podcast.link.equals("null")) {
                // For a link the play icon becomes a touch icon, and 250 ms after a tap the link
                // is passed to listener.openLink.
                playImageView.setImageResource(R.drawable.ic_touch_app_24dp);
                coverImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // As in playPodcast, the host is taken at the tap, so the delayed call
                        // does not depend on listener still being set.
                        final PlaybackControls host = listener;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                host.openLink(podcast.link);
                            }
                        }, 250);
                    }
                });
            }


        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlaybackControls) {
            // Any context that is not a PlaybackControls fails fast with a RuntimeException.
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
            podcasts = (ArrayList<Podcast>) getArguments().getSerializable("param2");
            // Position defaults to 0 when absent. The keys "param2" and "param3" match
            // newInstance.
            position = getArguments().getInt("param3", 0);
            if(podcasts != null) {
                podcast = podcasts.get(position);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Handlers already posted keep the host they captured earlier.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatImageButton backImageButton = ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton));
        // Shown while resumed and hidden again in onPause.
        backImageButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppCompatImageButton backImageButton = ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton));
        backImageButton.setVisibility(View.GONE);
    }

}

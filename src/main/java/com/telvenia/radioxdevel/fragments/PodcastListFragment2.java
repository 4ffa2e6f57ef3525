/*
 * Shows the episodes of one podcast category, taken by index from a category list passed in the
 * arguments. onCreate reads the list and index. onCreateView rebuilds the episode list from them
 * before creating the adapter over that list, and a swipe repeats the rebuild from the same
 * arguments without any network request. A category title header is shown only when the podcast's
 * title is not "Podcast". onResume and onPause show and hide the shared back button and set the
 * screen title.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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

import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.PlaybackControls;
import com.telvenia.radioxdevel.adapters.NewsVideoAdapter;
import com.telvenia.radioxdevel.model.Episode;
import com.telvenia.radioxdevel.model.Podcast;

import java.util.ArrayList;

public class PodcastListFragment2 extends Fragment {

    public static final String TAG = "w";

    private static final long refreshIntervalMs = Long.valueOf("60") * 1000L;

    private ArrayList<Podcast> categoryList;
    private Integer categoryIndex;
    /**
     * One list object for the fragment's life; updateVideoList clears and refills it in place
     * instead of replacing it.
     */
    private ArrayList<Episode> episodes  = new ArrayList<>();
    private PlaybackControls listener;
    private int spanCount = 1;
    private RecyclerView recyclerView;
    private View rootView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AppCompatTextView titleTextView;

    private RecyclerView.Adapter adapter;

    public PodcastListFragment2() {
        // Required empty public constructor
    }

    /**
     * Keys "param1" and "param2" must match what onCreate reads. The list goes in as a
     * Serializable, which ArrayList is.
     */
    public static PodcastListFragment2 newInstance(ArrayList<Podcast> categoryList, int categoryIndex) {
        PodcastListFragment2 fragment = new PodcastListFragment2();
        Bundle args = new Bundle();
        args.putSerializable("param1", categoryList);
        args.putInt("param2", categoryIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_podcast_list, container, false);
        titleTextView = (AppCompatTextView) rootView.findViewById(R.id.podcast_list_category_title_textview);

        Context context = rootView.getContext();
        LinearLayoutManager layoutManager;
        if (spanCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, spanCount);
        }

        // Runs after rootView and titleTextView are set, which it needs, but before
        // swipeRefreshLayout is found. On this first pass hideRefresh therefore sees null and does
        // nothing.
        updateVideoList();

        adapter = new NewsVideoAdapter(episodes, listener);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.podcast_list_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.podcast_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateVideoList();
            }
        });

        recyclerView.setLayoutManager(layoutManager);

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);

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
            categoryList = (ArrayList<Podcast>) getArguments().getSerializable("param1");
            categoryIndex = getArguments().getInt("param2");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    // region Updaters


    private void updateVideoList() {
        Log.d(TAG, "updatePodcastVideoListFromSubList 1");

        // The header is hidden first and shown again only for a titled category, so each rebuild
        // starts from a hidden header.
        rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.GONE);

        Log.d(TAG, "updatePodcastVideoListFromSubList 2");
        episodes.clear();
        // Requires arguments from newInstance, since categoryList is null without them.
        // categoryIndex comes from getInt, so it is never null once arguments exist. It must be
        // from 0 to size minus 1, or get throws IndexOutOfBoundsException.
        if (!categoryList.isEmpty() && categoryIndex != null) {
            Log.d(TAG, "updatePodcastVideoListFromSubList 3");
            Podcast podcast = categoryList.get(categoryIndex);
            episodes.addAll(podcast.getVideoPodcastList());

            // The literal "Podcast" title hides the header. The title must be non-null, or equals
            // is called on null.
            if (!podcast.title.equals("Podcast")) {
                rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.VISIBLE);
                titleTextView.setText(podcast.title);
            }
        }

        // Stops the spinner after a swipe, since the rebuild is synchronous and finishes here.
        hideRefresh();
    }

    // endregion


    private void hideRefresh() {
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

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
}

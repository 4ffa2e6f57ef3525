/*
 * Lists the podcasts of one group. The fragment is built either from a group map plus an index,
 * where the group is the key at that position in the map's sorted key order, or from a ready list.
 * onCreate reads the arguments. onCreateView fills the list through updatePodcastList before
 * creating the adapter around that same list object. Swiping re-runs updatePodcastList on the same
 * map without any request. A title row names the group unless the group is called "Podcast".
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
import com.telvenia.radioxdevel.adapters.PodcastAdapter;
import com.telvenia.radioxdevel.adapters.SpaceItemDecoration;
import com.telvenia.radioxdevel.model.Podcast;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link PlaybackControls}
 * interface.
 */
public class PodcastListFragment extends Fragment {
    public static final String TAG = "u";
    /**
     * 60 × 1000 = 60000 ms.
     */
    private static final long refreshInterval = Long.valueOf("60")*1000;

    private PlaybackControls listener;
    private View rootView;
    private RecyclerView.Adapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private AppCompatTextView categoryTitleView;

    /**
     * Null when the fragment is built from a plain list; updatePodcastList then leaves podcasts
     * untouched.
     */
    private TreeMap<String, ArrayList<Podcast>> categoryMap;
    /**
     * Given to PodcastAdapter as is; updatePodcastList clears and refills this same object.
     */
    private ArrayList<Podcast> podcasts = new ArrayList<>();
    /**
     * Comes from getInt, so it is 0 when "param2" is absent.
     */
    private Integer selectedIndex;
    private int columns = 1;

    /**
     * Custom newInstance
     *
     * @return A new instance of fragment PodcastListFragment.
     */
    public static PodcastListFragment newInstance(ArrayList<Podcast> podcasts) {
        PodcastListFragment fragment = new PodcastListFragment();
        Bundle args = new Bundle();
        // Read back under "param3" in onCreate; categoryMap stays null.
        args.putSerializable("param3", podcasts);
        fragment.setArguments(args);
        return fragment;
    }

    public static PodcastListFragment newInstance(TreeMap<String, ArrayList<Podcast>> categoryMap, int selectedIndex) {
        PodcastListFragment fragment = new PodcastListFragment();
        Bundle args = new Bundle();
        // The map is stored as a Serializable, so this fragment gets its own map from the
        // arguments.
        args.putSerializable("param1", categoryMap);
        args.putInt("param2", selectedIndex);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PodcastListFragment() {
    }

    private void updatePodcastList() {

        Log.d(TAG, "updatePodcastListFromMap 1");

        // The title row starts hidden and is shown again only for a named group.
        rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.GONE);

        if(categoryMap != null) {
            Log.d(TAG, "updatePodcastListFromMap 2");
            this.podcasts.clear();
            if (!categoryMap.isEmpty() && selectedIndex != null) {
                Log.d(TAG, "updatePodcastListFromMap 3");
                // Keys come in ascending order. Example: for keys "A", "B" and index 1, the group
                // is "B".
                String category = (String) categoryMap.keySet().toArray()[selectedIndex];

                this.podcasts.addAll(categoryMap.get(category));

                if(!category.equals("Podcast")) {
                    rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.VISIBLE);
                    categoryTitleView.setText(category);
                }

                // On the first call from onCreateView the adapter is still null. The exception is
                // caught, and the adapter is then built on the already filled list.
                try {
                    ((PodcastAdapter) adapter).updateItems(this.podcasts);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }

                Log.d(TAG, "updatePodcastListFromMap " + categoryMap.keySet().toArray()[selectedIndex] + " " + selectedIndex);
            }
        }

        // Called on every path, so a swipe's spinner stops even when there is no map.
        stopRefreshing();
    }

    private void stopRefreshing() {
        // Null on the first call from onCreateView, because the layout is looked up after
        // updatePodcastList.
        if(swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.fragment_podcast_list, container, false);

        categoryTitleView = (AppCompatTextView)rootView.findViewById(R.id.podcast_list_category_title_textview);

        Context context = rootView.getContext();
        LinearLayoutManager layoutManager;
        if (columns <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columns);
        }

        // Runs before the adapter exists, so the adapter starts with the selected group's entries.
        updatePodcastList();

        adapter = new PodcastAdapter(podcasts, listener);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.podcast_list_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.podcast_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only re-reads the map held by the fragment; nothing is fetched.
                updatePodcastList();
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);
        // Until this runs, the recycler has no adapter.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter); // Attach the adapter after a short delay
            }
        }, 50);
        recyclerView.addItemDecoration(new SpaceItemDecoration());
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlaybackControls) {
            // The host is passed to PodcastAdapter in onCreateView. Any other context fails fast
            // with a RuntimeException.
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
            categoryMap = (TreeMap<String, ArrayList<Podcast>>) getArguments().getSerializable("param1");
            selectedIndex = getArguments().getInt("param2");
            // Without a list argument, podcasts keeps its initial empty list.
            if(getArguments().getSerializable("param3") != null) {
                podcasts = (ArrayList<Podcast>) getArguments().getSerializable("param3");
            }
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // An adapter created earlier still holds the host it was given.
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

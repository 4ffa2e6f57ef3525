/*
 * Shows the songs of one chart, chosen by position from a sorted map of chart name to song list
 * passed in arguments. onCreate restores the map and index. onCreateView fills items through
 * updateChartList and then builds the adapter around that same list. A swipe refresh reruns
 * updateChartList against the stored map, with no network request. onResume and onPause toggle the
 * activity's back button, showing it only when several charts exist.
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
import com.telvenia.radioxdevel.adapters.FavoriteSongAdapter;
import com.telvenia.radioxdevel.adapters.SpaceItemDecoration;
import com.telvenia.radioxdevel.model.Song;

import java.util.ArrayList;
import java.util.TreeMap;

public class ChartListFragment extends Fragment {
    public static final String TAG = "b";
    /**
     * Sixty seconds: 60 × 1000 = 60,000 ms.
     */
    private static final long CACHE_DURATION_MS = Long.valueOf("60") * 1000L;

    private SwipeRefreshLayout refreshLayout;
    private View rootView;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private PlaybackControls host;
    /**
     * Shared with the adapter, so updateChartList refills this list in place rather than replacing
     * it, keeping the adapter's reference valid.
     */
    private ArrayList<Song> items = new ArrayList<>();
    private TreeMap<String, ArrayList<Song>> chartsByName;
    /**
     * Position among the map's keys in sorted order, not a key itself.
     */
    private Integer selectedIndex;
    private int columns = 1;
    private AppCompatTextView titleView;


    private void updateChartList() {
        Log.d(TAG, "updateChartListFromMap 1");
        // The title row starts hidden and is shown again only for a named category.
        rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.GONE);

        if (chartsByName != null) {
            Log.d(TAG, "updateChartListFromMap 2");
            items.clear();

            if (!chartsByName.isEmpty() && selectedIndex != null) {
                Log.d(TAG, "updateChartListFromMap 3");
                // Looks up the key by position in sorted order; with keys "charts" and "pop",
                // index 1 gives "pop". An index at or past the key count throws.
                String categoryName = (String) chartsByName.keySet().toArray()[selectedIndex];
                items.addAll(chartsByName.get(categoryName));

                // The category named "charts" gets no header.
                if (!categoryName.equals("charts")) {
                    rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.VISIBLE);
                    titleView.setText(categoryName);
                }

                Log.d(TAG, "updateChartListFromMap " + chartsByName.keySet().toArray()[selectedIndex] + " " + selectedIndex);
            }
        }

        // Called on every path, so the swipe spinner always stops even when nothing was loaded.
        stopRefreshing();
    }

    private void stopRefreshing() {
        if (refreshLayout != null) {
            try {
                refreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }


    public static ChartListFragment newInstance(
            TreeMap<String, ArrayList<Song>> chartsByName,
            int selectedIndex) {

        ChartListFragment fragment = new ChartListFragment();
        Bundle args = new Bundle();
        // TreeMap and ArrayList are Serializable, which lets the whole map travel in the Bundle.
        args.putSerializable("param1", chartsByName);
        args.putInt("param2", selectedIndex);
        fragment.setArguments(args);
        return fragment;
    }


    public ChartListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_podcast_list, container, false);
        titleView = (AppCompatTextView) rootView.findViewById(R.id.podcast_list_category_title_textview);
        Context context = rootView.getContext();
        RecyclerView.LayoutManager layoutManager;

        if (columns <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columns);
        }

        // Runs before refreshLayout is looked up, so its stopRefreshing call sees null and does
        // nothing on first build.
        updateChartList();
        adapter = new FavoriteSongAdapter(items, host);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.podcast_list_recycler_view);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.podcast_list_swipe_refresh_layout);

        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        updateChartList();
                    }
                }
        );

        recyclerView.setLayoutManager(layoutManager);
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        ((LinearLayoutManager) layoutManager).scrollToPosition(0);

        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        recyclerView.setAdapter(adapter);
                    }
                }, 50);

        recyclerView.addItemDecoration(new SpaceItemDecoration());
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PlaybackControls) {
            host = (PlaybackControls) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            chartsByName = (TreeMap<String, ArrayList<Song>>) getArguments().getSerializable("param1");
            // getInt gives 0 when the key is missing, so the first chart is the fallback.
            selectedIndex = getArguments().getInt("param2");

            // An optional ready list replaces items before the adapter is built; newInstance does
            // not set it, so on that path items comes from the map.
            if (getArguments().getSerializable("param3") != null) {
                items = (ArrayList<Song>) getArguments().getSerializable("param3");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onResume(){
        super.onResume();

        // With a single chart the category list opened this screen directly, so there is no
        // category screen to go back to and the button stays hidden.
        if(chartsByName.size() > 1) {
            ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
    }

}

/*
 * Shows the news items of one category, picked by its position among the sorted keys of a category
 * map, in a vertical RecyclerView with pull-to-refresh. newInstance packs the map and index into
 * the arguments and onCreate unpacks them. onCreateView calls showCategory to fill the shared
 * items list, then builds the adapter on that list. A swipe runs showCategory again, which refills
 * items from the same map, updates the adapter and stops the spinner. The host activity must
 * implement PlaybackControls, which is passed to the adapter.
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
import com.telvenia.radioxdevel.adapters.NewsAdapter;
import com.telvenia.radioxdevel.model.News;

import java.util.ArrayList;
import java.util.TreeMap;

public class NewsListFragment extends Fragment {
    /**
     * Each instance has its own adapter, built by onCreateView and updated by showCategory.
     */
    private RecyclerView.Adapter adapter;
    private static final long REFRESH_INTERVAL_MS = Long.valueOf("60") * 1000;

    public static final String TAG = "o";
    private PlaybackControls listener;

    /**
     * Category name to its items; the TreeMap keeps keys in ascending order, and categoryIndex
     * counts along that order.
     */
    private TreeMap<String, ArrayList<News>> categories;
    private Integer categoryIndex;
    /**
     * One list is reused across refreshes, since showCategory clears and refills it rather than
     * replacing it.
     */
    private ArrayList<News> items;
    private int columnCount = 1;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private View rootView;

    /**
     * TreeMap is Serializable, so the whole map goes into the Bundle under param1, next to the
     * index under param2.
     */
    public static NewsListFragment newInstance(TreeMap<String, ArrayList<News>> categories, int categoryIndex) {
        final NewsListFragment fragment = new NewsListFragment();
        final Bundle args = new Bundle();
        args.putSerializable("param1", categories);
        args.putInt("param2", categoryIndex);
        fragment.setArguments(args);
        return fragment;
    }

    public NewsListFragment() {
        this.items = new ArrayList<>();
    }

    /**
     * swipeRefreshLayout is still null during the first showCategory call from onCreateView, so
     * the check skips that call.
     */
    private void stopRefreshing() {
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException exc) {
                Log.e(TAG, exc.toString());
            }
        }
    }

    private void showCategory() {
        rootView.findViewById(R.id.news_list_category_title_layout).setVisibility(View.GONE);
        if (categories != null) {
            items.clear();
            if (!categories.isEmpty() && items != null) {
                // Takes the key at categoryIndex in sorted order: with keys News, Sports, Tech and
                // index 1 this yields Sports, while an index past the last key throws.
                final String categoryName = (String) categories.keySet().toArray()[categoryIndex];
                items.addAll(categories.get(categoryName));

                // The title bar hidden above is shown again only for categories other than News.
                if (!categoryName.equals("News")) {
                    rootView.findViewById(R.id.news_list_category_title_layout).setVisibility(View.VISIBLE);
                    ((AppCompatTextView) rootView.findViewById(R.id.news_list_category_title_textview)).setText(categoryName);
                }

                // On the first onCreateView the adapter is not built yet, so this call throws and
                // is logged; the adapter created next still receives the already filled items.
                try {
                    ((NewsAdapter) adapter).updateItems(items);
                } catch (NullPointerException exc) {
                    Log.e(TAG, exc.toString());
                }
            }
        }
        stopRefreshing();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_news_list, container, false);
        Context context = rootView.getContext();
        LinearLayoutManager layoutManager;
        // GridLayoutManager extends LinearLayoutManager, so either one fits this variable, and the
        // default columnCount of 1 gives a plain list.
        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
        }

        // Runs before the adapter is created so that items already holds the category's news when
        // it is handed over.
        showCategory();
        adapter = new NewsAdapter(items, listener);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.news_list_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.news_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                showCategory();
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);

        // The adapter is attached slightly later than the layout manager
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
            categories = (TreeMap<String, ArrayList<News>>) getArguments().getSerializable("param1");
            // getInt returns 0 when param2 is absent, which selects the first category.
            categoryIndex = getArguments().getInt("param2");
            // items is replaced only when a param3 entry exists, and newInstance stores just
            // param1 and param2.
            if (getArguments().getSerializable("param3") != null) {
                items = (ArrayList<News>) getArguments().getSerializable("param3");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        // The back button shows only while this fragment is resumed; onPause hides it again.
        super.onResume();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
    }
}

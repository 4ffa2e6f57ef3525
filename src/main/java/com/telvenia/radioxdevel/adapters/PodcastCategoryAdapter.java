/*
 * Shows podcast categories as a RecyclerView list, one row per key of a TreeMap from a category
 * title to its Song items, in sorted key order. Each row shows the title and the image of the
 * category's first song. Tapping a row replaces the chart tab's wrapper content with a
 * ChartListFragment built from the map and the row's index, and pushes it onto the back stack.
 * updateCategories swaps in a new map, rebuilds the titles from its keys and notifies the view.
 */
package com.telvenia.radioxdevel.adapters;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackControls;
import com.telvenia.radioxdevel.fragments.ChartListFragment;
import com.telvenia.radioxdevel.fragments.ChartWrapperFragment;
import com.telvenia.radioxdevel.model.Song;

import java.util.ArrayList;
import java.util.TreeMap;

public class PodcastCategoryAdapter extends RecyclerView.Adapter {

    private final PlaybackControls host;

    private static final String TAG = "a";

    private TreeMap<String, ArrayList<Song>> categoryMap;

    private ArrayList<String> categoryTitles = new ArrayList<>();
    private ArrayList<String> originalTitles = new ArrayList<>();


    public PodcastCategoryAdapter(TreeMap<String, ArrayList<Song>> categoryMap, PlaybackControls host) {
        this.categoryMap = categoryMap;
        // Titles follow the TreeMap's sorted key order, so row positions match the order of the
        // map's keys.
        this.categoryTitles.addAll(this.categoryMap.keySet());
        this.host = host;
        this.originalTitles.addAll(categoryTitles);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only PodcastCategoryViewHolder
        // instances.
        bindCategory((PodcastCategoryViewHolder) holder,position);
    }

    @Override
    public int getItemCount() {
        return categoryTitles.size();
    }


    public void bindCategory(final PodcastCategoryViewHolder holder, final int pos) {
        final String category = categoryTitles.get(pos);
        holder.bind(category);

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment at chartTabIndex must be a ChartWrapperFragment, as the cast
                // requires. categoryMap is read when the row is tapped, while pos is captured when
                // the row was bound and is the index ChartListFragment receives.
                if (host != null) {
                    ((ChartWrapperFragment) host.getFragment(MainActivity.chartTabIndex)).getChildFragmentManager()
                            .beginTransaction()
                            .replace(R.id.chart_wrapper_anchor, ChartListFragment.newInstance(categoryMap, pos), ChartListFragment.TAG)
                            .addToBackStack(ChartListFragment.TAG)
                            .commit();
                }

            }
        });

    }

    public void updateCategories(TreeMap<String, ArrayList<Song>> categoryMap) {
        this.categoryMap = categoryMap;
        // A fresh list of the new map's keys replaces the old titles, and notifyDataSetChanged
        // rebinds every row so row count and thumbnails follow the new map.
        categoryTitles = new ArrayList<>(categoryMap.keySet());
        notifyDataSetChanged();
    }

    public PodcastCategoryViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_podcast_category_item, parent, false);
        return new PodcastCategoryViewHolder(view);
    }


    public class PodcastCategoryViewHolder extends RecyclerView.ViewHolder {
        final View rootView;

        final AppCompatImageView thumbnailView;
        final AppCompatTextView titleView;

        String category;

        PodcastCategoryViewHolder(View rootView) {

            super(rootView);
            this.rootView = rootView;

            thumbnailView = (AppCompatImageView) rootView.findViewById(R.id.podcast_category_thumbnail_imageview);
            titleView = (AppCompatTextView) rootView.findViewById(R.id.podcast_category_title_textview);

            // The title color is set once per holder from MainActivity's static secondary color.
            titleView.setTextColor(MainActivity.secondaryColor);
        }

        void bind(String category){
            this.category = category;
            // Uses only the first song's imageUrl, so every category in the map must have at least
            // one song.
            String imageUrl = categoryMap.get(category).get(0).imageUrl;

            Picasso.with(rootView.getContext())
                    .load(imageUrl)
                    .placeholder(R.drawable.grey_background)
                    .error(R.mipmap.ic_launcher)
                    .into(thumbnailView);


            titleView.setText(category);
        }


        @Override
        public String toString() {

            // category is null before the first bind, so the holder must have been bound.
            return super.toString() + " '" + category + "'";
        }
    }
}

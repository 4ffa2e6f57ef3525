/*
 * Lists podcast categories, taken as the keys of a TreeMap from category name to its podcasts, so
 * rows follow the map's sorted key order. Each row shows the category name and an image taken from
 * the first podcast in that category. A click opens PodcastListFragment for the map and the row
 * position inside the menu tab. The category count picks both the row layout and the image used
 * when loading fails. The failure image is chosen once in the constructor, while the layout is
 * chosen each time a row is inflated, from the current count.
 */
package com.telvenia.radioxdevel.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.fragments.MenuWrapperFragment;
import com.telvenia.radioxdevel.fragments.PodcastListFragment;
import com.telvenia.radioxdevel.model.Podcast;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Podcast}s in categories and makes a call to the
 * specified {@link PlaybackControls}.
 */
public class PodcastCategoryAdapter2 extends RecyclerView.Adapter {

    private static final String TAG = "i";

    // from this number of categories on, the first item layout and the launcher icon placeholder are used
    public static final Integer GRID_THRESHOLD = 4;

    /**
     * Maps each category name to its podcasts; bind reads the first podcast of a category, so
     * every list must hold at least one entry.
     */
    private TreeMap<String, ArrayList<Podcast>> categoryMap;
    private ArrayList<String> categories = new ArrayList<>(); // to be modified
    /**
     * Filled once with the starting keys; updateCategories leaves it unchanged.
     */
    private ArrayList<String> originalCategories = new ArrayList<>(); // original category list

    private final PlaybackControls host;
    private Drawable placeholderDrawable;

    public PodcastCategoryAdapter2(TreeMap<String, ArrayList<Podcast>> catMap, PlaybackControls context) {
        categoryMap = catMap;
        categories.addAll(catMap.keySet());
        host = context;

        originalCategories.addAll(categories);
        // e.g. 5 categories give the launcher icon and 3 give the logo bitmap; updateCategories
        // does not revisit this choice.
        if (categories.size() >= GRID_THRESHOLD) {
            placeholderDrawable= ((MainActivity)host).getResources().getDrawable(R.mipmap.ic_launcher);
        } else {
            Bitmap logoBitmap = RadioTelveniaApplication.getRadioResult().getRadioNavigationLogoBitmap();
            if (logoBitmap == null) logoBitmap = RadioTelveniaApplication.getRadioResult().getDefaultAudioCoverBitmap();
            placeholderDrawable= new BitmapDrawable(((MainActivity)host).getResources(), logoBitmap);
        }
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCategory((PodcastCategoryViewHolder) holder, position);
    }

    public void bindCategory(final PodcastCategoryViewHolder holder, final int position) {
        holder.bind(categories.get(position));

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != host) {
                    // The fragment gets the map and the row position, not the category name;
                    // categories holds the map's keys in sorted order, so position n names the
                    // n-th key.
                    MenuWrapperFragment menuWrapperFragment = (MenuWrapperFragment) host.getFragment(MainActivity.menuTabIndex);
                    menuWrapperFragment.getChildFragmentManager().beginTransaction()
                            .replace(R.id.menu_wrapper_anchor, PodcastListFragment.newInstance(categoryMap, position), PodcastListFragment.TAG)
                            .addToBackStack(PodcastListFragment.TAG)
                            .commit();
                }
            }
        });
    }

    public void updateCategories(TreeMap<String, ArrayList<Podcast>> catMap) {
        categoryMap = catMap;
        // A new list replaces categories, while placeholderDrawable keeps its constructor choice;
        // rows inflated afterwards use the layout for the new count, and existing holders keep
        // theirs.
        categories = new ArrayList<>(catMap.keySet());

        notifyDataSetChanged(); // recyclerview method to notify adapter
    }

    public PodcastCategoryViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        Integer layoutToUse;
        // e.g. with 4 categories rows use fragment_podcast_category_item, and with 3 they use
        // fragment_podcast_category_item_2; viewType is ignored.
        if (categories.size() >= GRID_THRESHOLD){
            layoutToUse = R.layout.fragment_podcast_category_item;
        } else {
            layoutToUse = R.layout.fragment_podcast_category_item_2;
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutToUse, parent, false);
        return new PodcastCategoryViewHolder(view);
    }

    public class PodcastCategoryViewHolder extends RecyclerView.ViewHolder {

        String category;

        final View rootView;
        final AppCompatImageView thumbnailView;
        final AppCompatTextView titleView;

        PodcastCategoryViewHolder(View view) {
            super(view);

            rootView = view;

            thumbnailView = (AppCompatImageView) view.findViewById(R.id.podcast_category_thumbnail_imageview);
            titleView = (AppCompatTextView) view.findViewById(R.id.podcast_category_title_textview);

            titleView.setTextColor(MainActivity.secondaryColor);
        }

        void bind(String category) {
            this.category = category;

            // use the first podcast to retrieve category data
            Podcast podcast = categoryMap.get(category).get(0);

            String categoryImage = podcast.categoryImage;
            String podcastThumbnail = podcast.thumbnail;

            // categoryImage must not be null, since equals is called on it; only an empty string
            // falls back to the first podcast's thumbnail.
            String uri = categoryImage;
            if (uri.equals("")) uri = podcastThumbnail;

            Picasso.with(rootView.getContext())
                    .load(uri)
                    .placeholder(R.drawable.grey_background)
                    .error(placeholderDrawable)
                    .into(thumbnailView);

            // The title is the map key itself.
            titleView.setText(category);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + category + "'";
        }
    }
}

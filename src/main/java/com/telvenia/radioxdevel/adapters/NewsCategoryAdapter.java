/*
 * Shows news categories as a RecyclerView list, one row per key of a TreeMap from a category title
 * to its News items, in the map's sorted key order. Each row shows the title and a thumbnail: the
 * first non-empty image URL among the category's news, taken from an embedded video's thumbnail or
 * else from the item's own url. Tapping a row puts a NewsListFragment, built from the whole map
 * and the row's index, into the menu tab's wrapper fragment and pushes it on the back stack.
 * updateCategories swaps in a new map and rebuilds the titles from its keys.
 */
package com.telvenia.radioxdevel.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackControls;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.fragments.MenuWrapperFragment;
import com.telvenia.radioxdevel.fragments.NewsListFragment;
import com.telvenia.radioxdevel.model.News;

import java.util.ArrayList;
import java.util.TreeMap;

public class NewsCategoryAdapter extends RecyclerView.Adapter {

    private static final String TAG = "f";

    private final PlaybackControls host;

    private TreeMap<String, ArrayList<News>> categoryMap;

    private ArrayList<String> categoryTitles = new ArrayList<>();
    private final ArrayList<String> originalTitles = new ArrayList<>();
    private Drawable placeholderDrawable;



    public NewsCategoryAdapter(TreeMap<String, ArrayList<News>> categoryMap, PlaybackControls host) {
        this.categoryMap = categoryMap;
        this.categoryTitles.addAll(this.categoryMap.keySet());
        this.host = host;
        this.originalTitles.addAll(categoryTitles);
        // Sets the fallback image for thumbnails that fail to load: the planning cover bitmap if
        // there is one, else the default planning cover.
        Bitmap placeholder = RadioTelveniaApplication.getRadioResult().getPlanningCoverBitmap();
        if(placeholder == null){
            placeholder = RadioTelveniaApplication.getRadioResult().getDefaultPlanningCoverBitmap();
        }
        // Casts host to MainActivity to get its resources, so host must be a non-null MainActivity
        // here, even though the tap listener checks host for null.
        placeholderDrawable = new BitmapDrawable(((MainActivity)this.host).getResources(), placeholder);
    }

    /**
     * Chooses one image URL for a news item. A video link holding a YouTube embed id wins and
     * yields that video's hqdefault thumbnail. If the video link has no id, or there is no video
     * link, news.url is used, and with neither the result is the empty string.
     */
    static String getImageUrl(News news){
        String imageUrl = "";
        if(!TextUtils.isEmpty(news.videoLink)) {
            String youtubeVideoId = extractVideoId(news.videoLink);
            if( youtubeVideoId!= null && !TextUtils.isEmpty(youtubeVideoId)){
                imageUrl = "https://i.ytimg.com/vi/" + youtubeVideoId + "/hqdefault.jpg";
            }else if(!TextUtils.isEmpty(news.url)){
                imageUrl = news.url;
            }
        }else if(!TextUtils.isEmpty(news.url)){
            imageUrl = news.url;
        }

        return imageUrl;
    }

    /**
     * Only from youtube
     */
    private static String extractVideoId(String url ){
        int start = url.indexOf("www.youtube.com/embed/");
        if (start < 0) {
            return null;
        }
        return url.substring(start + 22, url.length());
    }

    /**
     * With updateImages true, returns the first non-empty URL in list order, or the empty string
     * when no item has one or the list is empty. With false, it looks only at the first item, so
     * the list must not be empty.
     */
    static String getFirstImageUrl(ArrayList<News> news, Boolean updateImages){
        String result = "";
        if(updateImages){
            for(News newsItem: news){
                result = getImageUrl(newsItem);
                if(!TextUtils.isEmpty(result)){
                    break;
                }
            }
        }else{
           result = getImageUrl(news.get(0));
        }
        return result;

    }

    @Override
    public int getItemCount() {
        return categoryTitles.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCategory((NewsCategoryViewHolder) holder,position);
    }

    public void bindCategory(final NewsCategoryViewHolder holder, final int pos) {
        final String category = categoryTitles.get(pos);
        holder.bind(category);

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (host != null) {
                    ((MenuWrapperFragment) host.getFragment(MainActivity.menuTabIndex)).getChildFragmentManager().beginTransaction()
                            .replace(R.id.menu_wrapper_anchor, NewsListFragment.newInstance(categoryMap, pos), NewsListFragment.TAG)
                            .addToBackStack(NewsListFragment.TAG)
                            .commit();
                }

            }
        });

    }

    public void updateCategories(TreeMap<String, ArrayList<News>> categoryMap) {
        this.categoryMap = categoryMap;
        // Builds a new list instead of refilling categoryTitles. Its order again follows the
        // TreeMap's sorted keys, which matches the positions NewsListFragment receives.
        categoryTitles = new ArrayList<>(categoryMap.keySet());
        notifyDataSetChanged();
    }

    public NewsCategoryViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_news_category_item, parent, false);
        return new NewsCategoryViewHolder(view);
    }

    public class NewsCategoryViewHolder extends RecyclerView.ViewHolder {
        final View rootView;

        final AppCompatImageView thumbnailView;
        final AppCompatTextView titleView;

        String category;

        NewsCategoryViewHolder(View rootView) {

            super(rootView);
            this.rootView = rootView;

            thumbnailView = (AppCompatImageView) rootView.findViewById(R.id.news_category_thumbnail_imageview);
            titleView = (AppCompatTextView) rootView.findViewById(R.id.news_category_title_textview);

            titleView.setTextColor(MainActivity.secondaryColor);

        }

        void bind(String category){
            this.category = category;
            // The titles come from this map's own keys, so the lookup finds a list for every row.
            String imageUrl = NewsCategoryAdapter.getFirstImageUrl(categoryMap.get(category), true);
            // Picasso rejects an empty path but accepts null, which shows the placeholder without
            // making a request, so an empty result is turned into null.
            if(TextUtils.isEmpty(imageUrl)){
                imageUrl = null;
            }

            Picasso.with(rootView.getContext())
                    .load(imageUrl)
                    .placeholder(R.drawable.grey_background)
                    .error(placeholderDrawable)
                    .into(thumbnailView);

            titleView.setText(category);
        }


        @Override
        public String toString() {

            return super.toString() + " '" + category + "'";
        }
    }
}

/*
 * Shows News entries in a RecyclerView, each row with a thumbnail, an optional play icon, a
 * reformatted publication date and a title. The constructor copies the given list into items and
 * builds a fallback image from the radio's navigation logo, or from the default audio cover when
 * there is no logo bitmap. updateItems later replaces the contents and redraws every row. Each
 * bind fills a NewsViewHolder and installs a click listener. A click on a row with a YouTube embed
 * link stops the play tab's playback and hands the link to the host 250 ms later, while a row with
 * only a post link opens it in a WebPageFragment.
 */
package com.telvenia.radioxdevel.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackControls;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.WebPageFragment;
import com.telvenia.radioxdevel.model.News;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * {@link RecyclerView.Adapter} that can display a {@link News} and makes a call to the
 * specified {@link PlaybackControls}.
 */
public class NewsAdapter extends RecyclerView.Adapter {

    private static final String TAG = "g";

    /**
     * An owned copy: the constructor and updateItems copy entries into it, so changes to the
     * caller's list are not shown until updateItems is called again.
     */
    private ArrayList<News> items = new ArrayList<>(); // to be modified

    private final PlaybackControls host;
    /**
     * Built once and shared by every row; Picasso shows it when a thumbnail fails to load.
     */
    private Drawable placeholderDrawable;

    public NewsAdapter(ArrayList<News> items, PlaybackControls context) {
        host = context;
        this.items.addAll(items);

        Bitmap logoBitmap = RadioTelveniaApplication.getRadioResult().getRadioNavigationLogoBitmap();
        if (logoBitmap == null) logoBitmap = RadioTelveniaApplication.getRadioResult().getDefaultAudioCoverBitmap();
        // The host must be a MainActivity, because its Resources are read through this cast; any
        // other PlaybackControls implementation throws ClassCastException here.
        placeholderDrawable= new BitmapDrawable(((MainActivity)host).getResources(), logoBitmap);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindNewsItem((NewsViewHolder) holder, position);
    }

    /**
     * A new listener is set on every bind, so a recycled holder never keeps the action of the row
     * it showed before. The listener reads the links from holder.item at click time rather than
     * from position.
     */
    public void bindNewsItem(final NewsViewHolder holder, final int position) {
        holder.bind(items.get(position));

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != host) {

                    // Only links whose lower-cased form contains youtube.com/embed/ count as
                    // video; e.g. ".../YouTube.com/Embed/abc" plays, while
                    // "youtube.com/watch?v=abc" falls through to the post link.
                    final String videoLink = holder.item.videoLink;
                    final String postLink = holder.item.link;

                    //if video available, play it, else, if exists, open the web page
                    if (!TextUtils.isEmpty(videoLink) && videoLink.toLowerCase().contains("youtube.com/embed/")) {

                        // after a short delay, hand the video link to the PlaybackControls interface
                        PlayFragment playFragment = ((PlayFragment) host.getFragment(MainActivity.playTabIndex));
                        // stop background audio before new video
                        if(playFragment!=null) {
                            playFragment.stopPlayback();
                            playFragment.stopVideo();
                            PlayVideoActivity.setPlayingBeforePause(false);
                        }
                        // The link reaches host.openLink 250 ms after playback was stopped; when
                        // no PlayFragment is found, nothing is stopped but the link is still
                        // handed over.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                host.openLink(videoLink);
                            }
                        }, 250);
                    }
                    else if(postLink!=null && !postLink.equals("null") && !postLink.equals("")) {
                        // Reached only when there is no embed video; a postLink that is null,
                        // empty or the literal text "null" makes the click do nothing.
                        host.addFragment(WebPageFragment.newInstanceWithUrl(postLink));
                    }
                }
            }
        });
    }

    /**
     * Clears and refills the same list, then asks RecyclerView to rebind every row; no per-item
     * change events are sent.
     */
    public void updateItems(ArrayList<News> news) {
        this.items.clear();
        this.items.addAll(news);

        notifyDataSetChanged(); // recyclerview method to notify adapter
    }

    /**
     * Every row uses the same layout; viewType is ignored.
     */
    public NewsViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_news_item, parent, false);
        return new NewsViewHolder(view);
    }

    public class NewsViewHolder extends RecyclerView.ViewHolder {

        /**
         * The News last passed to bind, read by the click listener and by toString.
         */
        News item;

        final View rootView;
        final AppCompatImageView thumbnailView;
        final AppCompatImageView playIcon;
        final AppCompatTextView dateView;
        final AppCompatTextView titleView;

        NewsViewHolder(View view) {
            super(view);

            rootView = view;
            thumbnailView = (AppCompatImageView) view.findViewById(R.id.news_img_imageview);
            playIcon = (AppCompatImageView) view.findViewById(R.id.news_item_play_imageview);
            dateView = (AppCompatTextView) view.findViewById(R.id.news_pub_date_textview);
            titleView = (AppCompatTextView) view.findViewById(R.id.news_title_textview);
        }

        /**
         * Parses the publication date and rewrites it as weekday, day, month name and year before
         * passing it to StringUtils.capitalize. On a parse failure the error is logged and the input
         * text goes on unchanged.
         */
        private String formatDate(String date) {

            // the date may carry a zone name (GMT, PDT) or a numeric offset
            String timezone;
            // e.g. "Tue, 03 Jun 2008 11:05:30 GMT" is parsed with z, and "Tue, 03 Jun 2008
            // 11:05:30 +0200" with Z; any text without GMT or PDT gets Z.
            if (date.contains("GMT") || date.contains("PDT")) {
                timezone = "z";
            } else {
                timezone = "Z";
            }

            String RFC_1123_DATE_TIME = "EEE, dd MMM yyyy HH:mm:ss " + timezone;
            SimpleDateFormat rfc1123Format = new SimpleDateFormat(RFC_1123_DATE_TIME, Locale.US);

            try {
                java.util.Date d = rfc1123Format.parse(date);

                // Formats in the device's default locale and time zone, so the GMT example shows
                // as "Tuesday 3 June 2008" on an English device in a zone where that instant still
                // falls on the 3rd.
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE d MMMM yyyy");
                date = dateFormat.format(d);
            } catch (ParseException e) {
                Log.e(TAG, e.toString());
            }

            // Only the first character is upper-cased; e.g. a Spanish device's "martes 3 junio
            // 2008" becomes "Martes 3 junio 2008".
            return org.apache.commons.lang3.StringUtils.capitalize(date);
        }

        void bind(News newsItem) {

            item = newsItem;
            // The choice of image URL is left to NewsCategoryAdapter.getImageUrl.
            String uri = NewsCategoryAdapter.getImageUrl(newsItem);

            // Picasso throws on an empty path string, so an empty URL is turned into null before
            // loading.
            if (TextUtils.isEmpty(uri)) uri = null;

            Picasso.with(rootView.getContext())
                    .load(uri)
                    .placeholder(R.drawable.grey_background)
                    .error(placeholderDrawable)
                    .into(thumbnailView);

            // Each visibility is set in both directions on every bind, because a recycled holder
            // may still carry the previous row's state.
            playIcon.setVisibility(TextUtils.isEmpty(newsItem.videoLink) ? View.GONE : View.VISIBLE);

            if (!TextUtils.isEmpty(newsItem.pubDate)) {
                dateView.setVisibility(View.VISIBLE);
                dateView.setText(formatDate(newsItem.pubDate));
            } else {
                dateView.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(newsItem.title)) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(newsItem.title);
            } else {
                titleView.setVisibility(View.GONE);
            }
        }

        @Override
        public String toString() {
            // Reads item, so it assumes bind has already run.
            return super.toString() + " '" + item.title + "'";
        }
    }
}

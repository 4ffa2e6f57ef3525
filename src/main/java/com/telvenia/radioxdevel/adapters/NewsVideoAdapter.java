/*
 * Lists video Episodes in a RecyclerView using the news row layout, with the date hidden, a dark
 * overlay shown and the title drawn in MainActivity.secondaryColor. The adapter keeps the caller's
 * list as sourceItems and also a copy in items. The count, the binding and the clicks all read
 * sourceItems, so the rows follow the caller's list. A click on an episode whose video link
 * contains a YouTube embed path stops the play tab's playback and opens the link through the host
 * after 250 ms. Any other click does nothing.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackControls;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.Episode;
import com.telvenia.radioxdevel.fragments.PlayFragment;

import java.util.ArrayList;

/**
 * {@link RecyclerView.Adapter} that can display News videos and makes a call to the
 * specified {@link PlaybackControls}.
 */
public class NewsVideoAdapter extends RecyclerView.Adapter {

    private static final String TAG = "k";

    /**
     * Kept by reference, not copied; changes the caller makes show up at the next bind, but
     * RecyclerView is not notified of them.
     */
    private final ArrayList<Episode> sourceItems;
    private ArrayList<Episode> items = new ArrayList<>(); // to be modified

    private final PlaybackControls host;
    private Drawable placeholderDrawable;

    public NewsVideoAdapter(ArrayList<Episode> items, PlaybackControls context) {
        sourceItems = items;
        host = context;

        this.items.addAll(items);

        Bitmap logoBitmap = RadioTelveniaApplication.getRadioResult().getRadioNavigationLogoBitmap();
        if (logoBitmap == null) logoBitmap = RadioTelveniaApplication.getRadioResult().getDefaultAudioCoverBitmap();
        // As in the news list, the host must be a MainActivity for this cast, and the fallback
        // image is the navigation logo or else the default audio cover.
        placeholderDrawable= new BitmapDrawable(((MainActivity)host).getResources(), logoBitmap);
    }

    @Override
    public int getItemCount() {
        // Counts sourceItems, the same list bindVideoNews indexes, so positions match the caller's
        // list.
        return sourceItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindVideoNews((NewsVideoViewHolder) holder, position);
    }

    /**
     * Unlike the news list, the click finds the episode by the position captured at bind time
     * rather than by holder.item; the two agree as long as the list is not changed without a
     * rebind.
     */
    public void bindVideoNews(final NewsVideoViewHolder holder, final int position) {
        holder.bind(sourceItems.get(position), position);

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != host) {
                    // Only lower-cased links containing youtube.com/embed/ play; e.g. an empty
                    // link or a youtube.com/watch?v= link makes the click do nothing.
                    final String videoLink = sourceItems.get(position).videoLink;

                    //if video available, play it
                    if (!TextUtils.isEmpty(videoLink) && videoLink.toLowerCase().contains("youtube.com/embed/")) {

                        // after a short delay, hand the video link to the PlaybackControls interface
                        PlayFragment playFragment = ((PlayFragment) host.getFragment(MainActivity.playTabIndex));
                        // stop playback before video starts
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
                }
            }
        });

        holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // long clicks are not consumed
                return false;
            }
        });
    }

    /**
     * Inflates the news row layout; this holder also looks up the dark layer and title layout
     * views, which the news holder does not touch. viewType is ignored.
     */
    public NewsVideoViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_news_item, parent, false);
        return new NewsVideoViewHolder(view);
    }

    public class NewsVideoViewHolder extends RecyclerView.ViewHolder {

        Episode item;

        final View rootView;
        final AppCompatImageView thumbnailView;
        final AppCompatImageView playIcon;
        final AppCompatTextView darkLayer;
        final LinearLayout titleLayout;
        final AppCompatTextView dateView;
        final AppCompatTextView titleView;

        NewsVideoViewHolder(View view) {
            super(view);

            rootView = view;

            thumbnailView = (AppCompatImageView) view.findViewById(R.id.news_img_imageview);
            playIcon = (AppCompatImageView) view.findViewById(R.id.news_item_play_imageview);
            darkLayer = (AppCompatTextView) view.findViewById(R.id.news_dark_layer);
            titleLayout = (LinearLayout) view.findViewById(R.id.news_item_title_layout);
            dateView = (AppCompatTextView) view.findViewById(R.id.news_pub_date_textview);
            titleView = (AppCompatTextView) view.findViewById(R.id.news_title_textview);

            // Set once per holder because the color is the same for every row; bind never changes
            // it.
            titleView.setTextColor(MainActivity.secondaryColor);
        }

        void bind(Episode episode, int position) {
            item = episode;

            String uri = episode.thumbnail;

            // An empty thumbnail becomes null, since Picasso throws on an empty path string.
            if (TextUtils.isEmpty(uri)) uri = null;

            Picasso.with(rootView.getContext())
                    .load(uri)
                    .placeholder(R.drawable.grey_background)
                    .error(placeholderDrawable)
                    .into(thumbnailView);

            playIcon.setVisibility(TextUtils.isEmpty(episode.videoLink) ? View.GONE : View.VISIBLE);

            // These two are set unconditionally on every bind, so a recycled view cannot keep
            // other values.
            dateView.setVisibility(View.GONE);
            darkLayer.setVisibility(View.VISIBLE);

            String titleText = episode.title;

            // The whole title layout is hidden when the title is empty, not just the text view, so
            // no part of the title area stays visible.
            if (!TextUtils.isEmpty(titleText)) {
                titleLayout.setVisibility(View.VISIBLE);
                titleView.setText(titleText);
            } else {
                titleLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + item.title + "'";
        }
    }
}

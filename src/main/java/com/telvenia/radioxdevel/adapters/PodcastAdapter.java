/*
 * Lists Podcast entries with a thumbnail, a title and an optional short description, and sends a
 * click to the matching screen inside the menu tab. A podcast with a media value opens
 * PodcastDetailsFragment. One without media but with a non-empty video podcast list opens
 * PodcastListFragment2, and any other podcast ignores the click. Both screens receive the
 * adapter's whole items list and the clicked position. The MenuWrapperFragment's child fragment
 * manager places them over menu_wrapper_anchor and onto the back stack.
 */
package com.telvenia.radioxdevel.adapters;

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
import com.telvenia.radioxdevel.fragments.MenuWrapperFragment;
import com.telvenia.radioxdevel.fragments.PodcastDetailsFragment;
import com.telvenia.radioxdevel.fragments.PodcastListFragment2;
import com.telvenia.radioxdevel.model.Podcast;

import java.util.ArrayList;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Podcast} and makes a call to the
 * specified {@link PlaybackControls}.
 */
public class PodcastAdapter extends RecyclerView.Adapter {

    private static final String TAG = "j";

    private ArrayList<Podcast> items = new ArrayList<>(); // to be modified

    private final PlaybackControls host;

    /**
     * The list given here is copied into items, which the count, the binding and the click
     * handlers all read and updateItems refills.
     */
    public PodcastAdapter(ArrayList<Podcast> items, PlaybackControls context) {
        host = context;

        this.items.addAll(items);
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
        bindPodcast((PodcastViewHolder) holder, position);
    }

    /**
     * The click reads items at the position captured when the holder was bound, not the item
     * stored in the holder.
     */
    public void bindPodcast(final PodcastViewHolder holder, final int position) {
        holder.bind(items.get(position));

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != host) {

                    // podcasts with audio open the details, the others open their video list if any
                    if (!TextUtils.isEmpty(items.get(position).media)) {
                        // e.g. a podcast with a media value opens the details even if it also has
                        // videos, while one with empty media and two video podcasts opens the
                        // video list.
                        MenuWrapperFragment menuWrapperFragment = (MenuWrapperFragment) host.getFragment(MainActivity.menuTabIndex);
                        // replace puts the new screen in menu_wrapper_anchor and addToBackStack
                        // lets Back return to this list; the video branch below does the same.
                        menuWrapperFragment.getChildFragmentManager().beginTransaction()
                                .replace(R.id.menu_wrapper_anchor, PodcastDetailsFragment.newInstance(items, position), PodcastDetailsFragment.TAG)
                                .addToBackStack(PodcastDetailsFragment.TAG)
                                .commit();
                    }
                    else if (!items.get(position).getVideoPodcastList().isEmpty()){
                        // Reached only when media is empty; if the video list is also empty,
                        // nothing happens.
                        MenuWrapperFragment menuWrapperFragment = (MenuWrapperFragment) host.getFragment(MainActivity.menuTabIndex);
                        menuWrapperFragment.getChildFragmentManager().beginTransaction()
                                .replace(R.id.menu_wrapper_anchor, PodcastListFragment2.newInstance(items, position), PodcastListFragment2.TAG)
                                .addToBackStack(PodcastListFragment2.TAG)
                                .commit();
                    }                }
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
     * Clears and refills the same list object rather than replacing it, then rebinds every row, so
     * the positions captured by new listeners refer to the new contents.
     */
    public void updateItems(ArrayList<Podcast> podcasts) {
        this.items.clear();
        this.items.addAll(podcasts);

        notifyDataSetChanged(); // recyclerview method to notify adapter
    }

    public PodcastViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_podcast_item, parent, false);
        return new PodcastViewHolder(view);
    }

    public class PodcastViewHolder extends RecyclerView.ViewHolder {

        Podcast item;

        final View rootView;
        final AppCompatImageView thumbnailView;
        final AppCompatTextView titleView;
        final AppCompatTextView contentView;

        PodcastViewHolder(View view) {
            super(view);

            rootView = view;

            thumbnailView = (AppCompatImageView) view.findViewById(R.id.podcast_thumbnail_imageview);
            titleView = (AppCompatTextView) view.findViewById(R.id.podcast_title_textview);
            contentView = (AppCompatTextView) view.findViewById(R.id.podcast_content_textview);

            titleView.setTextColor(MainActivity.secondaryColor);
            contentView.setTextColor(MainActivity.secondaryColor);
        }

        void bind(Podcast podcast) {
            item = podcast;

            String uri = podcast.thumbnail;

            // A grey background shows while loading, and the launcher icon replaces an image that
            // fails to load.
            Picasso.with(rootView.getContext())
                    .load(uri)
                    .placeholder(R.drawable.grey_background)
                    .error(R.mipmap.ic_launcher)
                    .into(thumbnailView);

            // The title is always set, while the description view is hidden when empty, so a
            // recycled row does not keep another podcast's text.
            titleView.setText(podcast.title);

            if (!TextUtils.isEmpty(podcast.shortDescription)) {

                contentView.setVisibility(View.VISIBLE);
                contentView.setText(podcast.shortDescription);
            } else {
                contentView.setVisibility(View.GONE);
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + item.title + "'";
        }
    }
}

/*
 * Shows a list of favorite songs in a RecyclerView, filling each row from a Song with a
 * Picasso-loaded cover, title, artist, an optional label and a position text. onCreateViewHolder
 * inflates a row and wraps it in a FavoriteSongViewHolder. onBindViewHolder hands the song at that
 * index to the holder's bind and wires a tap that opens the song's details through the
 * PlaybackControls host. The rows read the list passed to the constructor by reference, so a
 * change to that list shows only after the caller notifies the adapter.
 */
package com.telvenia.radioxdevel.adapters;

import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackControls;
import com.telvenia.radioxdevel.model.Song;

import java.util.ArrayList;

/**
 * Shows favorite songs. Tapping a row always calls showSongDetails with true for that row's song.
 */
public class FavoriteSongAdapter extends RecyclerView.Adapter {

    private final PlaybackControls host;

    private static final String TAG = "b";

    private final ArrayList<Song> songs;
    private ArrayList<Song> songCopy;

    public FavoriteSongAdapter(ArrayList<Song> songs, PlaybackControls host) {
        this.songCopy = new ArrayList<>();
        this.songs = songs;
        this.host = host;
        this.songCopy.addAll(songs);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only FavoriteSongViewHolder instances.
        bindSong((FavoriteSongViewHolder) holder, position);
    }


    @Override
    public int getItemCount() {
        // Counts the caller's list, not songCopy, so an empty list gives no rows.
        return songs.size();
    }


    public void bindSong(final FavoriteSongViewHolder holder, final int pos) {

        // bind runs before the listeners are set, so holder.song is already the song at pos when a
        // tap can arrive.
        holder.bind(songs.get(pos));

        // Each rebind replaces the previous listener. The listener reads holder.song when tapped
        // instead of capturing pos, so a recycled row opens the song it shows now; with a null
        // host the tap does nothing.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (host != null) {
                    host.showSongDetails(holder.song,true);
                }

            }
        });

        holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed, so the view treats it as not
                // handled.
                return false;
            }
        });


    }

    public FavoriteSongViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_favorite_item, parent, false);
        return new FavoriteSongViewHolder(view);
    }


    public class FavoriteSongViewHolder extends RecyclerView.ViewHolder {
        final View rootView;
        final AppCompatTextView titleView, artistView, labelView, positionView;
        final AppCompatImageView coverView, trendView;
        final AppCompatImageButton optionButton;
        final LinearLayout positionLayout;


        /**
         * The song last given to bind. It is null until the first bind and is read by the tap
         * listener and by toString.
         */
        Song song;


        FavoriteSongViewHolder(View rootView) {

            super(rootView);
            this.rootView = rootView;

            coverView = (AppCompatImageView) rootView.findViewById(R.id.song_cover);
            titleView = (AppCompatTextView) rootView.findViewById(R.id.song_title);
            artistView = (AppCompatTextView) rootView.findViewById(R.id.artist_name);
            labelView = (AppCompatTextView) rootView.findViewById(R.id.label_name);
            optionButton = (AppCompatImageButton) rootView.findViewById(R.id.optional_img);

            positionLayout = (LinearLayout)rootView.findViewById(R.id.favorite_item_pos_layout);
            trendView = (AppCompatImageView) rootView.findViewById(R.id.favorite_item_trend_imageview);
            positionView = (AppCompatTextView) rootView.findViewById(R.id.favorite_item_pos_textview);
            // The position block is made visible once per holder, and bind changes only its text.
            positionLayout.setVisibility(View.VISIBLE);
            titleView.setTextColor(MainActivity.accentColor);
            artistView.setTextColor(MainActivity.secondaryColor);
            labelView.setTextColor(MainActivity.secondaryColor);


        }

        void bind(Song song){
            this.song = song;

            Picasso.with(rootView.getContext())
                    .load(song.imageUrl)
                    .fit()
                    .placeholder(R.drawable.grey_background)
                    .error(R.mipmap.ic_launcher)
                    .into(coverView);


            titleView.setText(song.title);
            artistView.setText(song.artist);

            // The label shows only when it has real text. Null, an empty string and the literal
            // text "null" all clear the view, so a recycled row never keeps an old label.
            if (song.label != null && !song.label.equals("") && !song.label.equals("null")) {
                labelView.setText(song.label);
            } else {
                labelView.setText("");
            }
            // Only a non-empty position is written. Otherwise positionView is emptied.
            if(song.position != null && !song.position.equals("")){
                positionView.setText(song.position);
            } else {
                positionView.setText("");
            }

        }


        @Override
        public String toString() {

            // Reads song.title, so the holder must have been bound at least once.
            return super.toString() + " '" + song.title + "'";
        }
    }
}

/*
 * Lists songs in a RecyclerView using the favorite-item row layout, with title, artist, an
 * optional label and a cover. Covers come either straight from each song's coverUrl or, when
 * useRemoteCovers is set, from a JSON metadata request built from the artist and title, whose
 * reply names the cover to load. The adapter keeps its own copy of the songs, which replaceSongs
 * refills. Tapping a row opens the song's details through the PlaybackControls host, but only for
 * songs marked favoritable.
 */
package com.telvenia.radioxdevel.adapters;

import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackControls;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.RadioTheme;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.utils.UrlBuilder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SongAdapter extends RecyclerView.Adapter {

    private final PlaybackControls host;

    private static final String TAG = "c";

    private ArrayList<Song> songCopy;
    private Boolean useRemoteCovers;

    RadioTheme theme;

    /**
     * The two-argument form loads covers from each song's coverUrl.
     */
    public SongAdapter(ArrayList<Song> songs, PlaybackControls host) {
        this.useRemoteCovers = false;
        this.songCopy = new ArrayList<>();
        this.host = host;
        this.songCopy.addAll(songs);
        this.theme = RadioTelveniaApplication.getRadioResult().getChannelTheme();
    }

    public SongAdapter(ArrayList<Song> songs, PlaybackControls host, Boolean useRemoteCovers) {
        this.songCopy = new ArrayList<>();
        this.host = host;
        this.songCopy.addAll(songs);
        // bind unboxes this value, so it must not be null.
        this.useRemoteCovers = useRemoteCovers;
        this.theme = RadioTelveniaApplication.getRadioResult().getChannelTheme();

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSong((SongViewHolder) holder, position);
    }


    @Override
    public int getItemCount() {
        return songCopy.size();
    }


    public void bindSong(final SongViewHolder holder, final int pos) {

        holder.bind(songCopy.get(pos));

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // favoritable is a Boolean, so the null check comes first to avoid unboxing null,
                // and a null or false value makes the tap do nothing. holder.song is read at tap
                // time, so after a metadata reply it is the song parsed from that reply.
                if (host != null && holder.song.favoritable != null && holder.song.favoritable) {
                    host.showSongDetails(holder.song,true);
                }

            }
        });
        holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

    public void replaceSongs(ArrayList<Song> newSongs) {
        this.songCopy.clear();
        // The list is refilled in place and then notifyDataSetChanged runs, so every row rebinds
        // from the new list.
        this.songCopy.addAll(newSongs);
        notifyDataSetChanged();
    }

    public SongViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_favorite_item, parent, false);
        return new SongViewHolder(view);
    }


    public class SongViewHolder extends RecyclerView.ViewHolder {
        final View rootView;
        final AppCompatTextView titleView, artistView, labelView;
        final AppCompatImageView coverView;
        final AppCompatImageButton optionButton;


        Song song;



        SongViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;

            coverView = (AppCompatImageView) rootView.findViewById(R.id.song_cover);
            titleView = (AppCompatTextView) rootView.findViewById(R.id.song_title);
            artistView = (AppCompatTextView) rootView.findViewById(R.id.artist_name);
            labelView = (AppCompatTextView) rootView.findViewById(R.id.label_name);
            optionButton = (AppCompatImageButton) rootView.findViewById(R.id.optional_img);
            titleView.setTextColor(MainActivity.accentColor);
            artistView.setTextColor(MainActivity.secondaryColor);
            labelView.setTextColor(MainActivity.secondaryColor);


        }

        private void loadCover(final String artistName, final String songName) {
            requestCover(artistName, songName);
        }

        /**
         * Sends one JSON request per bind. The listeners are fields of this holder, so the reply
         * updates this holder's views, but only while it still shows the song asked for.
         */
        private void requestCover(final String artistName, final String songName) {

            String getUrl = UrlBuilder.buildCoverUrl(artistName, songName);
            Log.d(TAG, "GetUrl " + getUrl);
            // The current song is captured so the callbacks below can drop a reply once the holder
            // is rebound to another song. The check compares references, not song content.
            final Song requested = song;
            RadioTelveniaApplication.addJsonRequest(getUrl, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (song == requested) metadataListener.onResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (song == requested) errorListener.onErrorResponse(error);
                }
            });
        }

        private Response.Listener<JSONObject> metadataListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "Get Response " + response.toString());
                try {
                    Song song = Song.fromJson(response);
                    if(song != null){
                        // Replaces the holder's song with the parsed one, so later taps and
                        // toString see it. Any other reply still outstanding for the earlier song
                        // no longer matches and is dropped.
                        SongViewHolder.this.song = song;
                        Picasso.with(rootView.getContext())
                                .load(song.coverUrl)
                                .fit()
                                .placeholder(R.mipmap.ic_launcher)
                                .error(R.mipmap.ic_launcher)
                                .into(coverView);

                    }
                } catch (NullPointerException | JSONException ex) {
                    coverView.setImageResource(R.mipmap.ic_launcher);
                    Log.e(TAG, ex.toString());
                }
            }
        };

        private Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request shows the launcher icon in place of the cover.
                coverView.setImageResource(R.mipmap.ic_launcher);
            }
        };


        void bind(Song song){
            // this.song must be set before loadCover runs, because requestCover captures it as the
            // song the reply must still match.
            this.song = song;

                if(!useRemoteCovers){
                    Picasso.with(rootView.getContext())
                            .load(song.coverUrl)
                            .fit()
                            .placeholder(R.drawable.grey_background)
                            .error(R.mipmap.ic_launcher)
                            .into(coverView);
                }else{
                    loadCover(song.artist, song.title);
                }

            titleView.setText(song.title);
            artistView.setText(song.artist);

            // The label shows only when it has real text. Null, an empty string and the literal
            // text "null" all clear it, so a recycled row never keeps an old label.
            if (song.label != null && !song.label.equals("") && !song.label.equals("null")) {
                labelView.setText(song.label);
            } else {
                labelView.setText("");
            }

        }


        @Override
        public String toString() {

            // Reads song.title, so the holder must have been bound at least once.
            return super.toString() + " '" + song.title + "'";
        }
    }
}

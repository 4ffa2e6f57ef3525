/*
 * Shows the saved favourites in a list and, while editing is on, removes a song when its row is
 * swiped aside. refreshFavorites refills songs from RadioTelveniaApplication.getFavoriteSongs and
 * tells the adapter to redraw. onCreateView calls it once, and the swipe callback calls it after
 * each removal. handleRecordLongClick turns swiping on and off, and onPause always turns it off,
 * so editing does not outlast the screen.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.PlaybackControls;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.FavoriteSongAdapter;
import com.telvenia.radioxdevel.adapters.SpaceItemDecoration;
import com.telvenia.radioxdevel.model.Song;

import java.util.ArrayList;

/**
 * The saved favourite songs; a tap opens a song's details. The edit button of the layout turns on
 * editing (through MainActivity.onFavoriteRecordLongClick), in which a record swiped aside is
 * removed from the favourites.
 */
public class FavoriteFragment extends Fragment {
    public static final String TAG = "FavoriteFragment";
    public static final String FRAGMENT_TAG = TAG;

    private PlaybackControls listener;
    /**
     * Final and refilled in place, because this same object is the one handed to the adapter in
     * onCreateView.
     */
    private final ArrayList<Song> songs = new ArrayList<>();
    private RecyclerView recyclerView;
    private View emptyView;

    private final ItemTouchHelper swipeToRemove = new ItemTouchHelper(
            new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                @Override
                public boolean onMove(RecyclerView view, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                    // removeFavorite matches by artist and title and saves the shortened
                    // favourites; the whole list is then reloaded from them and redrawn.
                    songs.get(holder.getAdapterPosition()).removeFavorite(getContext());
                    refreshFavorites();
                }
            });

    public static FavoriteFragment newInstance() {
        return new FavoriteFragment();
    }

    /**
     * Reloads the list from the saved favourites.
     */
    public void refreshFavorites() {
        songs.clear();
        songs.addAll(RadioTelveniaApplication.getFavoriteSongs());
        // Before onCreateView there are no views, so only the data is refilled; onCreateView calls
        // this again once they exist.
        if (recyclerView != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
            emptyView.setVisibility(songs.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * With true, records can be swiped aside to remove them; with false, they can't.
     */
    public void handleRecordLongClick(boolean editing) {
        // Attaching to null detaches the helper; before onCreateView recyclerView is still null,
        // so turning editing on then has no effect.
        swipeToRemove.attachToRecyclerView(editing ? recyclerView : null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorite, container, false);
        emptyView = rootView.findViewById(R.id.favorite_empty_textview);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.favorite_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        recyclerView.addItemDecoration(new SpaceItemDecoration());
        // listener is already set here, since onAttach runs before onCreateView.
        recyclerView.setAdapter(new FavoriteSongAdapter(songs, listener));
        refreshFavorites();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host activity that does not implement PlaybackControls fails here with
        // ClassCastException.
        listener = (PlaybackControls) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        handleRecordLongClick(false);
    }
}

/*
 * Hosts the media section's own screen stack in its child fragment manager. The view holds
 * media_wrapper_anchor. The first time the view is built, a MediaFragment is committed there, and
 * that fragment later swaps in a PhotoFragment in the same anchor through this fragment's child
 * manager. When the view is rebuilt while the child manager still holds a fragment in the anchor,
 * nothing is committed again, so the current screen and its back stack are kept. The host must
 * implement PlaybackControls.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvenia.radioxdevel.PlaybackControls;

public class MediaWrapperFragment extends Fragment {
    /**
     * Tag under which this wrapper can be found in its own fragment manager.
     */
    public static final String TAG = "k";
    private String mParam1;
    private String mParam2;
    private PlaybackControls radioInterface;

    View rootView;

    public static MediaWrapperFragment newInstance() {
        return new MediaWrapperFragment();
    }

    public MediaWrapperFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated layout must contain media_wrapper_anchor, the container for every screen of
        // this section.
        rootView = inflater.inflate(com.telvenia.radiobahia.R.layout.fragment_media_wrapper, container, false);

        // A rebuilt view gets back the screens the child manager kept.
        if (getChildFragmentManager().findFragmentById(com.telvenia.radiobahia.R.id.media_wrapper_anchor) != null) return rootView;
        // The first time this view is built, a MediaFragment is committed into the anchor and
        // recorded under MediaFragment.TAG.
        MediaFragment mediaFragment = MediaFragment.newInstance();
        // The first screen also goes on the back stack under MediaFragment.TAG, like the screens
        // pushed after it.
        getChildFragmentManager()
                .beginTransaction()
                .replace(com.telvenia.radiobahia.R.id.media_wrapper_anchor, mediaFragment, MediaFragment.TAG)
                .addToBackStack(MediaFragment.TAG)
                .commit();


        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is required to implement PlaybackControls; any other context throws.
        if (context instanceof PlaybackControls) {
            radioInterface = (PlaybackControls) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance passes no arguments, so these reads happen only for a caller that sets a
        // Bundle.
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no activity reference remains after detaching.
        radioInterface = null;
    }
}

/*
 * Hosts the menu tab's screen stack in its child fragment manager, around the anchor
 * menu_wrapper_anchor. On the first view build it commits a start screen into the anchor:
 * DashboardFragment when MainActivity.hasMenuItems() is true, otherwise the card grid
 * MenuFragment2. The grid and the news category screen later push their own screens into this same
 * child manager, and NewsCategoryFragment looks this wrapper up through
 * PlaybackControls.getFragment. When the view is rebuilt while the anchor still holds a fragment,
 * nothing is recommitted, so the stack is kept. The host must implement PlaybackControls.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackControls;

public class MenuWrapperFragment extends Fragment {
    /**
     * Tag under which this wrapper can be found in its own fragment manager.
     */
    public static final String TAG = "m";
    private String mParam1;
    private String mParam2;
    private PlaybackControls radioInterface;

    View rootView;

    public static MenuWrapperFragment newInstance() {
        return new MenuWrapperFragment();
    }

    public MenuWrapperFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout must contain menu_wrapper_anchor, which every screen of the menu tab replaces
        // into.
        rootView = inflater.inflate(com.telvenia.radiobahia.R.layout.fragment_menu_wrapper, container, false);

        // A rebuilt view gets back the screens the child manager kept.
        if (getChildFragmentManager().findFragmentById(com.telvenia.radiobahia.R.id.menu_wrapper_anchor) != null) return rootView;
        Fragment fragment = null;
        // The start screen is chosen once, when the view is first built. If hasMenuItems() changes
        // later, the screen already in the anchor does not change.
        if(MainActivity.hasMenuItems()) {
            fragment = DashboardFragment.newInstance();
        } else {
            fragment = MenuFragment2.newInstance();
        }

        // The tag and back-stack name are the class's simple name, for example "DashboardFragment"
        // or "MenuFragment2", not the class's TAG constant.
        getChildFragmentManager()
                .beginTransaction()
                .replace(com.telvenia.radiobahia.R.id.menu_wrapper_anchor, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName())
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
        // newInstance sets no arguments, so these fields stay null unless a caller supplies a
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

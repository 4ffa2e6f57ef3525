/*
 * Holds the chart tab's screens in its child fragment manager, using the anchor view as their
 * container. The first view creation places a CategoryListFragment there. That fragment later
 * replaces itself with a ChartListFragment through this fragment's child manager, which it finds
 * through the host. Attaching fails unless the context implements PlaybackControls.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.PlaybackControls;

public class ChartWrapperFragment extends Fragment {
    public static final String TAG = "c";

    private String param1;
    private String param2;
    View rootView;

    private PlaybackControls host;

    /**
     * Empty public constructor so the framework can recreate the fragment.
     */
    public ChartWrapperFragment() {
    }

    public static ChartWrapperFragment newInstance() {
        return new ChartWrapperFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chart_wrapper, container, false);
        // A rebuilt view gets back the screens the child manager kept.
        if (getChildFragmentManager().findFragmentById(R.id.chart_wrapper_anchor) != null) return rootView;
        // Runs on the first view creation. The category list is tagged with MenuFragment2.TAG
        // rather than CategoryListFragment.TAG, so lookups by tag must use that value.
        getChildFragmentManager().beginTransaction().replace(
                R.id.chart_wrapper_anchor,
                CategoryListFragment.newInstance(),
                MenuFragment2.TAG)
                .addToBackStack(MenuFragment2.TAG).commit();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PlaybackControls) {
            host = (PlaybackControls) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // newInstance sets no arguments, so both values stay null on that path.
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host so a detached fragment does not keep the activity.
        host = null;
    }

}

/*
 * Shows the user area: a tab strip above one container into which a favorites or settings screen
 * is swapped. onCreateView reads the tab names and finds the TabLayout, then setupTabs picks the
 * layout from the application's radio result. It shows either settings alone with the tabs hidden,
 * or styled tabs with favorites first and tab selection replacing the screen. Screens go through
 * the activity's fragment manager into R.id.user_fragment_anchor_point, each replace dropping the
 * one before. The host must implement PlaybackControls.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackControls;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.Objects;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link UserFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class UserFragment extends Fragment {
  public static final String TAG = UserFragment.class.getSimpleName();

  // TODO: Rename parameter arguments, choose names that match
  // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
  private static final String ARG_PARAM1 = "param1";
  private static final String ARG_PARAM2 = "param2";

  // TODO: Rename and change types of parameters
  private String param1;
  private String param2;

  private PlaybackControls activityCallback;
  private View rootView;
  private TabLayout tabLayout;
  private String[] tabNames;

  public UserFragment() {
    // Required empty public constructor
  }

  /**
   * Use this factory method to create a new instance of
   * this fragment using the provided parameters.
   *
   * @return A new instance of fragment UserFragment.
   */
  public static UserFragment newInstance() {
    UserFragment fragment = new UserFragment();
    return fragment;
  }

  private void setupTabs() {
    // Tabs need both live audio and a premium item; if either is missing no tab is added, so
    // selectTab later finds none.
    if ( !RadioTelveniaApplication.getRadioResult().hasAudioLive() ||
         !RadioTelveniaApplication.getRadioResult().hasAnyPremiumItem() ) {

      tabLayout.setVisibility(View.GONE);
      SettingsFragment settingsFragment = SettingsFragment.newInstance();
      Objects.requireNonNull(getActivity()).getSupportFragmentManager()
              .beginTransaction()
              .replace(R.id.user_fragment_anchor_point, settingsFragment, SettingsFragment.TAG)
              .commit();

      return;
    }

    // Each tab gets a custom view showing its name, but only positions 0 and 1 are styled here and
    // handled by the listener below.
    for (int i = 0; i < tabNames.length; i++) {
      TabLayout.Tab tab = tabLayout.newTab().setTag(Integer.valueOf(i));
      tab.setCustomView(R.layout.user_fragment_tab_view);

      TextView tabTextView = (TextView)tab.getCustomView().findViewById(R.id.tab_view_textview);
      tabTextView.setText(tabNames[i]);

      tabLayout.addTab(tab);

      // Change the style based on the default selected tab
      if( tab.getPosition() == 0 ) {
        tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.secondaryAccentColor);
        ((TextView)tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.headerColor);
      }
      else if( tab.getPosition() == 1 ) {
        tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.headerColor);
        ((TextView)tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.secondaryAccentColor);
      }
    }

    // Favorites is likewise shown by hand to match that silent selection of tab 0;
    // commitAllowingStateLoss still commits if the activity's state was already saved.
    FavoriteFragment favoriteFragment = FavoriteFragment.newInstance();
    Objects.requireNonNull(getActivity()).getSupportFragmentManager()
       .beginTransaction()
       .replace(R.id.user_fragment_anchor_point, favoriteFragment, FavoriteFragment.TAG)
       .commitAllowingStateLoss();

    tabLayout.setSelectedTabIndicatorColor(MainActivity.secondaryAccentColor);
    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        Log.d(TAG, "Tab onTabSelected");

        // The selected tab takes an accent background and header-colored text, then its position
        // picks a fresh screen for the container; other positions only change colors.
        tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.secondaryAccentColor);
        ((TextView)tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.headerColor);

        if( tab.getPosition() == 0 ) {
          FavoriteFragment fragment = FavoriteFragment.newInstance();

          Objects.requireNonNull(getActivity()).getSupportFragmentManager()
             .beginTransaction()
             .replace(R.id.user_fragment_anchor_point, fragment, FavoriteFragment.TAG)
             .commit();
        }
        else if( tab.getPosition() == 1 ) {
          SettingsFragment fragment = SettingsFragment.newInstance();

          Objects.requireNonNull(getActivity()).getSupportFragmentManager()
             .beginTransaction()
             .replace(R.id.user_fragment_anchor_point, fragment, SettingsFragment.TAG)
             .commit();
        }
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
        Log.d(TAG, "Tab onTabUnselected");

        // The previous tab returns to the inverse colors, so the highlight moves with the
        // selection.
        tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.headerColor);
        ((TextView)tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.secondaryAccentColor);
      }

      // Reselecting keeps the screen already shown.
      @Override
      public void onTabReselected(TabLayout.Tab tab) {

      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_user, container, false);
    TextView textView = (TextView)Objects.requireNonNull(getActivity()).findViewById(R.id.main_textview_title);

    // Both must be set before setupTabs, which reads them.
    tabNames = getResources().getStringArray(R.array.user_fragment_tab_names);
    tabLayout = (TabLayout)rootView.findViewById(R.id.user_tab_layout);

    setupTabs();

    return rootView;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // A host without PlaybackControls makes attach throw RuntimeException; onDetach clears the
    // reference again.
    if (context instanceof PlaybackControls)
      activityCallback = (PlaybackControls)context;
    else
      throw new RuntimeException(context.toString()
          + " must implement RadioTelveniaInterface");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // newInstance sets no arguments, so as created there both params stay null.
    if (getArguments() != null) {
      param1 = getArguments().getString(ARG_PARAM1);
      param2 = getArguments().getString(ARG_PARAM2);
    }
  }

  /**
   * Needs onCreateView to have run, since tabLayout is set there. An index at or above the tab
   * count is ignored, as is every index in the tab-less settings layout; otherwise selecting runs
   * onTabSelected and swaps the screen.
   */
  public void selectTab(int tabIndex) {
    if( tabIndex < tabLayout.getTabCount() ) {
      tabLayout.getTabAt(tabIndex).select();
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    activityCallback = null;
  }
}

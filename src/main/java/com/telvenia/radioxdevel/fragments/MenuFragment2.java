/*
 * Shows the menu tab's card grid with five entries: last songs, planning, news, podcasts and video
 * podcasts. Each card gets a gradient background, and its icon and text are tinted with
 * MainActivity.headerColor. A tap replaces the current screen in the parent's menu_wrapper_anchor
 * with the matching list fragment and pushes it on the back stack, so Back returns to this grid.
 * Each card is visible only when the shared radio result has the matching tab. On resume, the
 * activity's title is set to the menu name, but only while the menu tab is the current one. The
 * host must implement PlaybackControls, which onResume uses.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackControls;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.AppUtils;

public class MenuFragment2 extends Fragment {
    /**
     * Tag for this menu grid. MenuWrapperFragment records this fragment under its simple class
     * name instead.
     */
    public static final String TAG = "l";
    private String mParam1;
    private String mParam2;
    /**
     * Set in onAttach, read in onResume, and cleared in onDetach. onResume runs only while
     * attached, so the read there sees it set.
     */
    private PlaybackControls radioInterface;

    View rootView;
    CardView lastSongsCard;
    CardView planningCard;
    CardView newsCard;
    CardView podcastCard;
    CardView videoPodcastCard;
    LinearLayout lastSongsLayout;
    LinearLayout planningLayout;
    LinearLayout newsLayout;
    LinearLayout podcastLayout;
    LinearLayout videoPodcastLayout;
    AppCompatImageView lastSongsIcon;
    AppCompatImageView planningIcon;
    AppCompatImageView newsIcon;
    AppCompatImageView podcastIcon;
    AppCompatImageView videoPodcastIcon;
    AppCompatTextView lastSongsText;
    AppCompatTextView planningText;
    AppCompatTextView newsText;
    AppCompatTextView podcastText;
    AppCompatTextView videoPodcastText;

    public static MenuFragment2 newInstance() {
        return new MenuFragment2();
    }

    public MenuFragment2() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every lookup below expects its id to exist in fragment_menu. A missing id leaves the
        // field null and makes the styling calls below throw.
        rootView = inflater.inflate(com.telvenia.radiobahia.R.layout.fragment_menu, container, false);

        lastSongsCard = (CardView) rootView.findViewById(com.telvenia.radiobahia.R.id.menu_last_songs_card_view);
        planningCard = (CardView) rootView.findViewById(com.telvenia.radiobahia.R.id.menu_planning_card_view);
        newsCard = (CardView) rootView.findViewById(com.telvenia.radiobahia.R.id.menu_news_card_view);
        podcastCard = (CardView) rootView.findViewById(com.telvenia.radiobahia.R.id.menu_podcast_card_view);
        videoPodcastCard = (CardView) rootView.findViewById(com.telvenia.radiobahia.R.id.menu_video_podcast_card_view);

        lastSongsLayout = (LinearLayout) rootView.findViewById(com.telvenia.radiobahia.R.id.menu_last_songs_layout_view);
        planningLayout = (LinearLayout) rootView.findViewById(com.telvenia.radiobahia.R.id.menu_planning_layout_view);
        newsLayout = (LinearLayout) rootView.findViewById(com.telvenia.radiobahia.R.id.menu_news_layout_view);
        podcastLayout = (LinearLayout) rootView.findViewById(com.telvenia.radiobahia.R.id.menu_podcast_layout_view);
        videoPodcastLayout = (LinearLayout) rootView.findViewById(com.telvenia.radiobahia.R.id.menu_video_podcast_layout_view);

        lastSongsIcon = (AppCompatImageView)rootView.findViewById(com.telvenia.radiobahia.R.id.menu_last_songs_imageview);
        planningIcon = (AppCompatImageView)rootView.findViewById(com.telvenia.radiobahia.R.id.menu_planning_imageview);
        newsIcon = (AppCompatImageView)rootView.findViewById(com.telvenia.radiobahia.R.id.menu_news_imageview);
        podcastIcon = (AppCompatImageView)rootView.findViewById(com.telvenia.radiobahia.R.id.menu_podcast_imageview);
        videoPodcastIcon = (AppCompatImageView)rootView.findViewById(com.telvenia.radiobahia.R.id.menu_video_podcast_imageview);

        lastSongsText = (AppCompatTextView)rootView.findViewById(com.telvenia.radiobahia.R.id.menu_last_songs_textview);
        planningText = (AppCompatTextView)rootView.findViewById(com.telvenia.radiobahia.R.id.menu_planning_textview);
        newsText = (AppCompatTextView)rootView.findViewById(com.telvenia.radiobahia.R.id.menu_news_textview);
        podcastText = (AppCompatTextView)rootView.findViewById(com.telvenia.radiobahia.R.id.menu_podcast_textview);
        videoPodcastText = (AppCompatTextView)rootView.findViewById(com.telvenia.radiobahia.R.id.menu_video_podcast_textview);

        // Each of the five layouts gets the result of its own call.
        lastSongsLayout.setBackground(AppUtils.createGradientDrawable());
        planningLayout.setBackground(AppUtils.createGradientDrawable());
        newsLayout.setBackground(AppUtils.createGradientDrawable());
        podcastLayout.setBackground(AppUtils.createGradientDrawable());
        videoPodcastLayout.setBackground(AppUtils.createGradientDrawable());

        // SRC_IN keeps each icon's shape and alpha but paints it in the header colour.
        lastSongsIcon.setColorFilter(MainActivity.headerColor, PorterDuff.Mode.SRC_IN);
        planningIcon.setColorFilter(MainActivity.headerColor, PorterDuff.Mode.SRC_IN);
        newsIcon.setColorFilter(MainActivity.headerColor, PorterDuff.Mode.SRC_IN);
        podcastIcon.setColorFilter(MainActivity.headerColor, PorterDuff.Mode.SRC_IN);
        videoPodcastIcon.setColorFilter(MainActivity.headerColor, PorterDuff.Mode.SRC_IN);

        // The labels use the same header colour as the icons, so each card reads as one colour.
        lastSongsText.setTextColor(MainActivity.headerColor);
        planningText.setTextColor(MainActivity.headerColor);
        newsText.setTextColor(MainActivity.headerColor);
        podcastText.setTextColor(MainActivity.headerColor);
        videoPodcastText.setTextColor(MainActivity.headerColor);

        // Every card handler uses the parent's child manager, because menu_wrapper_anchor is in
        // the parent's layout. MenuWrapperFragment puts this grid into that anchor when the menu
        // has no dashboard items.
        lastSongsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The last-songs card opens MenuFragment, a separate class from this
                // MenuFragment2.
                MenuFragment lastSongsFragment = MenuFragment.newInstance();
                getParentFragment().getChildFragmentManager()
                        .beginTransaction()
                        .replace(com.telvenia.radiobahia.R.id.menu_wrapper_anchor, lastSongsFragment, MenuFragment.TAG)
                        .addToBackStack(MenuFragment.TAG)
                        .commit();
            }});

        // Opens the planning list in the same anchor, so Back returns to the grid.
        planningCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlanningListFragment planningListFragment = PlanningListFragment.newInstance();
                getParentFragment().getChildFragmentManager()
                        .beginTransaction()
                        .replace(com.telvenia.radiobahia.R.id.menu_wrapper_anchor, planningListFragment, PlanningListFragment.TAG)
                        .addToBackStack(PlanningListFragment.TAG)
                        .commit();
            }
        });

        newsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the category screen first. If that screen's fetch yields exactly one
                // category, it replaces itself with that category's news list.
                NewsCategoryFragment newsCategoryFragment = NewsCategoryFragment.newInstance();
                getParentFragment().getChildFragmentManager()
                        .beginTransaction()
                        .replace(com.telvenia.radiobahia.R.id.menu_wrapper_anchor, newsCategoryFragment, NewsListFragment.TAG)
                        .addToBackStack(NewsListFragment.TAG)
                        .commit();
            }
        });

        podcastCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The audio podcast card opens PodcastCategoryListFragment.
                PodcastCategoryListFragment podcastCategoryListFragment = PodcastCategoryListFragment.newInstance();
                getParentFragment().getChildFragmentManager()
                        .beginTransaction()
                        .replace(com.telvenia.radiobahia.R.id.menu_wrapper_anchor, podcastCategoryListFragment, PodcastCategoryListFragment.TAG)
                        .addToBackStack(PodcastCategoryListFragment.TAG)
                        .commit();
            }
        });

        videoPodcastCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The video podcast card opens a different class, PodcastCategoryFragment.
                PodcastCategoryFragment podcastCategoryFragment = PodcastCategoryFragment.newInstance();
                getParentFragment().getChildFragmentManager()
                        .beginTransaction()
                        .replace(com.telvenia.radiobahia.R.id.menu_wrapper_anchor, podcastCategoryFragment, PodcastCategoryFragment.TAG)
                        .addToBackStack(PodcastCategoryFragment.TAG)
                        .commit();
            }
        });

        // The last-songs card needs both a tab and a non-empty url. The other four cards need only
        // a non-null tab. GONE removes a card from the layout, so the remaining cards close up,
        // and a hidden card cannot be tapped.
        if (RadioTelveniaApplication.getRadioResult().getMenuTab() != null && !RadioTelveniaApplication.getRadioResult().getMenuTab().url.equals("")) {
            lastSongsCard.setVisibility(View.VISIBLE);
        } else {
            lastSongsCard.setVisibility(View.GONE);
        }

        // Shown when the radio result has a planning tab.
        if (RadioTelveniaApplication.getRadioResult().getPlanningTab() != null) {
            planningCard.setVisibility(View.VISIBLE);
        } else {
            planningCard.setVisibility(View.GONE);
        }

        // Shown when the radio result has a news tab.
        if (RadioTelveniaApplication.getRadioResult().getNewsTab() != null) {
            newsCard.setVisibility(View.VISIBLE);
        } else {
            newsCard.setVisibility(View.GONE);
        }

        // Shown when the radio result has a podcast tab.
        if (RadioTelveniaApplication.getRadioResult().getPodcastTab() != null) {
            podcastCard.setVisibility(View.VISIBLE);
        } else {
            podcastCard.setVisibility(View.GONE);
        }

        // Shown when the radio result has a video podcast tab.
        if (RadioTelveniaApplication.getRadioResult().getVideoPodcastTab() != null) {
            videoPodcastCard.setVisibility(View.VISIBLE);
        } else {
            videoPodcastCard.setVisibility(View.GONE);
        }
        
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlaybackControls) {
            radioInterface = (PlaybackControls) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        radioInterface = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // main_textview_title is looked up in getActivity()'s views, not in this fragment's own layout.
        AppCompatTextView title = (AppCompatTextView) getActivity().findViewById(com.telvenia.radiobahia.R.id.main_textview_title);
        // The check keeps this fragment from renaming the title while another tab is on screen. An
        // example is when it resumes along with its hidden tab's wrapper.
        if (radioInterface.getCurrentIndex() == MainActivity.menuTabIndex) {
            title.setText(com.telvenia.radiobahia.R.string.tab_menu_name);
        }
    }

    @Override
    public void onPause() {
        // Nothing to undo here, because onResume only sets the title.
        super.onPause();
    }
}

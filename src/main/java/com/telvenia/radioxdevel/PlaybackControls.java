package com.telvenia.radioxdevel;

import android.app.Notification;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.telvenia.radioxdevel.model.Song;

/**
 * Boolean wrappers are returned, so a caller that unboxes a null return gets a
 * NullPointerException.
 */
public interface PlaybackControls {
    Boolean isShuffled();
    Boolean isMuted();

    Boolean isPlaying();
    Boolean isRadioPlaying();

    void addFragment(Fragment f);

    Notification getNotification();

    void refresh();

    void setSongFavorite(Song song, Boolean isFav);

    void stop();

    void play();

    void pause();

    void updateUi();

    void setTitle(String title);

    Boolean isFavorite(String url);

    ViewPager getViewPager();

    int getCurrentIndex();

    void selectPage(int index);

    Boolean isLoading();

    Boolean isBannerVisible();

    Fragment getFragment(int pageIndex);

    void setFragment(Fragment fragment, Boolean isMuted);
}

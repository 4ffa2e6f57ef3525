/*
 * Declares the operations a host exposes to its fragments: state flags for the meter, pause,
 * tablet layout, autoplay and ads, plus meter control, ViewPager page selection, fragment lookup
 * and replacement, link opening and refresh hooks.
 */
package com.telvenia.radioxdevel;

import android.app.Notification;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.telvenia.radioxdevel.model.Song;

public interface PlaybackControls {
    /**
     * These return boxed Boolean, which allows null, so unboxing a result directly in a condition
     * can throw.
     */
    Boolean isMeterEnabled();
    Boolean isPaused();

    Boolean isTablet();
    Boolean isAutoplayEnabled();

    void addFragment(Fragment f);

    Notification getNotification();

    void refresh();

    void showSongDetails(Song song, Boolean autoLoad);

    void refreshTabs();

    void stopMeter();

    void startMeter();

    void refreshFavorites();

    void openLink(String link);

    Boolean hasBanners(String msg);

    ViewPager getViewPager();

    int getCurrentIndex();

    void selectPage(int index);

    Boolean hasGoogleAdId();

    Boolean isAdLoaded();

    Fragment getFragment(int pageIndex);

    void setFragment(Fragment fragment, Boolean addToBackStack);
}

/*
 * Drives the main screen under Robolectric and checks what it shows. Selecting tabs moves the
 * pager and the toolbar title, and the back key pops inner menu screens, then returns to the menu
 * tab, then leaves for the home screen. The toolbar buttons open contact, info and frequencies
 * overlays, and rebuilding the pages keeps each tab's screens. Every test starts the app through
 * AppDriver, and the @After method stops it. Tests that must control playback first write autoplay
 * off to the preferences, so nothing plays unless the test starts it.
 */
package com.telvenia.radioxdevel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.fragments.ContactFragment;
import com.telvenia.radioxdevel.fragments.DashboardFragment;
import com.telvenia.radioxdevel.fragments.FrequenciesFragment;
import com.telvenia.radioxdevel.fragments.InfoFragment;
import com.telvenia.radioxdevel.fragments.NewsCategoryFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.UserFragment;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's tabs and titles, back navigation, leaving the app, and the toolbar's overlays.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Runs after every test, whether it passed or failed, so the next test starts its own app.
     */
    @After
    public void stopApp() throws InterruptedException {
        AppDriver.stopApp();
    }

    /**
     * Reads the toolbar title. The tests compare it with a tab's configured name, a string
     * resource or an overlay's heading.
     */
    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString();
    }

    /**
     * Gives the screen shown inside the menu tab: the fragment the menu page's child fragment
     * manager holds at menu_wrapper_anchor. That is the dashboard at the root and a news category
     * after a dashboard tile is tapped.
     */
    private static Fragment menuChild(MainActivity main) {
        return main.getFragment(MainActivity.menuTabIndex).getChildFragmentManager()
                .findFragmentById(R.id.menu_wrapper_anchor);
    }

    /**
     * Starts the app with the autoplay setting off, so nothing plays until the test says so.
     */
    private static MainActivity startWithoutAutoplay() throws Exception {
        // commit() writes synchronously, so the setting is stored before startApp runs.
        android.content.Context app = RuntimeEnvironment.getApplication();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.sp_key_settings_autoplay), false).commit();
        return AppDriver.startApp();
    }

    /**
     * Sends only the key-down event, straight to the activity's onKeyDown. It then lets 100 ms
     * pass so a tab switch, dialog or activity start has happened before the caller checks it.
     */
    private static void pressBack(MainActivity main) {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.pass(100);
    }

    @Test
    public void eachTabShowsItsPageAndTitle() throws Exception {
        MainActivity main = AppDriver.startApp();
        TabLayout tabs = main.findViewById(R.id.tbl);
        ViewPager pager = main.findViewById(R.id.pager);
        // Entry i is the expected title of tab i. Entries 0 and 2 are literal configured names,
        // and the rest come from string resources.
        String[] titles = {"Radio Telvenia Demo", main.getString(R.string.tab_media_name), "Radio One",
                main.getString(R.string.tab_chart_name), main.getString(R.string.tab_user_name)};

        // Selecting each tab must move the pager to the same index, so the tab order and the page
        // order agree.
        for (int i = 0; i < titles.length; i++) {
            tabs.getTabAt(i).select();
            AppDriver.pass(100);
            assertEquals(i, pager.getCurrentItem());
            assertEquals(titles[i], title(main));
        }
        // Besides the titles, the play and settings indexes must hold the player and user
        // fragments.
        assertTrue(main.getFragment(MainActivity.playTabIndex) instanceof PlayFragment);
        assertTrue(main.getFragment(MainActivity.settingsTabIndex) instanceof UserFragment);
    }

    @Test
    public void backPopsInnerScreensThenReturnsToTheDefaultTabThenLeaves() throws Exception {
        MainActivity main = startWithoutAutoplay();
        View back = main.findViewById(R.id.back_imagebutton);
        // The dashboard view tagged "2" opens a news category inside the menu tab, and the toolbar
        // back button becomes visible.
        main.getFragment(MainActivity.menuTabIndex).getView().findViewWithTag("2").performClick();
        AppDriver.pass(300);
        assertTrue(menuChild(main) instanceof NewsCategoryFragment);
        assertEquals(View.VISIBLE, back.getVisibility());

        // The toolbar back button pops the category screen, which leaves the dashboard.
        back.performClick();
        AppDriver.pass(300);
        assertTrue(menuChild(main) instanceof DashboardFragment);

        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.chartTabIndex).select();
        AppDriver.pass(100);
        // Back pressed on another tab goes to the menu tab instead of leaving the app.
        pressBack(main);
        assertEquals(MainActivity.menuTabIndex, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());

        // Back pressed on the menu tab at its root starts a home-category intent. With nothing
        // playing, no confirmation dialog is shown.
        pressBack(main);
        Intent home = shadowOf(main).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void leavingWhileAChannelPlaysAsksFirst() throws Exception {
        MainActivity main = startWithoutAutoplay();
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.playTabIndex).select();
        AppDriver.pass(300);
        // The tap only asks for the PlayService, and Robolectric records that start. The test
        // therefore builds the service from the recorded intent and runs onStartCommand itself.
        main.findViewById(R.id.play_play_pause_button).performClick();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(PlayFragment.PlayService.class, service).create().startCommand(0, 1);
        // BASS_ChannelIsActive returns 1 (BASS_ACTIVE_PLAYING) once the stream plays.
        AppDriver.waitFor("playback", () -> BASS.BASS_ChannelIsActive(PlayFragment.channelHandleValue()) == 1);
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTabIndex).select();
        AppDriver.pass(100);

        // With a channel playing, back on the menu root shows a dialog instead of going home. So
        // no activity start is recorded.
        pressBack(main);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void toolbarButtonsOpenContactInfoAndFrequencies() throws Exception {
        MainActivity main = AppDriver.startApp();
        View anchor = main.findViewById(R.id.main_anchor_point);

        // The mail button makes the overlay container at main_anchor_point visible, and the
        // container holds the contact screen.
        main.findViewById(R.id.mail_imagebutton).performClick();
        AppDriver.pass(300);
        assertEquals(View.VISIBLE, anchor.getVisibility());
        assertTrue(overlay(main) instanceof ContactFragment);

        // Each toolbar button puts its fragment at the same anchor. The info screen shows the
        // slogan from the configuration.
        main.findViewById(R.id.info_imagebutton).performClick();
        AppDriver.pass(300);
        assertTrue(overlay(main) instanceof InfoFragment);
        assertEquals("Music all day",
                ((TextView) overlay(main).getView().findViewById(R.id.info_slogan_textview)).getText().toString());

        main.findViewById(R.id.freq_imagebutton).performClick();
        // The frequencies arrive asynchronously. The wait ends only when the overlay is the
        // frequencies fragment and its adapter holds three rows.
        AppDriver.waitFor("the frequencies", () -> overlay(main) instanceof FrequenciesFragment
                && ((android.support.v7.widget.RecyclerView) overlay(main).getView()
                .findViewById(R.id.podcast_list_recycler_view)).getAdapter().getItemCount() == 3);
        assertEquals("Frequencies", title(main));
        // Each row's divider fills the gap kept below it.
        android.support.v7.widget.RecyclerView list = overlay(main).getView().findViewById(R.id.podcast_list_recycler_view);
        // NATIVE graphics mode lets the list draw real pixels into this bitmap. The pixel at the
        // list's horizontal middle, on the first row's bottom edge, lies in the gap below that row
        // and must be gray.
        Bitmap drawn = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(drawn));
        assertEquals(Color.GRAY, drawn.getPixel(list.getWidth() / 2, list.getChildAt(0).getBottom()));

        // Back closes the overlay: the anchor goes GONE and the pager shows again.
        pressBack(main);
        assertEquals(View.GONE, anchor.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager).getVisibility());
    }

    /** Each rebuild of the pages, as when a podcast starts, stacked a fresh root screen in each tab. */
    @Test
    public void rebuiltPagesKeepTheirScreensAndOneRootEach() throws Exception {
        MainActivity main = startWithoutAutoplay();
        main.getFragment(MainActivity.menuTabIndex).getView().findViewWithTag("2").performClick();
        AppDriver.pass(300);
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.chartTabIndex).select();
        AppDriver.pass(300);
        // refreshTabs rebuilds the pages while the menu tab holds a category screen and the chart
        // tab is selected.
        main.refreshTabs();
        AppDriver.pass(300);
        assertTrue(menuChild(main) instanceof NewsCategoryFragment);
        // Back stack depth per tab. The menu tab keeps its root plus the category (2), and the
        // media and chart tabs keep only their root (1). An extra root would raise these counts.
        List<Integer> depths = new ArrayList<>();
        for (int tab : new int[]{MainActivity.menuTabIndex, MainActivity.mediaTabIndex, MainActivity.chartTabIndex})
            depths.add(main.getFragment(tab).getChildFragmentManager().getBackStackEntryCount());
        assertEquals(Arrays.asList(2, 1, 1), depths);
    }

    /**
     * Gives the fragment in the activity-level overlay container, or null when none has been added
     * there.
     */
    private static Fragment overlay(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point);
    }
}

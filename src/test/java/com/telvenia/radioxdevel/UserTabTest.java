/*
 * Exercises the user tab under Robolectric on a fixed 360x640dp xhdpi screen with native graphics.
 * It covers favourites added from the play page's heart and removed by a swipe only in edit mode,
 * and song details opened from favourites and from the charts. It also covers the settings
 * switches and which settings a changed configuration hides. Before each test the backend is
 * started and the application's static favourites list is replaced with an empty one, and after
 * each test the app is stopped. Songs come from the backend's song info response, so they carry
 * the album, chart position and dates the details screen shows.
 */
package com.telvenia.radioxdevel;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.Song;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The user tab: favourites, settings and the song details they open.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UserTabTest {

    /**
     * Stops the app after every test.
     */
    @After
    public void stopApp() throws InterruptedException {
        AppDriver.stopApp();
    }

    /**
     * The Robolectric application. Favourites are added through it before the app starts, and its
     * stored list is read back through it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void noFavourites() throws Exception {
        AppDriver.startBackend();
        // The favourites are a static list on the application class, so they are reset by
        // reflection. Without this, a song added in one test would still be listed in the next.
        ReflectionHelpers.setStaticField(RadioTelveniaApplication.class, "favoriteSongs", new ArrayList<Song>());
    }

    /** The catalogue's song as the backend's song info describes it. */
    private static Song song(String artist, String title) throws Exception {
        // Only spaces are encoded, as %20. For example, song("Nora Vale", "Silver Morning")
        // fetches songinfo?artist=Nora%20Vale&title=Silver%20Morning and parses the JSON into a
        // Song.
        return Song.parse(new JSONObject(AppDriver.fetch("songinfo?artist=" + artist.replace(" ", "%20")
                + "&title=" + title.replace(" ", "%20"))));
    }

    /**
     * Gives the text of the TextView with that id under root. It throws if no such view exists or
     * the view is not a TextView.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searches the whole window, so views in overlays and in any tab can be read.
     */
    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Selects the user tab and lets 500 ms pass so its page is in place.
     */
    private static void openUserTab(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.settingsTabIndex).select();
        AppDriver.pass(500);
    }

    /**
     * Lets 300 ms pass first, so adapter changes have been laid out before the list is read.
     */
    private static RecyclerView favourites(MainActivity main) {
        AppDriver.pass(300);
        return main.findViewById(R.id.favorite_recycler_view);
    }

    /** Drags a row to the right off the list, as a finger does. */
    private static void swipe(RecyclerView list, int row) {
        // The drag starts at x=20 on the row's vertical middle. It moves in 80 px steps from 80 to
        // 880 (eleven moves), 20 ms apart, then lifts at x=900. Every event shares the same down
        // time, so they form one gesture. The final 1500 ms lets a removal finish before the count
        // is read.
        View view = list.getChildAt(row);
        float y = view.getTop() + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int x = 80; x <= 900; x += 80) {
            AppDriver.pass(20);
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 900, y, 0));
        AppDriver.pass(1500);
    }

    private static void openDetails(MainActivity main, RecyclerView list, int row, String album) {
        // Clicks the row, then waits until the details screen exists and shows the expected album,
        // since the details are filled in after a lookup.
        list.getChildAt(row).performClick();
        AppDriver.waitFor("the song details", () -> main.findViewById(R.id.song_details_album_text_view) != null
                && album.equals(text(main, R.id.song_details_album_text_view)));
    }

    @Test
    public void favouritesFollowTheHeartAndOpenDetails() throws Exception {
        MainActivity main = AppDriver.startApp();
        openUserTab(main);
        // With no favourites, the empty text is visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.favorite_empty_textview).getVisibility());
        ((TabLayout) main.findViewById(R.id.user_tab_layout)).getTabAt(1).select();
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.playTabIndex).select();
        AppDriver.pass(500);

        // The song on air, as the play page's song-info lookup leaves it; its heart adds it, and
        // the snackbar's action shows the favourites.
        PlayFragment.currentSong = song("Nora Vale", "Silver Morning");
        main.findViewById(R.id.play_heart_button).performClick();
        AppDriver.pass(500);
        main.findViewById(R.id.snackbar_action).performClick();
        // The action switches the main pager to the user tab. There the single added song fills
        // row 0 and the empty text is gone.
        RecyclerView list = favourites(main);
        assertEquals(MainActivity.settingsTabIndex, main.getCurrentIndex());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Silver Morning", text(list.getChildAt(0), R.id.song_title));
        assertEquals(View.GONE, main.findViewById(R.id.favorite_empty_textview).getVisibility());

        // Row 0's details show the album from song info. The artist is checked as well.
        openDetails(main, list, 0, "Harbour Lights");
        assertEquals("Nora Vale", text(main, R.id.song_details_artist_text_view));
        main.findViewById(R.id.back_imagebutton).performClick();
        AppDriver.pass(500);

        // A second tap on the heart removes the song, so the list empties and the empty text shows
        // again.
        main.findViewById(R.id.play_heart_button).performClick();
        assertEquals(0, favourites(main).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.favorite_empty_textview).getVisibility());
    }

    @Test
    public void editLetsASwipeRemoveAFavourite() throws Exception {
        // These are added before startApp, so they are listed when the tab first shows, with
        // Silver Morning in row 0.
        song("Nora Vale", "Silver Morning").addFavorite(app);
        song("Lumen Drive", "Night Avenue").addFavorite(app);
        MainActivity main = AppDriver.startApp();
        openUserTab(main);
        RecyclerView list = favourites(main);

        // Outside edit mode a swipe removes nothing.
        swipe(list, 0);
        assertEquals(2, list.getAdapter().getItemCount());

        // After the edit button, the same swipe removes row 0 and leaves Night Avenue.
        main.findViewById(R.id.favorite_edit_button).performClick();
        swipe(list, 0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Night Avenue", text(list.getChildAt(0), R.id.song_title));
        // What the next start of the app reads back.
        assertEquals(RadioTelveniaApplication.getFavoriteSongs(), ReflectionHelpers.callInstanceMethod(app, "loadFavoriteSongs"));
    }

    @Test
    public void settingsSwitchesWriteWhatThePlayerAndMeterRead() throws Exception {
        MainActivity main = AppDriver.startApp();
        openUserTab(main);
        TabLayout userTabs = main.findViewById(R.id.user_tab_layout);
        userTabs.getTabAt(1).select();
        AppDriver.pass(300);
        SwitchCompat autoplay = main.findViewById(R.id.settings_autoplay_switch);
        SwitchCompat meter = main.findViewById(R.id.settings_meter_switch);
        // Both switches start on.
        assertTrue(autoplay.isChecked() && meter.isChecked());

        // performClick toggles each switch, and the activity's getters return the new values at
        // once.
        autoplay.performClick();
        meter.performClick();
        assertFalse(main.isAutoplayEnabled());
        assertFalse(main.isMeterEnabled());

        // After a trip to the favourites page and back, the switches found again must still be
        // off. This shows the setting itself was kept.
        userTabs.getTabAt(0).select();
        AppDriver.pass(300);
        assertEquals(View.VISIBLE, main.findViewById(R.id.favorite_recycler_view).getVisibility());
        userTabs.getTabAt(1).select();
        AppDriver.pass(300);
        assertFalse(((SwitchCompat) main.findViewById(R.id.settings_autoplay_switch)).isChecked());
        assertFalse(((SwitchCompat) main.findViewById(R.id.settings_meter_switch)).isChecked());
    }

    @Test
    public void withoutPremiumChannelSettingsAlone() throws Exception {
        // startAppWith replaces text in the configuration, here setting Premium to false. The user
        // tab then shows settings alone, without the inner tabs or the favourites list.
        MainActivity main = AppDriver.startAppWith("\"Premium\": true", "\"Premium\": false");
        openUserTab(main);
        assertEquals(View.GONE, main.findViewById(R.id.user_tab_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.settings_meter_layout).getVisibility());
        assertEquals(null, main.findViewById(R.id.favorite_recycler_view));
    }

    @Test
    public void withoutAudioChannelNoMeter() throws Exception {
        // Renaming the AudioLive type leaves no audio channel, so the meter setting is hidden
        // while autoplay stays.
        MainActivity main = AppDriver.startAppWith("\"AudioLive\"", "\"Other\"");
        openUserTab(main);
        assertEquals(View.GONE, main.findViewById(R.id.user_tab_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.settings_meter_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.settings_autoplay_switch).getVisibility());
    }

    @Test
    public void songDetailsOfAChartSongComeFromTheBackend() throws Exception {
        MainActivity main = AppDriver.startApp();
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.chartTabIndex).select();
        // The charts page lists two categories. Row 1 opens a song list whose row 1 is Lumen
        // Drive.
        AppDriver.waitFor("the charts", () -> ((RecyclerView) main.findViewById(R.id.podcast_category_list_recycler_view)).getChildCount() == 2);
        ((RecyclerView) main.findViewById(R.id.podcast_category_list_recycler_view)).getChildAt(1).performClick();
        AppDriver.pass(500);
        RecyclerView songs = main.findViewById(R.id.podcast_list_recycler_view);
        assertEquals("Lumen Drive", text(songs.getChildAt(1), R.id.artist_name));

        // The details come from the backend's song info: the title, the label, the chart position
        // shown as "#2" and the radio date written as day, month name and year.
        openDetails(main, songs, 1, "City Signals");
        assertEquals("Night Avenue", text(main, R.id.song_details_title_text_view));
        assertEquals("Northway Music", text(main, R.id.song_details_label_text_view));
        assertEquals("#2", text(main, R.id.song_details_position_text_view));
        assertEquals("17 November 2017", text(main, R.id.song_details_radiodate_text_view));
        // The background picture loads asynchronously, so the test only waits for some drawable.
        AppDriver.waitFor("the picture", () ->
                ((ImageView) main.findViewById(R.id.song_details_bg_image_view)).getDrawable() != null);
    }

    @Test
    public void aFailedLookupShowsWhatIsKnown() throws Exception {
        // A song the backend does not know, and one asked for while the backend is unreachable.
        new Song("Nobody", "Unknown Tune", "", "", "", "", "null", "null", true, true, true).addFavorite(app);
        song("Nora Vale", "Silver Morning").addFavorite(app);
        MainActivity main = AppDriver.startApp();
        openUserTab(main);
        RecyclerView list = favourites(main);

        openDetails(main, list, 0, "n/a");
        assertEquals("Unknown Tune", text(main, R.id.song_details_title_text_view));
        assertEquals("n/a", text(main, R.id.song_details_position_text_view));
        main.findViewById(R.id.back_imagebutton).performClick();
        AppDriver.pass(500);

        // Nothing is expected to listen on local port 1, so the lookup fails. Row 1's details must
        // still show the position and date the Song got from song info when it was added.
        String backend = System.getProperty("radio.backend");
        System.setProperty("radio.backend", "http://127.0.0.1:1/");
        try {
            openDetails(main, list, 1, "Harbour Lights");
            assertEquals("#1", text(main, R.id.song_details_position_text_view));
            assertEquals("02 March 2018", text(main, R.id.song_details_radiodate_text_view));
        } finally {
            System.setProperty("radio.backend", backend);
        }
    }
}

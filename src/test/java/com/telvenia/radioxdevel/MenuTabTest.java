/*
 * Robolectric tests that start the app through AppDriver, tap through the menu tab (dashboard or
 * card menu) and the chart tab, and check titles, list rows, loaded URLs, started intents, alarms
 * and notifications. Before each test a backend is started and the feed fragments' static map
 * caches are emptied. Each test then starts the app itself, since several first change the default
 * time zone or the configuration text. After each test the app is stopped and the time zone
 * restored. The helpers look up the fragment at each tab's anchor or at the activity's overlay
 * anchor, walk view trees for visible texts, wait for list rows and tap, pausing 300 ms so the
 * tap's work can run.
 */
package com.telvenia.radioxdevel;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.adapters.FavoriteSongAdapter;
import com.telvenia.radioxdevel.adapters.FrequenceAdapter;
import com.telvenia.radioxdevel.adapters.NewsAdapter;
import com.telvenia.radioxdevel.adapters.NewsVideoAdapter;
import com.telvenia.radioxdevel.adapters.PlanningAdapter;
import com.telvenia.radioxdevel.adapters.PodcastAdapter;
import com.telvenia.radioxdevel.adapters.SongAdapter;
import com.telvenia.radioxdevel.fragments.CategoryListFragment;
import com.telvenia.radioxdevel.fragments.ChartListFragment;
import com.telvenia.radioxdevel.fragments.DashboardFragment;
import com.telvenia.radioxdevel.fragments.FrequenciesFragment;
import com.telvenia.radioxdevel.fragments.MenuFragment2;
import com.telvenia.radioxdevel.fragments.MenuFragment;
import com.telvenia.radioxdevel.fragments.NewsCategoryFragment;
import com.telvenia.radioxdevel.fragments.NewsListFragment;
import com.telvenia.radioxdevel.fragments.PlanningDetailsFragment;
import com.telvenia.radioxdevel.fragments.PlanningListFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.PodcastCategoryFragment;
import com.telvenia.radioxdevel.fragments.PodcastCategoryListFragment;
import com.telvenia.radioxdevel.fragments.PodcastDetailsFragment;
import com.telvenia.radioxdevel.fragments.PodcastListFragment2;
import com.telvenia.radioxdevel.fragments.PodcastListFragment;
import com.telvenia.radioxdevel.fragments.SongDetailsFragment;
import com.telvenia.radioxdevel.fragments.WebPageFragment;
import com.telvenia.radioxdevel.model.Episode;
import com.telvenia.radioxdevel.model.News;
import com.telvenia.radioxdevel.model.Planning;
import com.telvenia.radioxdevel.model.Podcast;
import com.telvenia.radioxdevel.model.RadioFrequency;
import com.telvenia.radioxdevel.model.Song;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The menu tab (dashboard or card menu) and the chart tab, with the screens they open, driven
 * through the app against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MenuTabTest {
    /**
     * Read once when the class loads, before any test calls TimeZone.setDefault, so teardown can
     * put back the machine's own zone.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private MainActivity main;
    /**
     * The backend's base URL; expected page URLs are built by appending paths to it, so they hold
     * whatever port the backend got.
     */
    private String base;

    @Before
    public void resetAppState() throws Exception {
        // Every static Map field of each listed class is cleared, found by type and not by name,
        // so no test reads feeds that an earlier test's run left in those maps.
        base = AppDriver.startBackend();
        // The feed screens cache their feeds in static maps for five minutes.
        for (Class<?> c : new Class<?>[]{NewsCategoryFragment.class, PodcastCategoryListFragment.class,
                PodcastCategoryFragment.class, CategoryListFragment.class, PlanningListFragment.class})
            for (java.lang.reflect.Field f : c.getDeclaredFields())
                if (Map.class.isAssignableFrom(f.getType()) && java.lang.reflect.Modifier.isStatic(f.getModifiers()))
                    ((Map<?, ?>) ReflectionHelpers.getStaticField(f)).clear();
    }

    @After
    public void restoreClockAndTheme() throws InterruptedException {
        // The zone is restored after the app stops, so later tests see the machine's zone again
        // whatever this one set.
        AppDriver.stopApp();
        TimeZone.setDefault(ZONE);
    }

    // ------------------------------------------------------------------ helpers

    private Fragment screenIn(int tab, int anchor) {
        // The tab's wrapper fragment may not exist yet, for example while the pager is still
        // building pages. Returning null then lets waitFor predicates keep polling instead of
        // throwing.
        Fragment wrapper = main.getFragment(tab);
        return wrapper == null ? null : wrapper.getChildFragmentManager().findFragmentById(anchor);
    }

    private Fragment menu() {
        // The screen currently shown in the menu tab is the child fragment at the menu wrapper's
        // anchor.
        return screenIn(MainActivity.menuTabIndex, R.id.menu_wrapper_anchor);
    }

    /** Waits until the menu tab shows a resumed fragment of that class. */
    private <T extends Fragment> T menuShows(Class<T> type) {
        // Waiting for isResumed, not only the type, makes sure the screen's view exists before
        // callers read its rows or the title.
        AppDriver.waitFor(type.getSimpleName(), () -> type.isInstance(menu()) && menu().isResumed());
        return type.cast(menu());
    }

    private Fragment chart() {
        return screenIn(MainActivity.chartTabIndex, R.id.chart_wrapper_anchor);
    }

    private Fragment overlay() {
        // The activity-level anchor holds screens shown above the tabs, such as an article's web
        // page or a song's details.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point);
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // A hidden view (INVISIBLE or GONE) is dropped with its whole subtree, and empty TextViews
        // are skipped. The list thus holds only what a user would read, in depth-first child
        // order. For example, a row with a date text then a title text gives [date, title].
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /**
     * Depth-first pre-order search that includes v itself; returns the first match, or null when
     * the tree holds none.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts of each row of the fragment's list, once it shows rows. */
    private List<List<String>> rows(Fragment f) {
        RecyclerView list = find(f.getView(), RecyclerView.class);
        // Only rows laid out as children of the RecyclerView are read, so a long list yields its
        // visible rows, not every adapter item.
        AppDriver.waitFor("rows of " + f, () -> list.getAdapter() != null && list.getChildCount() > 0);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i)));
        return rows;
    }

    /** Taps the first row of the fragment's list holding that text. */
    private void tapRow(Fragment f, String text) {
        RecyclerView list = find(f.getView(), RecyclerView.class);
        // Called only to wait until the list has laid out rows before scanning them.
        rows(f);
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                AppDriver.pass(300);
                return;
            }
        // The message repeats the rows seen, which waits again and reads them afresh.
        throw new AssertionError("no row " + text + " in " + rows(f));
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
        AppDriver.pass(300);
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString();
    }

    private boolean backShown() {
        return main.findViewById(R.id.back_imagebutton).getVisibility() == View.VISIBLE;
    }

    private void backKey() {
        // Only ACTION_DOWN is sent, straight to onKeyDown, so the activity's own back handling
        // runs without a key-up.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.pass(300);
    }

    private int page() {
        return ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem();
    }

    /** The link the app last handed to another app. */
    private String viewedLink() {
        // getNextStartedActivity removes the intent it returns, so each call checks the next link
        // handed on; with none left it returns null and getAction throws.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /** Puts the local clock on Saturday about noon, through a time zone with the offset needed. */
    private static void saturdayNoon() {
        // Worked case: if now is Monday 00:00 UTC, the floor gives the previous Thursday 00:00 and
        // wall is Saturday 12:00 UTC, 36 h earlier. The offset is then -36 h, and local time now +
        // offset reads Saturday noon.
        long now = System.currentTimeMillis(), day = 86_400_000L, week = 7 * day;
        long wall = Math.floorDiv(now, week) * week + 2 * day + day / 2; // the epoch began on a Thursday
        // Shifting by a week keeps the offset within ±3.5 days (±84 h, about 302 million ms), so
        // the int cast cannot overflow.
        if (wall - now > week / 2) wall -= week;
        else if (now - wall > week / 2) wall += week;
        // A SimpleTimeZone built this way has no daylight saving, so the offset holds all week.
        TimeZone.setDefault(new SimpleTimeZone((int) (wall - now), "Saturday"));
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void dashboardHasAButtonPerViewOpeningItsScreen() throws Exception {
        main = AppDriver.startApp();
        // Labels of every dashboard button in layout order, as the served configuration names
        // them.
        assertEquals(asList("Radio One", "Radio Two", "News", "Sport feed", "Podcasts", "Shows", "Videos",
                "Last songs", "Charts", "Schedule", "About", "Frequencies"),
                texts(main.findViewById(R.id.dashboard_buttons_layout)));
        // The first button's image has been loaded into a bitmap.
        assertTrue(((ImageView) main.findViewById(R.id.dashboard_button_a1)).getDrawable() instanceof BitmapDrawable);

        tap(R.id.dashboard_button_a2);
        // The second radio button switches the pager to the play tab, showing that radio's name.
        AppDriver.waitFor("Radio Two on the play tab", () -> page() == MainActivity.playTabIndex
                && texts(main.getFragment(MainActivity.playTabIndex).getView()).contains("Radio Two"));
        backKey();
        // Back from the play tab returns to the tab that opened it.
        assertEquals(MainActivity.menuTabIndex, page());

        tap(R.id.dashboard_button_c3);
        AppDriver.waitFor("the chart tab", () -> page() == MainActivity.chartTabIndex);
        backKey();

        tap(R.id.dashboard_button_d2);
        WebPageFragment web = menuShows(WebPageFragment.class);
        assertEquals("About", title());
        assertTrue(backShown());
        // The about screen loads the configured page from the backend into its WebView.
        assertEquals(base + "page/about", shadowOf((WebView) find(web.getView(), WebView.class)).getLastLoadedUrl());
        tap(R.id.back_imagebutton);
        menuShows(DashboardFragment.class);
        // At the dashboard root the title is the app name and the back button is hidden.
        assertEquals("Radio Telvenia Demo", title());
        assertFalse(backShown());

        tap(R.id.dashboard_button_d3);
        // The frequencies list is loaded; its first row shows the first city.
        assertTrue(rows(menuShows(FrequenciesFragment.class)).get(0).contains("City A"));
        backKey();
        menuShows(DashboardFragment.class);
    }

    @Test
    public void newsCategoriesListItemsAndOpenTheirLinks() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT")); // the dates shown are local
        main = AppDriver.startApp();
        tap(R.id.dashboard_button_a3);
        NewsCategoryFragment categories = menuShows(NewsCategoryFragment.class);
        assertEquals("News", title());
        // Each news category is one row holding only its name.
        assertEquals(asList(asList("Culture"), asList("Sport")), rows(categories));
        SwipeRefreshLayout swipe = find(categories.getView(), SwipeRefreshLayout.class);
        // setRefreshing(true) only shows the spinner and never calls the listener, so the private
        // listener is called directly to act as a pull. The wait ends when the fragment's reload
        // turns the spinner off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        AppDriver.waitFor("the feed reloaded", () -> !swipe.isRefreshing());

        tapRow(categories, "Culture");
        NewsListFragment items = menuShows(NewsListFragment.class);
        // Items show a long local date above the title; with the zone at GMT the days match the
        // feed's dates.
        assertEquals(asList(asList("Tuesday 2 January 2018", "Festival line-up announced"),
                asList("Thursday 4 January 2018", "New album from Nora Vale")), rows(items));
        tapRow(items, "New album from Nora Vale");
        // An item with a page link opens an article above the tabs rather than inside the menu
        // tab.
        AppDriver.waitFor("the article", () -> overlay() instanceof WebPageFragment && overlay().isResumed());
        assertEquals(base + "page/news", shadowOf(find(overlay().getView(), WebView.class)).getLastLoadedUrl());
        tap(R.id.back_imagebutton);
        // Closing the article hides the overlay anchor again.
        assertEquals(View.GONE, main.findViewById(R.id.main_anchor_point).getVisibility());
        tapRow(items, "Festival line-up announced");
        // An item with a video link is not shown in the app; it is handed to another app as an
        // ACTION_VIEW intent.
        assertEquals("https://www.youtube.com/embed/abc123", viewedLink());

        tap(R.id.back_imagebutton);
        menuShows(NewsCategoryFragment.class);
        tap(R.id.back_imagebutton);
        menuShows(DashboardFragment.class);

        tap(R.id.dashboard_button_b1);
        // This button opens a news list directly, with no category screen, so one back returns to
        // the dashboard.
        assertEquals(asList("Friday 5 January 2018", "Derby ends in a draw"), rows(menuShows(NewsListFragment.class)).get(0));
        tap(R.id.back_imagebutton);
        menuShows(DashboardFragment.class);
    }

    @Test
    public void podcastGroupsEpisodesDetailsLinksAndPlay() throws Exception {
        main = AppDriver.startApp();
        tap(R.id.dashboard_button_b3);
        // This button opens an episode list straight away; each row shows a title and a short
        // text.
        assertEquals(asList(asList("Week 1", "Short: Week 1"), asList("Week 2", "Short: Week 2")),
                rows(menuShows(PodcastListFragment.class)));
        tap(R.id.back_imagebutton);
        menuShows(DashboardFragment.class);

        tap(R.id.dashboard_button_b2);
        PodcastCategoryListFragment groups = menuShows(PodcastCategoryListFragment.class);
        assertEquals("Podcasts", title());
        assertEquals(asList(asList("Morning Talks"), asList("Music Stories")), rows(groups));
        tapRow(groups, "Morning Talks");
        tapRow(menuShows(PodcastListFragment.class), "Talk 3: Web Only");
        menuShows(PodcastDetailsFragment.class);
        main.findViewById(R.id.podcast_details_cover_imageview).performClick();
        tap(R.id.back_imagebutton); // left before the link is handed on
        // The cover's link intent is still recorded after leaving, so it can be read after the
        // back tap.
        assertEquals(base + "page/podcast", viewedLink());
        PodcastListFragment episodes = menuShows(PodcastListFragment.class);
        // Coming back restores the whole episode list of the group.
        assertEquals(3, rows(episodes).size());
        tapRow(episodes, "Talk 2: Coffee & Code");
        PodcastDetailsFragment details = menuShows(PodcastDetailsFragment.class);
        // The details screen shows only the episode's title and description, with nothing hidden
        // left visible.
        assertEquals(asList("Talk 2: Coffee & Code", "Episode \"Talk 2: Coffee & Code\" of the demo podcast."),
                texts(details.getView()));

        tap(R.id.podcast_details_cover_imageview);
        assertEquals(MainActivity.playTabIndex, page());
        // The tapped episode is kept in PodcastDetailsFragment's static selectedPodcast, where the
        // player reads it.
        assertEquals("Talk 2: Coffee & Code", PodcastDetailsFragment.selectedPodcast.title);
        // The player asks for its service, which then opens the episode (not run here).
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The tap also starts the player's service.
        assertEquals(PlayFragment.PlayService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void videoPodcastEpisodesPlayOutsideTheApp() throws Exception {
        main = AppDriver.startApp();
        tap(R.id.dashboard_button_c1);
        PodcastCategoryFragment categories = menuShows(PodcastCategoryFragment.class);
        assertEquals("Video podcasts", title());
        assertEquals(asList(asList("Interviews"), asList("Live Sessions")), rows(categories));
        tapRow(categories, "Live Sessions");
        // In a video category, tapping an item opens PodcastListFragment2 with its parts, and a
        // part's link is handed to another app.
        tapRow(menuShows(PodcastListFragment.class), "Session 1");
        PodcastListFragment2 videos = menuShows(PodcastListFragment2.class);
        assertEquals(asList(asList("Session 1 - Part A"), asList("Session 1 - Part B")), rows(videos));
        tapRow(videos, "Session 1 - Part B");
        assertEquals("https://www.youtube.com/embed/def456", viewedLink());
        tap(R.id.back_imagebutton);
        menuShows(PodcastListFragment.class);
        tap(R.id.back_imagebutton);
        menuShows(PodcastCategoryFragment.class);
        tap(R.id.back_imagebutton);
        menuShows(DashboardFragment.class);
    }

    @Test
    public void lastSongsOpenSongDetails() throws Exception {
        main = AppDriver.startApp();
        tap(R.id.dashboard_button_c2);
        MenuFragment songs = menuShows(MenuFragment.class);
        assertEquals("Last songs", title());
        // The first song row holds three texts in the order the row lays them out.
        assertEquals(asList("Last Train South", "Ivo Marlin", "Driftwood"), rows(songs).get(0));
        tapRow(songs, "Night Avenue");
        AppDriver.waitFor("the song's details", () -> overlay() instanceof SongDetailsFragment
                && texts(overlay().getView()).containsAll(asList("Night Avenue", "City Signals", "#2")));
        assertTrue(backShown());
        tap(R.id.back_imagebutton);
        // The first back closes the details overlay, the second leaves the song list.
        tap(R.id.back_imagebutton);
        menuShows(DashboardFragment.class);
    }

    @Test
    public void chartsListSongsWithPositionsAndOpenDetails() throws Exception {
        main = AppDriver.startApp();
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.chartTabIndex).select();
        AppDriver.waitFor("the chart tab", () -> chart() instanceof CategoryListFragment);
        assertEquals("Charts", title());
        assertEquals(asList(asList("New"), asList("Top 10")), rows(chart()));
        tapRow(chart(), "Top 10");
        AppDriver.waitFor("the chart", () -> chart() instanceof ChartListFragment && chart().isResumed());
        assertTrue(backShown());
        // A chart row begins with the song's position, followed by its other texts.
        assertEquals(asList("1", "Silver Morning", "Nora Vale", "Bluefield Records"), rows(chart()).get(0));
        tapRow(chart(), "Silver Morning");
        AppDriver.waitFor("the song's details", () -> overlay() instanceof SongDetailsFragment
                && texts(overlay().getView()).contains("Harbour Lights"));
        tap(R.id.back_imagebutton);
        tap(R.id.back_imagebutton);
        AppDriver.waitFor("the categories", () -> chart() instanceof CategoryListFragment && chart().isResumed());
        // Back at the chart categories, the back button is hidden again.
        assertFalse(backShown());
    }

    @Test
    public void scheduleShowsDaysShowsDetailsAndReminds() throws Exception {
        main = AppDriver.startApp();
        tap(R.id.dashboard_button_d1);
        PlanningListFragment schedule = menuShows(PlanningListFragment.class);
        assertEquals("Schedule", title());
        TabLayout days = find(schedule.getView(), TabLayout.class);
        // DAY_OF_WEEK runs Sunday=1 to Saturday=7, and the tabs start on Monday. Adding 5 and
        // taking mod 7 maps Monday (2) to 0, Saturday (7) to 5 and Sunday (1) to 6.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        AppDriver.waitFor("today's tab", () -> days.getSelectedTabPosition() == today);
        assertEquals(asList("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"), texts(days));
        // Only today's first row is checked; the test runs on whatever day the machine's clock
        // shows.
        assertEquals(asList("00:00", "Night Flight"), rows(schedule).get(0));

        days.getTabAt(5).select();
        // rows is re-read in the loop until Saturday's four shows have replaced the previous day's
        // list.
        AppDriver.waitFor("Saturday's shows", () -> rows(schedule).size() == 4);
        tapRow(schedule, "Weekend Brunch");
        PlanningDetailsFragment details = menuShows(PlanningDetailsFragment.class);
        assertTrue(texts(details.getView()).containsAll(asList("Weekend Brunch", "Saturday, 08:00 – 14:00")));
        tap(R.id.planning_details_note_cardview);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Do you want a reminder when \"Weekend Brunch\" starts?"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.pass(300);
        ShadowAlarmManager alarms = shadowOf(main.getSystemService(AlarmManager.class));
        // The reminder is checked in local time: Saturday at the show's start of 08:00, and in the
        // future. So on a Saturday after 08:00 it must fall a week later.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(asList(Calendar.SATURDAY, 8, 0), asList(at.get(Calendar.DAY_OF_WEEK), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        // Firing the alarm must post notification id 1 whose title names the show.
        alarms.fireAlarm(alarm);
        AppDriver.pass(100);
        Notification reminder = shadowOf(main.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("\"Weekend Brunch\" is starting now", shadowOf(reminder).getContentTitle());

        tap(R.id.back_imagebutton);
        menuShows(PlanningListFragment.class);
        tap(R.id.back_imagebutton);
        menuShows(DashboardFragment.class);
    }

    @Test
    public void dashboardHeaderShowsTheShowOnAirAndOpensIt() throws Exception {
        // At Saturday noon the show on air is the one running 08:00 to 14:00.
        saturdayNoon();
        main = AppDriver.startApp();
        ImageView header = main.findViewById(R.id.dashboard_top_imageview);
        BooleanSupplier shown = () -> header.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) header.getDrawable()).getBitmap() != null;
        AppDriver.waitFor("the show's image", shown);
        // Clearing the image and waiting for it to come back shows the header is loaded again on
        // its own, not only at start.
        header.setImageDrawable(null);
        AppDriver.waitFor("the header refreshed", shown); // every 10 s while the tab shows
        tap(R.id.dashboard_top_layout);
        assertTrue(texts(menuShows(PlanningDetailsFragment.class).getView())
                .containsAll(asList("Weekend Brunch", "Saturday, 08:00 – 14:00")));
        tap(R.id.back_imagebutton);
        menuShows(DashboardFragment.class);
        assertFalse(backShown());
    }

    @Test
    public void cardMenuOpensEachScreenOfTheConfiguration() throws Exception {
        // Starts the app with the configuration's LayoutType entry changed, so the menu tab shows
        // MenuFragment2's cards instead of the dashboard.
        main = AppDriver.startAppWith("\"LayoutType\": 1", "\"LayoutType\": 0");
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTabIndex).select();
        MenuFragment2 cards = menuShows(MenuFragment2.class);
        assertEquals("Menu", title());
        // One card per screen the configuration enables, five in all.
        assertEquals(asList("Last songs", "Schedule", "News", "Podcast", "Video podcasts"), texts(cards.getView()));
        Object[][] screens = {{R.id.menu_last_songs_card_view, MenuFragment.class},
                {R.id.menu_news_card_view, NewsCategoryFragment.class},
                {R.id.menu_podcast_card_view, PodcastCategoryListFragment.class},
                {R.id.menu_video_podcast_card_view, PodcastCategoryFragment.class},
                {R.id.menu_planning_card_view, PlanningListFragment.class}};
        for (Object[] screen : screens) {
            tap((Integer) screen[0]);
            // Each screen is checked to load rows, not only to appear.
            rows(menuShows((Class<? extends Fragment>) screen[1]));
            // The schedule is opened last and left open, so the next tap finds its row in the menu
            // tab.
            if (screen[1] != PlanningListFragment.class) {
                tap(R.id.back_imagebutton);
                menuShows(MenuFragment2.class);
            }
        }
        tapRow(menu(), "Night Flight");
        assertEquals("Night Flight", texts(menuShows(PlanningDetailsFragment.class).getView()).get(0));
        tap(R.id.back_imagebutton);
        // The first back closes the show's details, the second leaves the schedule.
        tap(R.id.back_imagebutton);
        menuShows(MenuFragment2.class);
        backKey();
        // Back on the card menu's root switches to the play tab.
        assertEquals(MainActivity.playTabIndex, page());
    }

    // ------------------------------------------------------------------ faults mended

    @Test
    public void scheduleTabsStaySevenAndASaturdayReminderAfterTheStartIsForNextWeek() throws Exception {
        // At Saturday noon the 08:00 show began four hours earlier.
        saturdayNoon();
        main = AppDriver.startApp();
        tap(R.id.dashboard_button_d1);
        PlanningListFragment schedule = menuShows(PlanningListFragment.class);
        TabLayout days = find(schedule.getView(), TabLayout.class);
        AppDriver.waitFor("Saturday's tab", () -> days.getSelectedTabPosition() == 5);
        // Pausing and resuming the activity must not add the day tabs again; there must still be
        // seven.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        AppDriver.pass(300);
        assertEquals(7, days.getTabCount());

        tapRow(schedule, "Weekend Brunch");
        tap(R.id.planning_details_note_cardview);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.pass(300);
        // A reminder for a show already started today posts no notification at once.
        assertEquals(null, shadowOf(main.getSystemService(NotificationManager.class)).getNotification(1));
        long at = shadowOf(main.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime;
        // Worked case: from Saturday 12:00 to next Saturday 08:00 is 6 days 20 hours, 164 h.
        // Rounding to whole hours absorbs the seconds that pass after saturdayNoon.
        assertEquals(6 * 24 + 20, Math.round((at - System.currentTimeMillis()) / 3_600_000.0));
    }

    /** Lists given new items kept showing the old ones; a recycled row kept what its last item hid or wrote. */
    @Test
    public void listsShowTheirNewItemsAndRecycledRowsTheirOwnTexts() throws Exception {
        main = AppDriver.startApp();
        ViewGroup parent = new FrameLayout(main);
        NewsAdapter news = new NewsAdapter(new ArrayList<News>(), main);
        news.updateItems(new ArrayList<>(asList(News.NewsBuilder.forTitle("").build(),
                News.NewsBuilder.forTitle("Derby").setPubDate("Fri, 05 Jan 2018 10:00:00 GMT").build())));
        RecyclerView.ViewHolder row = news.onCreateViewHolder(parent, 0);
        // The row is first bound to an item with an empty title, then to the dated item. After the
        // second bind it must show only that item's date and title.
        news.onBindViewHolder(row, 0);
        news.onBindViewHolder(row, 1);
        assertEquals(asList("Friday 5 January 2018", "Derby"), texts(row.itemView));

        NewsVideoAdapter videos = new NewsVideoAdapter(new ArrayList<>(asList(new Episode("", "", ""),
                new Episode("Part A", "", ""))), main);
        row = videos.onCreateViewHolder(parent, 0);
        videos.onBindViewHolder(row, 0);
        videos.onBindViewHolder(row, 1);
        assertTrue(texts(row.itemView).contains("Part A"));

        // The first song sets texts the second leaves empty. Once a row is bound to the first and
        // then the second, none of the first song's texts may remain, and empty texts are skipped.
        Song labelled = new Song("Nora Vale", "Silver Morning", "", "Bluefield Records", "", "1", null, null, false, true, null);
        Song bare = new Song("Ivo Marlin", "Driftwood", "", "", "", "", null, null, false, true, null);
        SongAdapter songs = new SongAdapter(new ArrayList<Song>(), main);
        songs.replaceSongs(new ArrayList<>(asList(labelled, bare)));
        FavoriteSongAdapter charts = new FavoriteSongAdapter(new ArrayList<>(asList(labelled, bare)), main);
        // The same check holds for the song list adapter and the chart adapter.
        for (RecyclerView.Adapter adapter : asList(songs, charts)) {
            row = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(row, 0);
            adapter.onBindViewHolder(row, 1);
            assertEquals(asList("Driftwood", "Ivo Marlin"), texts(row.itemView));
        }

        PlanningAdapter plannings = new PlanningAdapter(new ArrayList<Planning>(), main, "mon");
        plannings.updateItems(new ArrayList<>(asList(Planning.PlanningBuilder.forTitle("Night Flight").build())), "tue");
        PodcastAdapter podcasts = new PodcastAdapter(new ArrayList<Podcast>(), main);
        podcasts.updateItems(new ArrayList<>(asList(Podcast.PodcastBuilder.forTitleAndMedia("Talk", "").build())));
        FrequenceAdapter frequencies = new FrequenceAdapter(new ArrayList<RadioFrequency>(), main);
        frequencies.replaceFrequences(new ArrayList<>(asList(new RadioFrequency("City A", "101.1"))));
        // Each update call replaces the adapter's items, so each count equals the size of the list
        // last given.
        assertEquals(asList(2, 1, 1, 1), asList(news.getItemCount(), plannings.getItemCount(),
                podcasts.getItemCount(), frequencies.getItemCount()));
    }

    /** A feed failing after its screen was left crashed the app on the left screen's string lookup. */
    @Test
    public void feedsFailingAfterTheirScreensAreLeftAreHarmless() throws Exception {
        // Port 0 binds a free port. The socket never accepts, so requests sent to it wait
        // unanswered until it closes.
        try (ServerSocket silent = new ServerSocket(0)) {
            String nowhere = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            // The podcast and video feed addresses are pointed at the silent port.
            main = AppDriver.startAppWith(base + "feeds/podcasts.json", nowhere, base + "feeds/videos.json", nowhere);
            // Each feed screen is opened and left at once, while its request is still waiting.
            for (int button : new int[]{R.id.dashboard_button_b2, R.id.dashboard_button_c1}) {
                tap(button);
                backKey();
            }
        } // the waiting requests are then refused
        // Gives the refused requests time to fail. The test passes if the app still shows the
        // dashboard afterwards.
        AppDriver.pass(2000);
        menuShows(DashboardFragment.class);
    }

    @Test
    public void newsDatesKeepTheirDayAndAnOverlayAfterAnArticleKeepsItsBackButton() throws Exception {
        // A zone behind UTC, where a date converted to local time could fall on the previous day;
        // the row must still read the feed's day.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        main = AppDriver.startApp();
        tap(R.id.dashboard_button_b1);
        NewsListFragment sport = menuShows(NewsListFragment.class);
        assertEquals(asList("Saturday 6 January 2018", "Swimmer breaks record"), rows(sport).get(1));
        tapRow(sport, "Swimmer breaks record");
        tap(R.id.back_imagebutton);
        // The first back closes the article, the second leaves the sport list.
        tap(R.id.back_imagebutton);
        tap(R.id.dashboard_button_c2);
        tapRow(menuShows(MenuFragment.class), "Night Avenue");
        AppDriver.waitFor("the song's details", () -> overlay() instanceof SongDetailsFragment && overlay().isResumed());
        // After an article overlay was opened and closed, a later overlay still shows the back
        // button.
        assertTrue(backShown());
    }
}

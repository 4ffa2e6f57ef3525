/*
 * Runs the app's model parsers over JSON and XML served by the local backend, then checks what the
 * application class keeps between starts: the cached configuration, cookies and favourite songs.
 * The Before hook starts the backend so every fetch path resolves against it, and the json helper
 * turns each fetched body into a JSONObject for the parsers. Parsed values are compared field by
 * field, and cached or stored ones are compared with what was written. After each test the running
 * app is stopped, and the favourites test empties the stored list first so earlier runs can't
 * affect its counts.
 */
package com.telvenia.radioxdevel;

import android.content.Context;

import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.News;
import com.telvenia.radioxdevel.model.Planning;
import com.telvenia.radioxdevel.model.Podcast;
import com.telvenia.radioxdevel.model.RadioBanner;
import com.telvenia.radioxdevel.model.RadioFrequency;
import com.telvenia.radioxdevel.model.RadioResult;
import com.telvenia.radioxdevel.model.Song;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import static com.telvenia.radioxdevel.AppDriver.fetch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The backend stand-in's configuration and feeds through the app's parsers, the cached result,
 * and the favourites kept in the preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @After
    public void stopApp() throws InterruptedException {
        AppDriver.stopApp();
    }

    /**
     * Runs before every test, so any fetch below can rely on the backend already answering;
     * startBackend also returns the base address, which the cookie test uses as a URI.
     */
    @org.junit.Before
    public void startBackend() throws Exception {
        AppDriver.startBackend();
    }

    /**
     * Parses the body fetch returns for a path relative to the backend; a body that is not a JSON
     * object throws here and fails the calling test.
     */
    private static JSONObject json(String path) throws Exception {
        return new JSONObject(fetch(path));
    }

    @Test
    public void configurationGivesChannelsViewsThemeAndInfo() throws Exception {
        // api/449 is the configuration document every configuration test starts from;
        // Builder.fromJson reads it and build produces the RadioResult under test.
        RadioResult result = RadioResult.Builder.fromJson(json("api/449")).build();

        // success is held as text, so it is compared with the string "true" rather than a boolean.
        assertEquals("true", result.success);
        assertEquals("OK", result.message);
        assertEquals("Radio Telvenia Demo", result.getInfoTitle());
        assertEquals(1, result.getChannels().size());
        ArrayList<AppConfig> audio = result.getAudioLiveItems();
        assertEquals(2, audio.size());
        assertTrue(audio.get(0).metadataUrl.endsWith("nowplaying/one"));
        // The second audio item's metadataUrl is an empty string, not null, so code that reads it
        // must test for empty.
        assertEquals("", audio.get(1).metadataUrl);
        assertEquals(1, result.getVideoLiveItems().size());
        // The first live item is the first audio item, which shows that audio items come before
        // video ones in that order.
        assertEquals(audio.get(0), result.getFirstLiveItem());
        assertTrue(result.getPlanningTab().planningUrl.endsWith("feeds/planning.json"));
        assertTrue(result.getChartTab().chartsUrl.endsWith("feeds/charts.json"));
        assertTrue(result.getContactsTab().getTwitter().startsWith("https://twitter.com/"));
        assertEquals("MediaTab", result.getMediaTab().type);
        assertEquals(Integer.valueOf(1), result.getChannelTheme().layoutType);
        assertEquals("#1565C0", result.getChannelTheme().headerBackgroundColor);
        // Page size and layout type are boxed Integers, so they are compared with Integer.valueOf
        // values.
        assertEquals(Integer.valueOf(8), result.getPageSize());
        assertTrue(result.hasAnyPremiumItem());
    }

    @Test
    public void cachedResultIsWrittenAndReadBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RadioResult result = RadioResult.Builder.fromJson(json("api/449")).build();
        // apply() is called on channel 0 before storing, so the round trip covers the result as it
        // stands after that call, including the icon checked below.
        result.getChannelItem(0).apply();

        RadioTelveniaApplication.storeRadioResult(result, context);
        RadioResult cached = RadioTelveniaApplication.loadRadioResult(context);

        // Relies on RadioResult's equals to compare the whole read-back object, and then compares
        // the live item lists separately.
        assertEquals(result, cached);
        assertEquals(result.getAllLiveItems(), cached.getAllLiveItems());
        // The icon comes back from the cache as a bitmap of its original width of 64 pixels.
        assertEquals(64, cached.getChannelItem(0).getIcon().getWidth());

        // A theme image that can't be fetched is kept as none, and the rest still reads back.
        String base = System.getProperty("radio.backend");
        // The NavigationImage URL is rewritten in the raw JSON text to an image the backend can't
        // serve; the match needs the exact spacing of the backend's output, or replace changes
        // nothing and the assertNull below fails.
        RadioResult missing = RadioResult.Builder.fromJson(new JSONObject(fetch("api/449").replace(
                "\"NavigationImage\": \"" + base + "img/logo.png", "\"NavigationImage\": \"" + base + "img/none.png"))).build();
        assertNull(missing.getRadioNavigationLogoBitmap());
        RadioTelveniaApplication.storeRadioResult(missing, context);
        assertEquals(missing, RadioTelveniaApplication.loadRadioResult(context));
    }

    @Test
    public void songLookupsAndChartsParse() throws Exception {
        // Query values are URL-encoded, with %20 for each space.
        Song song = Song.parse(json("songinfo?artist=Nora%20Vale&title=Silver%20Morning"));
        assertEquals("Nora Vale", song.artist);
        assertTrue(song.coverUrl.contains("/img/"));
        assertTrue(song.shareable);
        // An unknown artist and title make parse return null, and the cover lookup's fromJson
        // returns null as well.
        assertNull(Song.parse(json("songinfo?artist=Unknown%20Artist&title=Mystery%20Track")));
        assertNull(Song.fromJson(json("cover?artist=Unknown%20Artist&title=Mystery%20Track")));

        TreeMap<String, ArrayList<Song>> charts = Song.parseCharts(json("feeds/charts.json"));
        // TreeMap sorts the chart names, so "New" comes before "Top 10" because 'N' sorts before
        // 'T'.
        assertEquals("[New, Top 10]", charts.keySet().toString());
        // Chart positions are kept as strings, so the first Top 10 entry is "1".
        assertEquals("1", charts.get("Top 10").get(0).position);
    }

    @Test
    public void feedsParse() throws Exception {
        // groupByDay keys the schedule by short day names such as "mon", with one entry for each
        // of the seven days.
        HashMap<String, ArrayList<Planning>> days = Planning.groupByDay(json("feeds/planning.json"));
        assertEquals(7, days.size());
        assertEquals("00:00", days.get("mon").get(0).hourStart);

        TreeMap<String, ArrayList<Podcast>> podcasts = Podcast.parseGroups(json("feeds/podcasts.json"));
        assertEquals(2, podcasts.size());
        // firstEntry takes the group whose name sorts first, and the first video in it must carry
        // an embed link.
        Podcast video = Podcast.parseGroups(json("feeds/videos.json")).firstEntry().getValue().get(0);
        assertTrue(video.getVideoPodcastList().get(0).videoLink.contains("youtube.com/embed/"));

        // The RSS feed is XML, so it is turned into JSON by XmlToJson before News parses it;
        // getBytes uses the platform's default charset.
        JSONObject rss = new fr.arnaudguyon.xmltojsonlib.XmlToJson.Builder(new ByteArrayInputStream(fetch("feeds/news.xml").getBytes()), null).build().toJson();
        TreeMap<String, ArrayList<News>> news = News.groupByCategoryFromJson(rss);
        assertEquals("[Culture, Sport]", news.keySet().toString());
        // A quoted tag closing before the video's src keeps the video.
        assertEquals("https://www.youtube.com/embed/xyz", News.NewsBuilder.fromJson(new JSONObject().put("description",
                "<p class='lead'>Watch:</p><iframe src='https://www.youtube.com/embed/xyz'></iframe>")).build().videoLink);

        ArrayList<RadioBanner> banners = RadioBanner.parseList(json("feeds/banners.json"));
        assertEquals(Integer.valueOf(5), banners.get(0).timer);
        assertEquals(3, RadioFrequency.parseList(json("feeds/frequencies.json")).size());
    }

    @Test
    public void cookiesTheAppReceivesAreKeptForTheNextStart() throws Exception {
        // Calling startBackend again here only yields the base address; the cookie is tied to that
        // URI.
        java.net.URI uri = java.net.URI.create(AppDriver.startBackend());
        // Puts a Set-Cookie header through the process-wide CookieHandler, as an HTTP response
        // would; Max-Age 3600 keeps the cookie unexpired when it is read.
        java.net.CookieHandler.getDefault().put(uri, java.util.Collections.singletonMap(
                "Set-Cookie", java.util.Collections.singletonList("session=abc; Max-Age=3600")));

        // A new PersistentCookieStore on the same context plays the next start, so the cookie must
        // come from storage and not from the first store's memory.
        java.net.CookieStore nextStart = new com.telvenia.radioxdevel.utils.PersistentCookieStore(
                RuntimeEnvironment.getApplication());
        assertEquals("abc", nextStart.get(uri).get(0).getValue());
    }

    @Test
    public void favouritesAreKeptInThePreferencesAndReadBackAtTheNextStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Stores an empty favourites list first, so the add below is the first one.
        RadioTelveniaApplication.saveFavoriteSongs(new ArrayList<Song>(), context);
        Song song = Song.parse(json("songinfo?artist=Nora%20Vale&title=Silver%20Morning"));

        // addFavorite returns true when the song is added and false for a duplicate, leaving one
        // entry.
        assertTrue(song.addFavorite(context));
        assertFalse(song.addFavorite(context));
        assertTrue(song.isFavorite());
        // loadFavoriteSongs is called by reflection on the application object and reads the list
        // back from the preferences.
        ArrayList<Song> readBack = ReflectionHelpers.callInstanceMethod(context, "loadFavoriteSongs");
        assertEquals(song.title, readBack.get(0).title);

        // removeFavorite mirrors addFavorite: true when the song is removed, false once it is
        // already gone.
        assertTrue(song.removeFavorite(context));
        assertFalse(song.removeFavorite(context));
        readBack = ReflectionHelpers.callInstanceMethod(context, "loadFavoriteSongs");
        assertTrue(readBack.isEmpty());
    }
}

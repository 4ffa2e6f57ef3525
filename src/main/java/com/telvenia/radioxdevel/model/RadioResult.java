/*
 * Turns the top-level JSON reply into an immutable snapshot of channels, themes and station info,
 * then answers UI questions about it. Builder.fromJson reads the "Result" object, calls
 * parseChannels and parseThemes, and build() hands the parts to the constructor, which copies
 * them. Nearly every getter reads only the first channel's view list and filters it by its type
 * text. Most of those lookups are cached lazily in fields, and the theme chosen by that channel
 * supplies the image addresses for the bitmap getters.
 */
package com.telvenia.radioxdevel.model;

import android.graphics.Bitmap;
import android.util.Log;

import com.telvenia.radioxdevel.utils.AppUtils;
import com.telvenia.radioxdevel.utils.BitmapDataObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The equals and hashCode below compare only version and info, so two results with different
 * channels can be equal.
 */
public final class RadioResult implements Serializable {

    /**
     * Tag used by the Log.d calls in the bitmap getters.
     */
    private static final String LOG_TAG = "h";

    /**
     * Holds the top-level "Success" text as given, not parsed into a boolean.
     */
    public final String success;
    public final String message;
    public final RadioInfo info;

    /**
     * A private copy; every channel-reading getter uses only element 0 and throws
     * IndexOutOfBoundsException when this list is empty.
     */
    private final ArrayList<RadioChannel> channels;
    /**
     * Keyed by the JSON object keys; getChannelTheme looks a theme up here by the first channel's
     * mobileAppThemeId.
     */
    private final HashMap<String,RadioTheme> themes;

    /**
     * Every instance made by Builder.build gets the same constant, so equality then rests on info
     * alone.
     */
    public final int version;

    /**
     * Lazily filled lists; null means not yet computed, and once built they are reused and
     * returned by reference.
     */
    private ArrayList<AppConfig> audioLiveItems;
    private ArrayList<AppConfig> videoLiveItems;
    private ArrayList<AppConfig> allLiveItems;

    /**
     * Cached tab lookups; a tab that is not found stays null, so its search runs again on every
     * call.
     */
    private AppConfig menuTab;
    private AppConfig newsTab;
    private AppConfig podcastTab;
    private AppConfig videoPodcastTab;
    private AppConfig mediaTab;
    private AppConfig chartTab;
    private AppConfig contactsTab;
    private AppConfig planningTab;
    private AppConfig frequenciesTab;

    /**
     * Wrapped bitmaps, loaded on first request and kept for later calls.
     */
    private BitmapDataObject radioNavigationLogoBitmap;
    private BitmapDataObject radioBgBitmap;

    private String cachedToString;

    /**
     * Copies both collections so later changes to the caller's list or map do not reach this
     * object; a null argument gives an empty collection.
     */
    public RadioResult(int version, String success, String message,
                       RadioInfo info, ArrayList<RadioChannel> radioChannelList,
                       HashMap<String, RadioTheme> radioThemeMap) {
        this.version = version;
        this.success = success;
        this.message = message;
        this.info = info;
        this.channels = new ArrayList<>();
        if (radioChannelList != null)
            channels.addAll(radioChannelList);
        this.themes = new HashMap<>();
        if (radioThemeMap != null)
            themes.putAll(radioThemeMap);
    }

    /**
     * Builds one RadioChannel per array element in array order; a non-object element makes
     * getJSONObject throw JSONException.
     */
    public static ArrayList<RadioChannel> parseChannels(JSONArray jsonChannels) throws JSONException {
        final ArrayList<RadioChannel> channels = new ArrayList<>();
        for (int i = 0; i  <  jsonChannels.length(); i++) {
            RadioChannel radioChannel = RadioChannel.RadioChannelBuilder.fromJson(
                    jsonChannels.getJSONObject(i)).build();
            channels.add(radioChannel);
        }
        return channels;
    }

    /**
     * Each key of the JSON object becomes the map key for the theme parsed from its value,
     * whatever MobileAppThemeId that theme carries.
     */
    public static HashMap<String, RadioTheme> parseThemes(JSONObject jsonThemes) throws JSONException {
        final HashMap<String, RadioTheme> themes = new HashMap<>();
        final Iterator<String> iterator = jsonThemes.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();
            RadioTheme radioTheme = RadioTheme.Builder.fromJson(
                    jsonThemes.optJSONObject(key)).build();
            themes.put(key, radioTheme);
        }
        return themes;
    }

    /**
     * Returns the first view whose type is exactly "Planning", case-sensitive, or null when there
     * is none.
     */
    public AppConfig getPlanningTab() {
        if (planningTab == null) {
            for (AppConfig tabItem : getChannels().get(0).getRadioViewList()) {
                if (tabItem.type.equals("Planning")) {
                    planningTab = tabItem;
                    break;
                }
            }
        }
        return planningTab;
    }

    public AppConfig getContactsTab() {
        if (contactsTab == null) {
            for (AppConfig tabItem : getChannels().get(0).getRadioViewList()) {
                if (tabItem.type.equals("Contacts")) {
                    contactsTab = tabItem;
                    break;
                }
            }
        }
        return contactsTab;
    }

    public AppConfig getFrequenciesTab() {
        if (frequenciesTab == null) {
            for (AppConfig tabItem : getChannels().get(0).getRadioViewList()) {
                if (tabItem.type.equals("Frequencies")) {
                    frequenciesTab = tabItem;
                    break;
                }
            }
        }
        return frequenciesTab;
    }

    /**
     * Loads the navigation image of the current channel theme once and reuses it; returns null
     * when the theme gives no image.
     */
    public Bitmap getRadioNavigationLogoBitmap() {
        Log.d(LOG_TAG, "getBitmapRadioNavigationLogoFromUrl");
        if(radioNavigationLogoBitmap == null) {
            RadioTheme theme = getChannelTheme();
            // The literal text "null" counts as no image, just like a real null.
            if (theme.navigationImage != null && !theme.navigationImage.equals("null"))
            radioNavigationLogoBitmap = new BitmapDataObject(AppUtils.getBitmapFromUrl(theme.navigationImage));
        }
        return radioNavigationLogoBitmap != null ? radioNavigationLogoBitmap.getBitmap() : null;
    }

    /**
     * Same pattern as the navigation logo, using the theme's backgroundImage.
     */
    public Bitmap getRadioBgBitmap() {
        Log.d(LOG_TAG, "getBitmapRadioBgFromUrl");
        if(radioBgBitmap == null) {
            RadioTheme theme = getChannelTheme();
            if (theme.backgroundImage != null && !theme.backgroundImage.equals("null"))
                radioBgBitmap = new BitmapDataObject(AppUtils.getBitmapFromUrl(theme.backgroundImage));
        }
        return radioBgBitmap != null ? radioBgBitmap.getBitmap() : null;
    }

    /**
     * Out-of-range or negative indexes yield null instead of throwing; with three views, index 3
     * returns null.
     */
    public AppConfig getChannelItem(int index) {
        ArrayList<AppConfig> radioViews = getChannels().get(0).getRadioViewList();
        try {
            return radioViews.get(index);
        } catch (IndexOutOfBoundsException ex) {
            return null;
        }
    }

    /**
     * Returns a shallow copy, so callers cannot change the stored list; each call allocates a new
     * list.
     */
    public ArrayList<RadioChannel> getChannels() {
        return new ArrayList<>(channels);
    }

    public HashMap<String, RadioTheme> getThemes() {
        return new HashMap<>(themes);
    }

    /**
     * Returns the first channel's bannersUrl, or null when it is null, the text "null" or empty.
     */
    public String getChannelName() {
        String bannersUrl = getChannels().get(0).bannersUrl;
        if (bannersUrl == null || bannersUrl.equals("null") || bannersUrl.equals(""))
            return null;
        return bannersUrl;
    }

    /**
     * Returns the first channel's googleAdId under the same null, "null" and empty rule.
     */
    public String getChannelLogo() {
        String googleAdId = getChannels().get(0).googleAdId;
        if (googleAdId == null || googleAdId.equals("null") || googleAdId.equals(""))
            return null;
        return googleAdId;
    }

    /**
     * Reads the first channel's bannerTimeout: null, "null" or "" gives 10, "25" gives 25, and
     * non-numeric text makes Integer.valueOf throw NumberFormatException.
     */
    public Integer getPageSize() {
        String bannerTimeout = getChannels().get(0).bannerTimeout;
        if (bannerTimeout == null || bannerTimeout.equals("null") || bannerTimeout.equals(""))
            return 10;
        return Integer.valueOf(bannerTimeout);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RadioResult that = (RadioResult) o;
        return version == that.version &&
                Objects.equals(info, that.info);
    }

    /**
     * Unlike getChannelName, a missing hashtag gives an empty string, never null.
     */
    public String getChannelSubtitle() {
        String hashtag = getChannels().get(0).hashtag;
        if (hashtag == null || hashtag.equals("null") || hashtag.equals(""))
            return "";
        return hashtag;
    }

    public String getInfoTitle() {
        return info.nameOnDevice;
    }

    /**
     * An absent slogan or the text "null" becomes "", so callers can display the result directly.
     */
    public String getInfoDescription() {
        String slogan = info.slogan;
        if (slogan == null || slogan.equals("null"))
            return "";
        return slogan;
    }

    /**
     * Uses the same two fields as equals, so equal results share a hash code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(version, info);
    }

    /**
     * Returns null when no theme is stored under the first channel's mobileAppThemeId.
     */
    public RadioTheme getChannelTheme() {
        return getThemes().get(getChannels().get(0).mobileAppThemeId);
    }

    public Boolean hasAudioLive() {
        return !getAudioLiveItems().isEmpty();
    }

    /**
     * Looks only at audio live views; the first one flagged premium ends the scan with true.
     */
    public Boolean hasAnyPremiumItem() {
        if (getAudioLiveItems().isEmpty())
            return false;
        for (AppConfig item : getAudioLiveItems())
            if (item.premium)
                return true;
        return false;
    }

    /**
     * Uses the first live view's background, which is an audio view whenever any exist.
     */
    public Bitmap getDefaultRadioBgBitmap() {
        Log.d(LOG_TAG, "getDefaultBitmapRadioBg");
        AppConfig item = getFirstLiveItem();
        if (item != null)
            return item.getBackgroundBitmap();
        return null;
    }

    public Bitmap getDefaultAudioCoverBitmap() {
        Log.d(LOG_TAG, "getDefaultBitmapAudioCover");
        AppConfig item = getFirstLiveItem();
        if (item != null)
            return item.getCoverBitmap();
        return null;
    }

    /**
     * Checks for emptiness before get(0), so having no video views yields null.
     */
    public Bitmap getDefaultVideoCoverBitmap() {
        Log.d(LOG_TAG, "getDefaultBitmapVideoCover");
        if (!getVideoLiveItems().isEmpty()) {
            AppConfig item = getVideoLiveItems().get(0);
            if (item != null)
                return item.getCoverBitmap();
        }
        return null;
    }

    /**
     * Same result as getPlanningCoverBitmap, with an extra log line.
     */
    public Bitmap getDefaultPlanningCoverBitmap() {
        Log.d(LOG_TAG, "getDefaultBitmapPlanningCover");
        AppConfig item = getPlanningTab();
        if (item != null)
            return item.getCoverBitmap();
        return null;
    }

    public Bitmap getPlanningCoverBitmap() {
        AppConfig item = getPlanningTab();
        if (item != null)
            return item.getCoverBitmap();
        return null;
    }

    /**
     * Collects every view typed "AudioLive", in list order, on the first call only.
     */
    public ArrayList<AppConfig> getAudioLiveItems() {
        if (audioLiveItems == null) {
            audioLiveItems = new ArrayList<>();
            for (AppConfig tabItem : getChannels().get(0).getRadioViewList()) {
                if (tabItem.type.equals("AudioLive")) {
                    audioLiveItems.add(tabItem);
                }
            }
        }
        return audioLiveItems;
    }

    public ArrayList<AppConfig> getVideoLiveItems() {
        if (videoLiveItems == null) {
            videoLiveItems = new ArrayList<>();
            for (AppConfig tabItem : getChannels().get(0).getRadioViewList()) {
                if (tabItem.type.equals("VideoLive")) {
                    videoLiveItems.add(tabItem);
                }
            }
        }
        return videoLiveItems;
    }

    /**
     * Audio views come first, then video; for views [Menu, VideoLive v1, AudioLive a1] this gives
     * [a1, v1].
     */
    public ArrayList<AppConfig> getAllLiveItems() {
        if (allLiveItems == null) {
            allLiveItems = new ArrayList<>();
            allLiveItems.addAll(getAudioLiveItems());
            allLiveItems.addAll(getVideoLiveItems());
        }
        return allLiveItems;
    }

    /**
     * Throws IndexOutOfBoundsException when there are no live views at all, so callers never
     * receive null from an empty list.
     */
    public AppConfig getFirstLiveItem() {
        return getAllLiveItems().get(0);
    }

    /**
     * Built once and reused; leaves out version and the cached lookups.
     */
    @Override
    public String toString() {
        if (cachedToString == null) {
            cachedToString = "RadioResult{" +
                    "success='" + success + '\'' +
                    ", message='" + message + '\'' +
                    ", info=" + info +
                    ", radioChannelList=" + channels +
                    ", radioThemeMap=" + themes +
                    '}';
        }
        return cachedToString;
    }

    /**
     * First view typed "Menu", cached once found.
     */
    public AppConfig getMenuTab() {
        if (menuTab == null) {
            for (AppConfig tabItem : getChannels().get(0).getRadioViewList()) {
                if (tabItem.type.equals("Menu")) {
                    menuTab = tabItem;
                    break;
                }
            }
        }
        return menuTab;
    }

    public AppConfig getNewsTab() {
        if (newsTab == null) {
            for (AppConfig tabItem : getChannels().get(0).getRadioViewList()) {
                if (tabItem.type.equals("News")) {
                    newsTab = tabItem;
                    break;
                }
            }
        }
        return newsTab;
    }

    public AppConfig getPodcastTab() {
        if (podcastTab == null) {
            for (AppConfig tabItem : getChannels().get(0).getRadioViewList()) {
                if (tabItem.type.equals("Podcast")) {
                    podcastTab = tabItem;
                    break;
                }
            }
        }
        return podcastTab;
    }

    public AppConfig getVideoPodcastTab() {
        if (videoPodcastTab == null) {
            for (AppConfig tabItem : getChannels().get(0).getRadioViewList()) {
                if (tabItem.type.equals("VideoPodcast")) {
                    videoPodcastTab = tabItem;
                    break;
                }
            }
        }
        return videoPodcastTab;
    }

    public AppConfig getMediaTab() {
        if (mediaTab == null) {
            for (AppConfig tabItem : getChannels().get(0).getRadioViewList()) {
                // Matches the type text "MediaTab", not "Media".
                if (tabItem.type.equals("MediaTab")) {
                    mediaTab = tabItem;
                    break;
                }
            }
        }
        return mediaTab;
    }

    public AppConfig getChartTab() {
        if (chartTab == null) {
            for (AppConfig tabItem : getChannels().get(0).getRadioViewList()) {
                if (tabItem.type.equals("Chart")) {
                    chartTab = tabItem;
                    break;
                }
            }
        }
        return chartTab;
    }

    /**
     * Collects the parts for a RadioResult; only fromJson fills every field in one step.
     */
    public static class Builder {

        private String success;
        private String message;
        private RadioInfo info;

        private ArrayList<RadioChannel> channels;
        private HashMap<String,RadioTheme> themes;

        /**
         * Takes message before success, the reverse of the RadioResult constructor's order.
         */
        Builder(String message, String success, RadioInfo info) {
            this.success = success;
            this.message = message;
            this.info = info;
        }

        public static Builder create(String message, String success, RadioInfo info) {
            return new Builder(message, success, info);
        }

        /**
         * Requires "Result" with "Info", "Channels" and "Themes" inside it; any missing key makes
         * the get call throw JSONException.
         */
        public static Builder fromJson(JSONObject jsonObject) throws JSONException {
            final JSONObject jsonResult = jsonObject.getJSONObject("Result");

            final JSONObject jsonInfo = jsonResult.getJSONObject("Info");
            final RadioInfo info = RadioInfo.RadioInfoBuilder.fromJson(jsonInfo).build();

            final JSONArray jsonChannels = jsonResult.getJSONArray("Channels");
            final ArrayList<RadioChannel> channels = parseChannels(jsonChannels);
            final JSONObject jsonThemes = jsonResult.getJSONObject("Themes");
            final HashMap<String, RadioTheme> themes = parseThemes(jsonThemes);

            // Message and Success are read from the outer object, not from "Result".
            return Builder.create(
                    jsonObject.getString("Message"),
                    jsonObject.getString("Success"),
                    info)
                    .setChannels(channels)
                    .setThemes(themes);
        }

        /**
         * Stores the caller's list without copying; the RadioResult constructor makes the copy.
         */
        public Builder setChannels(ArrayList<RadioChannel> channels) {
            this.channels = channels;
            return this;
        }

        public Builder setThemes(HashMap<String, RadioTheme> themes) {
            this.themes = themes;
            return this;
        }

        /**
         * Always passes the same fixed version, ignoring any version in the JSON.
         */
        public RadioResult build() {
            return new RadioResult(1001000, success, message, info, channels, themes);
        }

    }

}

/*
 * Holds one channel's settings parsed from JSON, together with a list of AppConfig views.
 * RadioChannelBuilder.fromJson first builds the view list through parseViewList, then reads the
 * channel id and the other string settings. build passes everything to the constructor, which
 * copies the view list. Channels compare and hash by mobileAppChannelId alone.
 */
package com.telvenia.radioxdevel.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RadioChannel implements Serializable {

    public final String mobileAppChannelId;
    public final String mobileAppThemeId;
    public final String name;
    public final String homeUrl;
    public final String bannersUrl;
    public final String bannerTimeout;
    public final String googleAdId;
    public final String hashtag;

    /**
     * Never null and never handed out directly: the constructor copies into it and
     * getRadioViewList returns a new list.
     */
    private final ArrayList<AppConfig> radioViewList;

    private static final String TAG = "e";

    private String cachedString;

    public RadioChannel(String mobileAppChannelId, String mobileAppThemeId, String name, String homeUrl, String bannersUrl, String bannerTimeout, String googleAdId, String hashtag, ArrayList<AppConfig> appConfigList) {
        this.mobileAppChannelId = mobileAppChannelId;
        this.mobileAppThemeId = mobileAppThemeId;
        this.name = name;
        this.homeUrl = homeUrl;
        this.bannersUrl = bannersUrl;
        this.bannerTimeout = bannerTimeout;
        this.googleAdId = googleAdId;
        this.hashtag = hashtag;

        this.radioViewList = new ArrayList<>();
        if (appConfigList != null)
            this.radioViewList.addAll(appConfigList);
    }

    /**
     * Builds one AppConfig per array element, in order, through
     * AppConfig.AppConfigBuilder.fromJson and build. An empty array gives an empty list, and a
     * non-object element throws JSONException.
     */
    public static ArrayList<AppConfig> parseViewList(JSONArray jsonArray) throws JSONException {
        ArrayList<AppConfig> radioViewList = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            AppConfig appConfig = AppConfig.AppConfigBuilder.fromJson(jsonArray.getJSONObject(i)).build();

            radioViewList.add(appConfig);
        }

        return radioViewList;
    }

    public ArrayList<AppConfig> getRadioViewList() {
        return new ArrayList<>(radioViewList);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RadioChannel that = (RadioChannel) o;
        // Only the channel id counts, and it must be non-null. fromJson meets this by reading the
        // id with getString.
        return mobileAppChannelId.equals(that.mobileAppChannelId);
    }

    @Override
    public int hashCode() {
        return mobileAppChannelId.hashCode();
    }

    @Override
    public String toString() {
        if (cachedString == null) {
            // Built once on first call; the views appear through the list's own toString at that
            // moment.
            cachedString = "RadioChannel{" +
                    "mobileAppChannelId='" + mobileAppChannelId + '\'' +
                    ", mobileAppThemeId='" + mobileAppThemeId + '\'' +
                    ", name='" + name + '\'' +
                    ", homeUrl='" + homeUrl + '\'' +
                    ", bannersUrl='" + bannersUrl + '\'' +
                    ", bannerTimeout='" + bannerTimeout + '\'' +
                    ", googleAdId='" + googleAdId + '\'' +
                    ", hashtag='" + hashtag + '\'' +
                    ", radioViewList=" + radioViewList + '}';
        }
        return cachedString;
    }

    public static class RadioChannelBuilder {
        private String mobileAppChannelId;
        private String mobileAppThemeId;
        private String name;
        private String homeUrl;
        private String bannersUrl;
        private String bannerTimeout;
        private String googleAdId;
        private String hashtag;
        private ArrayList<AppConfig> radioViewList;

        /**
         * Package-private; outside the package, start from forChannelId or fromJson.
         */
        RadioChannelBuilder(String mobileAppChannelId) {
            this.mobileAppChannelId = mobileAppChannelId;
        }

        public static RadioChannelBuilder forChannelId(String channelId) {
            return new RadioChannelBuilder(channelId);
        }

        public static RadioChannelBuilder fromJson(JSONObject jsonObject) throws JSONException {
            // Views is parsed before anything else, so a missing or malformed Views array throws
            // JSONException even when the channel id is present.
            ArrayList<AppConfig> radioViewList = RadioChannel.parseViewList(jsonObject.getJSONArray("Views"));
            // MobileAppChannelId is required through getString; the other settings use optString
            // and default to an empty string. The GoogleAdUnitId key fills googleAdId, and HashTag
            // fills hashtag.
            return RadioChannelBuilder.forChannelId(jsonObject.getString("MobileAppChannelId"))
                    .setMobileAppThemeId(jsonObject.optString("MobileAppThemeId"))
                    .setName(jsonObject.optString("Name"))
                    .setHomeUrl(jsonObject.optString("HomeUrl"))
                    .setBannersUrl(jsonObject.optString("BannersUrl"))
                    .setBannerTimeout(jsonObject.optString("BannerTimeout"))
                    .setGoogleAdId(jsonObject.optString("GoogleAdUnitId"))
                    .setHashtag(jsonObject.optString("HashTag"))
                    .setRadioViewList(radioViewList);
        }

        /**
         * Stores the caller's list as is. The copy happens in the RadioChannel constructor, so
         * changes made to this list after build do not reach the channel.
         */
        public RadioChannelBuilder setRadioViewList(ArrayList<AppConfig> radioViewList) {
            this.radioViewList = radioViewList;
            return this;
        }

        public RadioChannel build() {
            return new RadioChannel(mobileAppChannelId, mobileAppThemeId, name, homeUrl, bannersUrl, bannerTimeout, googleAdId, hashtag, radioViewList);
        }

        public RadioChannelBuilder setMobileAppThemeId(String mobileAppThemeId) {
            this.mobileAppThemeId = mobileAppThemeId;
            return this;
        }

        public RadioChannelBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public RadioChannelBuilder setHomeUrl(String homeUrl) {
            this.homeUrl = homeUrl;
            return this;
        }

        public RadioChannelBuilder setBannersUrl(String bannersUrl) {
            this.bannersUrl = bannersUrl;
            return this;
        }

        /**
         * The timeout is kept as text; no number conversion or range check is made.
         */
        public RadioChannelBuilder setBannerTimeout(String timeOut) {
            this.bannerTimeout = timeOut;
            return this;
        }

        public RadioChannelBuilder setGoogleAdId(String googleAdId) {
            this.googleAdId = googleAdId;
            return this;
        }

        public RadioChannelBuilder setHashtag(String hashtag) {
            this.hashtag = hashtag;
            return this;
        }
    }
}

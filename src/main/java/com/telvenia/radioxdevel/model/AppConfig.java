package com.telvenia.radioxdevel.model;

import android.graphics.Bitmap;

import com.telvenia.radioxdevel.utils.AppUtils;
import com.telvenia.radioxdevel.utils.BitmapDataObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a channel's "Views": a live stream, a feed, a menu item or a screen. type names the
 * kind ("AudioLive", "VideoLive", "News", "Podcast", "Planning", ...). Text fields default to "";
 * images are fetched on first use, or all at once by apply, and kept with the cached result.
 */
public final class AppConfig implements Serializable {

    public final String type;
    public final String title;
    public final String name;
    public final String description;
    public final String url;
    public final String streamUrl;
    public final String metadataUrl;
    public final String planningUrl;
    public final String chartsUrl;
    public final String videoPodcastUrl;
    public final String mailUrl;
    public final boolean premium;
    public final boolean songInfoEnabled;

    private final String iconUrl;
    private final String coverUrl;
    private final String backgroundUrl;
    private final String logoUrl;
    private final ArrayList<RadioSocial> socials;

    private BitmapDataObject icon;
    private BitmapDataObject cover;
    private BitmapDataObject background;
    private BitmapDataObject logo;

    AppConfig(JSONObject json, ArrayList<RadioSocial> socials) {
        this.type = json.optString("Type");
        this.title = json.optString("Title");
        this.name = json.optString("Name");
        this.description = json.optString("Description");
        this.url = json.optString("Url");
        this.streamUrl = json.optString("StreamUrl");
        this.metadataUrl = json.optString("MetadataUrl");
        this.planningUrl = json.optString("PlanningUrl");
        this.chartsUrl = json.optString("ChartsUrl");
        this.videoPodcastUrl = json.optString("VideoPodcastUrl");
        this.mailUrl = json.optString("MailUrl");
        this.premium = json.optBoolean("Premium");
        this.songInfoEnabled = json.optBoolean("SongInfoEnabled");
        this.iconUrl = json.optString("IconUrl");
        this.coverUrl = json.optString("CoverUrl");
        this.backgroundUrl = json.optString("BackgroundUrl");
        this.logoUrl = json.optString("LogoUrl");
        this.socials = socials;
    }

    /**
     * A fetched image is kept; a missing URL or a failed fetch gives null and is tried again on
     * the next call.
     */
    private static BitmapDataObject load(BitmapDataObject kept, String imageUrl) {
        if (kept != null || imageUrl.equals("") || imageUrl.equals("null")) return kept;
        Bitmap bitmap = AppUtils.getBitmapFromUrl(imageUrl);
        return bitmap != null ? new BitmapDataObject(bitmap) : null;
    }

    public Bitmap getIcon() {
        icon = load(icon, iconUrl);
        return icon != null ? icon.getBitmap() : null;
    }

    public Bitmap getCoverBitmap() {
        cover = load(cover, coverUrl);
        return cover != null ? cover.getBitmap() : null;
    }

    public Bitmap getBackgroundBitmap() {
        background = load(background, backgroundUrl);
        return background != null ? background.getBitmap() : null;
    }

    public Bitmap getLogoBitmap() {
        logo = load(logo, logoUrl);
        return logo != null ? logo.getBitmap() : null;
    }

    /**
     * Fetches every image of this view now, so they are stored with the cached result.
     */
    public void apply() {
        getIcon();
        getCoverBitmap();
        getBackgroundBitmap();
        getLogoBitmap();
    }

    public String getDescription() {
        return description;
    }

    /**
     * The link of the first social entry of that type (compared ignoring case), or null.
     */
    private String getSocialLink(String socialType) {
        for (RadioSocial social : socials)
            if (social.type.equalsIgnoreCase(socialType)) return social.link;
        return null;
    }

    public String getFacebook() {
        return getSocialLink("facebook");
    }

    public String getTwitter() {
        return getSocialLink("twitter");
    }

    public String getYoutube() {
        return getSocialLink("youtube");
    }

    public String getInstagram() {
        return getSocialLink("instagram");
    }

    /**
     * Views are compared by content, so a view from the cached result equals the same view from a
     * fresh one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AppConfig that = (AppConfig) o;
        return type.equals(that.type) && title.equals(that.title) && name.equals(that.name) &&
                url.equals(that.url) && streamUrl.equals(that.streamUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, title, name, url, streamUrl);
    }

    @Override
    public String toString() {
        return "AppConfig{type='" + type + "', title='" + title + "', url='" + url +
                "', streamUrl='" + streamUrl + "'}";
    }

    public static class AppConfigBuilder {
        private final JSONObject json;
        private final ArrayList<RadioSocial> socials = new ArrayList<>();

        AppConfigBuilder(JSONObject json) {
            this.json = json;
        }

        /**
         * Every key is optional; a "Socials" entry without "Type" throws JSONException.
         */
        public static AppConfigBuilder fromJson(JSONObject jsonObject) throws JSONException {
            AppConfigBuilder builder = new AppConfigBuilder(jsonObject);
            JSONArray jsonSocials = jsonObject.optJSONArray("Socials");
            for (int i = 0; jsonSocials != null && i < jsonSocials.length(); i++)
                builder.socials.add(RadioSocial.Builder.fromJson(jsonSocials.getJSONObject(i)).build());
            return builder;
        }

        public AppConfig build() {
            return new AppConfig(json, socials);
        }
    }
}

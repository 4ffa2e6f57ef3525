/*
 * Parses a list of image banners from a JSON object's items array; each banner has an image
 * address, a link and a display timer. parseList asks RadioBannerBuilder.fromJson for each
 * element. It keeps only the banners that could be built and have a non-empty image address.
 */
package com.telvenia.radioxdevel.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RadioBanner implements Serializable {

    public final String imageUrl;
    public final String link;
    public final String googleAdUnitId;
    public final Integer timer;

    /**
     * Log tag for the builder's parse failures, reached through getTag.
     */
    private static final String TAG = "d";

    private String cachedString;

    public RadioBanner(String imageUrl, String link, String googleAdUnitId, Integer timer) {
        this.imageUrl = imageUrl;
        this.link = link;
        this.googleAdUnitId = googleAdUnitId;
        this.timer = timer;
    }

    static String getTag() {
        return TAG;
    }

    /**
     * A missing items array gives an empty list. Example: items [{image_url:a.png, link:x},
     * {link:y}, {image_url:"", link:z}] yield one banner. The second element makes fromJson return
     * null, and the third is dropped for its empty image address.
     */
    public static ArrayList<RadioBanner> parseList(JSONObject json) throws JSONException {
        JSONArray jsonArray = json.optJSONArray("items");
        ArrayList<RadioBanner> radioBanners = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                RadioBannerBuilder radioBannerBuilder = RadioBannerBuilder.fromJson(jsonArray.getJSONObject(i));
                if (radioBannerBuilder != null && !radioBannerBuilder.imageUrl.equals(""))
                    radioBanners.add(radioBannerBuilder.build());
            }
        }
        return radioBanners;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RadioBanner that = (RadioBanner) o;
        // Banners are equal when image address and link match; googleAdUnitId and timer are
        // ignored, and hashCode uses the same pair.
        return Objects.equals(imageUrl, that.imageUrl) && Objects.equals(link, that.link);
    }

    @Override
    public int hashCode() {
        return Objects.hash(imageUrl, link);
    }

    @Override
    public String toString() {
        if (cachedString == null) {
            cachedString = "RadioBanner{" +
                    "imageUrl='" + imageUrl + '\'' +
                    ", link='" + link + '\'' +
                    ", googleAdUnitId='" + googleAdUnitId + '\'' +
                    ", timer='" + timer + '\'' +
                    '}';
        }
        return cachedString;
    }

    public static class RadioBannerBuilder {
        private String imageUrl;
        private String link;
        private String googleAdUnitId;
        private Integer timer;

        RadioBannerBuilder(String imageUrl, String link) {
            this.imageUrl = imageUrl;
            this.link = link;
        }

        public static RadioBannerBuilder forImageAndLink(String imageUrl, String link) {
            return new RadioBannerBuilder(imageUrl, link);
        }

        // Returns null when image_url or link is missing
        public static RadioBannerBuilder fromJson(JSONObject jsonObject) {
            RadioBannerBuilder radioBannerBuilder = null;
            try {
                // image_url and link are required, and a missing one jumps to the catch below.
                // timer is optional: optInt gives 0 when it is absent or not a number.
                radioBannerBuilder = RadioBannerBuilder.forImageAndLink(jsonObject.getString("image_url"), jsonObject.getString("link"))
                .setTimer(jsonObject.optInt("timer"));
            } catch (JSONException e) {
                Log.e(RadioBanner.getTag(), e.toString());
            }

            return radioBannerBuilder;
        }

        public RadioBanner build() {
            return new RadioBanner(imageUrl, link, googleAdUnitId, timer);
        }

        public RadioBannerBuilder setTimer(Integer timer) {
            this.timer = timer;
            return this;
        }

    }
}

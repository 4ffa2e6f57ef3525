package com.telvenia.radioxdevel.utils;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the backend's request URLs. The backend's address is the system property
 * "radio.backend", by default this machine's backend on port 8449.
 */
public final class UrlBuilder {

    private UrlBuilder() {}

    private static String base() {
        return System.getProperty("radio.backend", "http://127.0.0.1:8449/");
    }

    /**
     * The api call for the app id (the configuration) or for a short-link payload; the argument
     * is URL-encoded, line breaks included.
     */
    public static String buildUrl(String query) {
        return base() + "api/" + Uri.encode(query);
    }

    private static String buildSongQuery(String path, String artist, String title) {
        return base() + path + "?artist=" + Uri.encode(artist) + "&title=" + Uri.encode(title);
    }

    public static String buildSongInfoUrl(String artist, String title) {
        return buildSongQuery("songinfo", artist, title);
    }

    public static String buildSongUrl(String artist, String title) {
        return buildSongQuery("song", artist, title);
    }

    public static String buildCoverUrl(String artist, String title) {
        return buildSongQuery("cover", artist, title);
    }

    /**
     * The JSON payload of a short-link request for a song.
     */
    public static String buildShortUrl(String appId, String artist, String title, String coverUrl) {
        try {
            return new JSONObject().put("appId", appId).put("artist", artist).put("title", title)
                    .put("cover", coverUrl).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

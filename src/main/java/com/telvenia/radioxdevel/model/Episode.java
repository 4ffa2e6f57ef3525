package com.telvenia.radioxdevel.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One video of a video podcast ("videos" of a podcast entry): its title, thumbnail and the link
 * that plays it.
 */
public final class Episode implements Serializable {

    public final String title;
    public final String thumbnail;
    public final String videoLink;

    public Episode(String title, String thumbnail, String videoLink) {
        this.title = title;
        this.thumbnail = thumbnail;
        this.videoLink = videoLink;
    }

    /**
     * Keys "title", "thumbnail" and "link", each "" when absent. A non-object element throws
     * JSONException.
     */
    public static ArrayList<Episode> parseList(JSONArray jsonArray) throws JSONException {
        ArrayList<Episode> episodes = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.getJSONObject(i);
            episodes.add(new Episode(json.optString("title"), json.optString("thumbnail"), json.optString("link")));
        }
        return episodes;
    }

    @Override
    public String toString() {
        return "Episode{title='" + title + "', videoLink='" + videoLink + "'}";
    }
}

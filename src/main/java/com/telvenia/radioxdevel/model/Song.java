package com.telvenia.radioxdevel.model;

import android.content.Context;

import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A song as the backend describes it. Two songs are the same song when artist and title match,
 * which is how the favourites list finds them. Text fields hold the text "null" for a JSON null.
 */
public final class Song implements Serializable {

    public final String artist;
    public final String title;
    public final String album;
    public final String label;
    public final String date;
    public final String position;
    public final String coverUrl;
    public final String imageUrl;
    public final boolean shareable;
    public final Boolean favoritable;
    public final Boolean hasDetails;

    public Song(String artist, String title, String album, String label, String date, String position,
                String coverUrl, String imageUrl, boolean shareable, Boolean favoritable, Boolean hasDetails) {
        this.artist = artist;
        this.title = title;
        this.album = album;
        this.label = label;
        this.date = date;
        this.position = position;
        this.coverUrl = coverUrl;
        this.imageUrl = imageUrl;
        this.shareable = shareable;
        this.favoritable = favoritable;
        this.hasDetails = hasDetails;
    }

    /**
     * A song object: "artist" and "title" are required; null or an object without a title (the
     * backend's answer for an unknown song) gives null.
     */
    public static Song fromJson(JSONObject json) throws JSONException {
        if (json == null || !json.has("title")) return null;
        return new Song(json.getString("artist"), json.getString("title"), json.optString("album"),
                json.optString("label"), json.optString("date"), json.optString("position"),
                json.optString("coverUrl", "null"), json.optString("imageUrl", "null"),
                json.optBoolean("shareable"), json.optBoolean("favoritable"), json.optBoolean("hasDetails"));
    }

    /**
     * A song-info reply: the song under "result", null for an unknown song.
     */
    public static Song parse(JSONObject reply) throws JSONException {
        return fromJson(reply.optJSONObject("result"));
    }

    /**
     * A song-details reply, shaped like a song-info reply.
     */
    public static Song parseSong(JSONObject reply) throws JSONException {
        return parse(reply);
    }

    /**
     * A charts reply: chart name to its songs, under "charts".
     */
    public static TreeMap<String, ArrayList<Song>> parseCharts(JSONObject reply) throws JSONException {
        TreeMap<String, ArrayList<Song>> charts = new TreeMap<>();
        JSONObject jsonCharts = reply.getJSONObject("charts");
        Iterator<String> names = jsonCharts.keys();
        while (names.hasNext()) {
            String name = names.next();
            charts.put(name, parseList(jsonCharts.getJSONArray(name)));
        }
        return charts;
    }

    public static ArrayList<Song> parseList(JSONArray jsonSongs) throws JSONException {
        ArrayList<Song> songs = new ArrayList<>();
        for (int i = 0; i < jsonSongs.length(); i++) {
            Song song = fromJson(jsonSongs.getJSONObject(i));
            if (song != null) songs.add(song);
        }
        return songs;
    }

    public boolean isFavorite() {
        ArrayList<Song> favorites = RadioTelveniaApplication.getFavoriteSongs();
        return favorites != null && favorites.contains(this);
    }

    /**
     * Adds this song to the saved favourites; false when it is there already.
     */
    public boolean addFavorite(Context context) {
        if (isFavorite()) return false;
        ArrayList<Song> favorites = new ArrayList<>(RadioTelveniaApplication.getFavoriteSongs());
        favorites.add(this);
        RadioTelveniaApplication.saveFavoriteSongs(favorites, context);
        return true;
    }

    /**
     * Removes this song from the saved favourites; false when it was not there.
     */
    public boolean removeFavorite(Context context) {
        ArrayList<Song> favorites = new ArrayList<>(RadioTelveniaApplication.getFavoriteSongs());
        if (!favorites.remove(this)) return false;
        RadioTelveniaApplication.saveFavoriteSongs(favorites, context);
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Song that = (Song) o;
        return Objects.equals(artist, that.artist) && Objects.equals(title, that.title);
    }

    @Override
    public int hashCode() {
        return Objects.hash(artist, title);
    }

    @Override
    public String toString() {
        return "Song{artist='" + artist + "', title='" + title + "', coverUrl='" + coverUrl + "'}";
    }

    /**
     * Builds a song that the backend did not describe, such as a podcast episode.
     */
    public static class Builder {
        private final String artist;
        private final String title;
        private String coverUrl = "null";

        Builder(String artist, String title) {
            this.artist = artist;
            this.title = title;
        }

        public static Builder of(String artist, String title) {
            return new Builder(artist, title);
        }

        public Builder withLogo(String coverUrl) {
            this.coverUrl = coverUrl;
            return this;
        }

        public Song build() {
            return new Song(artist, title, "", "", "", "", coverUrl, coverUrl, false, false, null);
        }
    }
}

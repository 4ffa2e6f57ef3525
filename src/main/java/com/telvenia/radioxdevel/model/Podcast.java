/*
 * Parses podcast shows from JSON, each with text fields, image addresses and an optional list of
 * Episode videos. parseGroups reads the items object and maps each key to the list built by
 * parseList, which turns every array element into a Podcast through PodcastBuilder.fromJson. The
 * builder turns the text "null" into an empty string for four fields. Podcast copies the episode
 * list on the way in and on the way out, so outside code cannot change the list it holds. Two
 * podcasts are equal when title and media match.
 */
package com.telvenia.radioxdevel.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Podcast implements Serializable {

    public final String title;
    public final String subTitle;
    public final String shortDescription;
    public final String description;
    public final String thumbnail;
    public final String image;
    public final String categoryImage;
    public final String media;
    public final String link;

    /**
     * Never null: the constructor puts an empty list here when it is given null.
     */
    private final ArrayList<Episode> videoPodcastList;

    private static final String TAG = "c";

    private String cachedString;

    public Podcast(String title, String subTitle, String shortDescription, String description, String media, String link, String thumbnail, String image, String categoryImage, ArrayList<Episode> videoPodcastList) {
        this.title = title;
        this.subTitle = subTitle;
        this.shortDescription = shortDescription;
        this.description = description;
        this.media = media;
        this.link = link;
        this.thumbnail = thumbnail;
        this.image = image;
        this.categoryImage = categoryImage;

        // Copies into a fresh list, so later changes to the builder's list or the caller's list do
        // not reach this object.
        this.videoPodcastList = new ArrayList<>();
        if (videoPodcastList != null)
            this.videoPodcastList.addAll(videoPodcastList);
    }

    public static ArrayList<Podcast> parseList(JSONArray jsonArray) throws JSONException {
        ArrayList<Podcast> podcastList = new ArrayList<>();

        for(int i = 0; i < jsonArray.length(); i++) {
            PodcastBuilder podcastBuilder = PodcastBuilder.fromJson(jsonArray.getJSONObject(i));
            podcastList.add(podcastBuilder.build());
        }

        return podcastList;
    }

    /**
     * A TreeMap keeps the keys in natural String order. A missing items key, or a value that is
     * not an array, throws JSONException.
     */
    public static TreeMap<String, ArrayList<Podcast>> parseGroups(JSONObject json) throws JSONException {
        TreeMap<String, ArrayList<Podcast>> treeMap = new TreeMap<>();

        JSONObject jsonItems = json.getJSONObject("items");
        for (Iterator<String> keys = jsonItems.keys(); keys.hasNext(); ) {
            String type = keys.next();
            ArrayList<Podcast> podcastList = parseList(jsonItems.getJSONArray(type));
            treeMap.put(type, podcastList);
        }

        return treeMap;
    }

    /**
     * Returns a new list; adding or removing entries in it does not affect this podcast.
     */
    public ArrayList<Episode> getVideoPodcastList() {
        return new ArrayList<>(videoPodcastList);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Podcast podcast = (Podcast) o;

        // Equality rests on title and media only, so every other field may differ; hashCode
        // combines the same two fields.
        if (title != null ? !title.equals(podcast.title) : podcast.title != null)
            return false;
        return media != null ? media.equals(podcast.media) : podcast.media == null;
    }

    @Override
    public int hashCode() {
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (media != null ? media.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Built once on first call and reused; it embeds the episode list's toString output from
        // that moment.
        if (cachedString == null) {
            cachedString = "Podcast{" +
                    "title='" + title + '\'' +
                    ", subTitle='" + subTitle + '\'' +
                    ", shortDescription='" + shortDescription + '\'' +
                    ", description='" + description + '\'' +
                    ", media='" + media + '\'' +
                    ", link='" + link + '\'' +
                    ", thumbnail='" + thumbnail + '\'' +
                    ", image='" + image + '\'' +
                    ", categoryImage='" + categoryImage + '\'' +
                    ", videoPodcastList='" + videoPodcastList + '\'' +
                    '}';
        }

        return cachedString;
    }

    public static class PodcastBuilder {
        private String title;
        private String subTitle;
        private String shortDescription;
        private String description;
        private String media;
        private String link;
        private String thumbnail;
        private String image;
        private String categoryImage;

        private ArrayList<Episode> videos;

        /**
         * title and media are the only values the constructor takes; forTitleAndMedia is the
         * public entry point.
         */
        PodcastBuilder(String title, String media) {
            this.title = title;
            this.media = media;
        }

        public static PodcastBuilder forTitleAndMedia(String title, String media) {
            return new PodcastBuilder(title, media);
        }

        /**
         * Missing keys read as empty strings. The videos key is optional: without it the builder's
         * list stays null and the Podcast gets an empty list. The key styles vary: subtitle is
         * lowercase, short_description is snake_case and categoryImage is camelCase.
         */
        public static PodcastBuilder fromJson(JSONObject jsonObject) throws JSONException {
            PodcastBuilder podcastBuilder = forTitleAndMedia(jsonObject.optString("title"), jsonObject.optString("media"))
                    .setLink(jsonObject.optString("link"))
                    .setSubTitle(jsonObject.optString("subtitle"))
                    .setShortDescription(jsonObject.optString("short_description"))
                    .setDescription(jsonObject.optString("description"))
                    .setThumbnail(jsonObject.optString("thumbnail"))
                    .setImage(jsonObject.optString("image"))
                    .setCategoryImage(jsonObject.optString("categoryImage"));

            JSONArray variations = jsonObject.optJSONArray("videos");
            if (variations != null)
                podcastBuilder.setVideos(Episode.parseList(variations));

            return podcastBuilder;
        }

        public PodcastBuilder setLink(String link) {
            this.link = link;
            return this;
        }

        public PodcastBuilder setVideos(ArrayList<Episode> videos) {
            this.videos = videos;
            return this;
        }

        public Podcast build() {
            return new Podcast(title, subTitle, shortDescription, description, media, link, thumbnail, image, categoryImage, videos);
        }

        public PodcastBuilder setSubTitle(String subTitle) {
            this.subTitle = subTitle;
            return this;
        }

        public PodcastBuilder setShortDescription(String shortDescription) {
            // Android's optString yields the text "null" for a JSON null value, so that text
            // becomes an empty string. The argument must not be null.
            this.shortDescription = shortDescription.equals("null") ? "" : shortDescription;
            return this;
        }

        public PodcastBuilder setDescription(String description) {
            this.description = description.equals("null") ? "" : description;
            return this;
        }

        public PodcastBuilder setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
            return this;
        }

        public PodcastBuilder setImage(String image) {
            // Same "null"-to-empty mapping as the description setters; setThumbnail and
            // setSubTitle keep the text exactly as given.
            this.image = image.equals("null") ? "" : image;
            return this;
        }

        public PodcastBuilder setCategoryImage(String categoryImage) {
            this.categoryImage = categoryImage.equals("null") ? "" : categoryImage;
            return this;
        }
    }
}

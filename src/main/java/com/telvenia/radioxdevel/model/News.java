/*
 * Turns an RSS feed that has already been converted to JSON into immutable news items, and can
 * group them by category. parseItems walks rss, then channel, then item. NewsBuilder.fromJson
 * reads each item: it strips HTML from the text fields, takes the video address from the
 * description's src attribute and unwraps the category from its JSON-array form. groupByCategory
 * buckets the built items into a TreeMap keyed by category, and groupByCategoryFromJson chains
 * both steps. Equality and hashing use the title alone.
 */
package com.telvenia.radioxdevel.model;

import android.os.Build;
import android.text.Html;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.TreeMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class News implements Serializable {

    public final String title;
    public final String description;
    public final String url;
    public final String link;
    public final String videoLink;
    public final String category;
    public final String pubDate;

    private static final String TAG = "a";

    /**
     * Built lazily by toString; every field it reads is final, so the cached text never goes
     * stale.
     */
    private String cachedString;

    public News(String title, String description, String videoLink, String category, String link, String pubDate, String url) {
        this.title = title;
        this.description = description;
        this.videoLink = videoLink;
        this.category = category;
        this.link = link;
        this.pubDate = pubDate;
        this.url = url;
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Keys come out in natural String order and each list keeps the input order of its items; an
     * empty input gives an empty map. Example: categories B, A, B give {A=[2nd], B=[1st, 3rd]}.
     */
    public static TreeMap<String, ArrayList<News>> groupByCategory(ArrayList<News> newsArrayList) {
        TreeMap<String, ArrayList<News>> groups = new TreeMap<>();

        for (News elem : newsArrayList) {
            ArrayList<News> news;

            if (!groups.keySet().contains(elem.category))
                news = new ArrayList<>();
            else
                news = groups.get(elem.category);

            news.add(elem);
            groups.put(elem.category, news);
        }

        return groups;
    }

    public static TreeMap<String, ArrayList<News>> groupByCategoryFromJson(JSONObject jsonObject) throws JSONException {
        ArrayList<News> items = parseItems(jsonObject);
        return groupByCategory(items);
    }

    /**
     * Builds one News per JSON item, in feed order. A missing rss, channel or item key, or a
     * non-object element, throws JSONException to the caller. A NullPointerException, for example
     * from a null argument, is logged, and the items parsed so far are returned.
     */
    public static ArrayList<News> parseItems(JSONObject jsonObject) throws JSONException {
        ArrayList<News> newsArrayList = new ArrayList<>();

        try {
            JSONArray jsonArray = jsonObject.getJSONObject("rss").getJSONObject("channel").getJSONArray("item");
            for (int i = 0; i < jsonArray.length(); i++) {
                News news = NewsBuilder.fromJson(jsonArray.getJSONObject(i)).build();
                newsArrayList.add(news);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }

        return newsArrayList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        News news = (News) o;

        return title != null ? title.equals(news.title) : news.title == null;
    }

    @Override
    public int hashCode() {
        return title != null ? title.hashCode() : 0;
    }

    @Override
    public String toString() {
        if (cachedString == null) {
            cachedString = "News{" +
                    "title='" + title + '\'' +
                    ", videoLink='" + videoLink + '\'' +
                    ", category='" + category + '\'' +
                    ", link='" + link + '\'' +
                    ", pubDate='" + pubDate + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
        return cachedString;
    }

    /**
     * Fields start null and stay null unless their setter runs. forTitle and every setter except
     * setVideoLink pass the value through stripHtml, so the built News holds plain text.
     */
    public static class NewsBuilder {

        private String url;
        private String title;
        private String videoLink;
        private String description;
        private String category;
        private String link;
        private String pubDate;


        NewsBuilder(String title) {
            this.title = title;
        }

        public static NewsBuilder forTitle(String title) {
            return new NewsBuilder(stripHtml(title));
        }

        /**
         * Missing keys read as empty strings through optString. The video link is derived from the
         * description text, not from its own key. url is set only when the item has an enclosure
         * object; otherwise it stays null.
         */
        public static NewsBuilder fromJson (JSONObject newsItem) throws JSONException {

            NewsBuilder newsBuilder = forTitle(newsItem.optString("title"))
                    .setDescription(newsItem.optString("description"))
                    .setVideoLink(newsItem.optString("description"))
                    .setCategory(newsItem.optString("category"))
                    .setLink(newsItem.optString("link"))
                    .setPubDate(newsItem.optString("pubDate"));

            if (newsItem.optJSONObject("enclosure") != null)
                newsBuilder = newsBuilder.setUrl(newsItem.getJSONObject("enclosure").optString("url"));

            return newsBuilder;
        }

        /**
         * Html.fromHtml parses the markup and String.valueOf keeps only the text, so tags are
         * dropped and entities such as &amp; become characters. API 24 and later use the
         * legacy-mode overload; older versions use the single-argument one.
         */
        static String stripHtml(String html) {
            return String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html));
        }

        public News build() {
            return new News(title, description, videoLink, category, link, pubDate, url);
        }

        public NewsBuilder setDescription(String description) {
            this.description = stripHtml(description);
            return this;
        }

        // Takes the value of the src='...' attribute found in the description; empty if it can't be extracted
        public NewsBuilder setVideoLink(String videoLink) {
            try {
                // Example: for "<iframe src='x'>", src=' starts at 8, so the start is 13; "'>" is
                // at 14, giving "x". The end search starts at the value, so an earlier "'>" does
                // not end the range.
                int start = videoLink.indexOf("src='") + 5;
                videoLink = videoLink.substring(start, videoLink.indexOf("'>", start));
                videoLink = StringEscapeUtils.unescapeHtml4(videoLink);
            } catch (Exception e) {
                // Every Exception is caught here, including NullPointerException for a null input
                // and StringIndexOutOfBoundsException when no "'>" follows the value.
                Log.e(News.getTag(), e.toString());
                videoLink = "";
            }
            this.videoLink = videoLink;
            return this;
        }

        public NewsBuilder setLink(String link) {
            this.link = stripHtml(link);
            return this;
        }

        public NewsBuilder setCategory(String category) {
            try {
                // The category is expected as a JSON array of objects, and the first object's
                // content is used. Example: [{"content":"Sport"}] becomes Sport. Plain text such
                // as Sport fails to parse, is logged and is kept as given before stripping.
                category = new JSONArray(category).getJSONObject(0).getString("content");
            } catch (JSONException e) {
                Log.e(News.getTag(), e.toString());
            }
            this.category = stripHtml(category);
            return this;
        }

        public NewsBuilder setPubDate(String pubDate) {
            this.pubDate = stripHtml(pubDate);
            return this;
        }

        public NewsBuilder setUrl(String url) {
            this.url = stripHtml(url);
            return this;
        }
    }
}

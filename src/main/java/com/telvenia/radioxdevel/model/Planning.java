/*
 * Parses schedule slots from JSON, grouped under the keys of a days object. groupByDay hands each
 * day's array to parseList, which builds one Planning per element through
 * PlanningBuilder.fromJson. Values are stored exactly as they arrive, with no HTML stripping or
 * trimming. Equality compares all seven fields.
 */
package com.telvenia.radioxdevel.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Planning implements Serializable {

    public final String hourStart;
    public final String hourEnd;
    public final String title;
    public final String shortDescription;
    public final String description;
    public final String thumbnail;
    public final String image;

    private static final String TAG = "b";

    /**
     * Built by toString on first call and reused; every field is final, so the text stays
     * accurate.
     */
    private String cachedString;

    public Planning(String title, String hourStart, String hourEnd, String shortDescription, String description, String thumbnail, String image) {
        this.hourStart = hourStart;
        this.hourEnd = hourEnd;
        this.title = title;
        this.shortDescription = shortDescription;
        this.description = description;
        this.thumbnail = thumbnail;
        this.image = image;
    }

    /**
     * Elements become slots in array order. An empty array gives an empty list, and a non-object
     * element throws JSONException.
     */
    public static ArrayList<Planning> parseList(JSONArray jsonArray) throws JSONException {
        ArrayList<Planning> plannings = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            PlanningBuilder planningBuilder = PlanningBuilder.fromJson(jsonArray.getJSONObject(i));
            plannings.add(planningBuilder.build());
        }

        return plannings;
    }

    /**
     * The result is a HashMap, so iterating over it does not follow the JSON order of the days. A
     * missing days key throws JSONException. Example: {"days":{"mon":[{...}],"tue":[]}} yields mon
     * with one slot and tue with an empty list.
     */
    public static HashMap<String, ArrayList<Planning>> groupByDay(JSONObject json) throws JSONException {
        HashMap<String, ArrayList<Planning>> plannings = new HashMap<>();

        JSONObject jsonItems = json.getJSONObject("days");
        for (Iterator<String> keys = jsonItems.keys(); keys.hasNext();) {
            String day = keys.next();
            ArrayList<Planning> planningArrayList = Planning.parseList(jsonItems.optJSONArray(day));
            plannings.put(day, planningArrayList);
        }

        return plannings;
    }

    /**
     * Two slots are equal only when all seven fields match, with null equal only to null. hashCode
     * mixes the same fields, so equal slots hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Planning planning = (Planning) o;

        if (hourStart != null ? !hourStart.equals(planning.hourStart) : planning.hourStart != null)
            return false;
        if (hourEnd != null ? !hourEnd.equals(planning.hourEnd) : planning.hourEnd != null)
            return false;
        if (title != null ? !title.equals(planning.title) : planning.title != null)
            return false;
        if (shortDescription != null ? !shortDescription.equals(planning.shortDescription) : planning.shortDescription != null)
            return false;
        if (description != null ? !description.equals(planning.description) : planning.description != null)
            return false;
        if (thumbnail != null ? !thumbnail.equals(planning.thumbnail) : planning.thumbnail != null)
            return false;
        return image != null ? image.equals(planning.image) : planning.image == null;
    }

    @Override
    public int hashCode() {
        // For each field in equals order, result = 31 * result + field hash, with a null field
        // contributing 0.
        int result = hourStart != null ? hourStart.hashCode() : 0;
        result = 31 * result + (hourEnd != null ? hourEnd.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (shortDescription != null ? shortDescription.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (thumbnail != null ? thumbnail.hashCode() : 0);
        result = 31 * result + (image != null ? image.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        if (cachedString == null) {
            cachedString = "Planning{" +
                    "hourStart='" + hourStart + '\'' +
                    ", hourEnd='" + hourEnd + '\'' +
                    ", title='" + title + '\'' +
                    ", shortDescription='" + shortDescription + '\'' +
                    ", description='" + description + '\'' +
                    ", thumbnail='" + thumbnail + '\'' +
                    ", image='" + image + '\'' +
                    '}';
        }
        return cachedString;
    }

    public static class PlanningBuilder {
        private String hourStart;
        private String hourEnd;
        private String title;
        private String shortDescription;
        private String description;
        private String thumbnail;
        private String image;

        /**
         * Package-private; code outside the package starts from forTitle or fromJson.
         */
        PlanningBuilder(String title) {
            this.title = title;
        }

        public static PlanningBuilder forTitle(String title) {
            return new PlanningBuilder(title);
        }

        /**
         * Every key is read with optString, so an absent key gives an empty string rather than
         * null or an exception. The JSON keys mix snake_case (hour_start, hour_end) with camelCase
         * (shortDescription).
         */
        public static PlanningBuilder fromJson(JSONObject data) {
            return forTitle(data.optString("title"))
                    .setHourStart(data.optString("hour_start"))
                    .setHourEnd(data.optString("hour_end"))
                    .setShortDescription(data.optString("shortDescription"))
                    .setDescription(data.optString("description"))
                    .setThumbnail(data.optString("thumbnail"))
                    .setImage(data.optString("image"));
        }

        public Planning build() {
            return new Planning(title, hourStart, hourEnd, shortDescription, description, thumbnail, image);
        }

        /**
         * Setters store values unchanged and return this, so calls can be chained as fromJson
         * does.
         */
        public PlanningBuilder setHourStart(String hourStart) {
            this.hourStart = hourStart;
            return this;
        }

        public PlanningBuilder setHourEnd(String hourEnd) {
            this.hourEnd = hourEnd;
            return this;
        }

        public PlanningBuilder setShortDescription(String shortDescription) {
            this.shortDescription = shortDescription;
            return this;
        }

        public PlanningBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public PlanningBuilder setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
            return this;
        }

        public PlanningBuilder setImage(String image) {
            this.image = image;
            return this;
        }
    }
}

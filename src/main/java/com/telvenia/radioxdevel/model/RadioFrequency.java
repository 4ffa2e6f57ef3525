/*
 * Parses description and frequency pairs from the result array of a JSON object. parseList builds
 * each element through RadioFrequencyBuilder.fromJson, and equality and hashing use both fields.
 */
package com.telvenia.radioxdevel.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RadioFrequency implements Serializable {

    public final String description;
    public final String frequency;

    private static final String TAG = "f";

    private String cachedString;

    public RadioFrequency(String description, String frequency) {
        this.description = description;
        this.frequency = frequency;
    }

    /**
     * A missing result key or a non-object element throws JSONException; an empty array gives an
     * empty list.
     */
    public static ArrayList<RadioFrequency> parseList(JSONObject json) throws JSONException {
        JSONArray radioFrequencyJson = json.getJSONArray("result");

        ArrayList<RadioFrequency> radioFrequencyList = new ArrayList<>();
        for (int i = 0; i < radioFrequencyJson.length(); i++) {
            RadioFrequencyBuilder radioFrequencyBuilder = RadioFrequencyBuilder.fromJson(radioFrequencyJson.getJSONObject(i));
            radioFrequencyList.add(radioFrequencyBuilder.build());
        }

        return radioFrequencyList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RadioFrequency radioFrequency = (RadioFrequency) o;

        // Both fields must be non-null. fromJson meets this: desc is read with getString, and freq
        // with optString, which gives an empty string when absent.
        return description.equals(radioFrequency.description) && frequency.equals(radioFrequency.frequency);
    }

    @Override
    public int hashCode() {
        // 31-based combination of description then frequency, the same two fields that equals
        // compares.
        int result = description.hashCode();
        result = 31 * result + frequency.hashCode();
        return result;
    }

    @Override
    public String toString() {
        if (cachedString == null) {
            // Built once on first call and reused; the labels desc and freq match the JSON key
            // names.
            cachedString = "RadioFrequence{" +
                    "desc='" + description + '\'' +
                    ", freq='" + frequency + '\'' +
                    '}';
        }
        return cachedString;
    }

    public static class RadioFrequencyBuilder {
        private String description;
        private String frequency;

        RadioFrequencyBuilder(String description) {
            this.description = description;
        }

        public static RadioFrequencyBuilder forDescription(String description) {
            return new RadioFrequencyBuilder(description);
        }

        public static RadioFrequencyBuilder fromJson(JSONObject jsonObject) throws JSONException {
            return forDescription(jsonObject.getString("desc"))
                    .setFrequency(jsonObject.optString("freq"));
        }

        public RadioFrequency build() {
            return new RadioFrequency(description, frequency);
        }

        public RadioFrequencyBuilder setFrequency(String frequency) {
            this.frequency = frequency;
            return this;
        }
    }
}

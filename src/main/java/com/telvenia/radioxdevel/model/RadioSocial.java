/*
 * Holds one social link as a type and an address, built from JSON through its Builder. Instances
 * are compared by both fields and format their text form only once.
 */
package com.telvenia.radioxdevel.model;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class RadioSocial implements Serializable {
    private static final String TAG = "i";

    public final String type;
    public final String link;

    /**
     * Filled on the first toString call and reused after that.
     */
    private String cachedToString;

    public RadioSocial(String type, String link) {
        this.type = type;
        this.link = link;
    }

    /**
     * Two links are equal only when both type and link match, with null equal to null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RadioSocial that = (RadioSocial) o;
        return  Objects.equals(type, that.type) &&
                Objects.equals(link, that.link);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, link);
    }

    @Override
    public String toString() {
        if (cachedToString == null) {
            cachedToString = "RadioSocial{" +
                    "type='" + type + '\'' +
                    ", link='" + link + '\'' +
                    '}';
        }
        return cachedToString;
    }

    public static class Builder {

        private String type;
        private String link;

        /**
         * The type is the only constructor value; the link is added afterwards through setLink.
         */
        Builder(String type) {
            this.type = type;
        }

        public static Builder of(String type) {
            return new Builder(type);
        }

        /**
         * "Type" is required and throws JSONException when missing, while a missing "Link" gives
         * an empty string.
         */
        public static Builder fromJson(JSONObject jsonObject) throws JSONException {
            return of(jsonObject.getString("Type")).setLink(jsonObject.optString("Link"));
        }

        public RadioSocial build() {
            return new RadioSocial(type, link);
        }

        public Builder setLink(String link) {
            this.link = link;
            return this;
        }
    }
}

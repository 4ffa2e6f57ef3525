/*
 * Holds an app's profile settings read from one JSON object: identifiers, language, contact
 * details, policy addresses, descriptive texts and a last-modified value.
 * RadioInfoBuilder.fromJson requires MobileAppId and reads every other key with optString. build
 * then hands the fourteen values to the constructor in a fixed order. Equality combines
 * mobileAppId with lastModified, so the same app with a different lastModified compares as
 * unequal.
 */
package com.telvenia.radioxdevel.model;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class RadioInfo implements Serializable {

    public final String mobileAppId;
    public final String userId;
    public final String nameOnDevice;
    public final String lang;
    public final String facebookAppId;
    public final String privacyUrl;
    public final String cookieUrl;
    public final String homeUrl;
    public final String email;
    public final String description;
    public final String mobilePhone;
    public final String slogan;
    public final String lastModified;
    public final String brandType;

    private static final String TAG = "g";

    /**
     * Built by toString on first call; every field is final, so the cached text stays accurate.
     */
    private String cachedString;

    /**
     * Parameter order must match RadioInfoBuilder.build, which passes all fourteen strings by
     * position. Swapping two arguments here would still compile but would put values into the
     * wrong fields.
     */
    public RadioInfo(String mobileAppId, String userId, String nameOnDevice, String lang, String facebookAppId, String privacyUrl,
                     String cookieUrl, String homeUrl, String email, String description, String mobilePhone, String slogan, String lastModified, String brandType) {
        this.mobileAppId = mobileAppId;
        this.userId = userId;
        this.nameOnDevice = nameOnDevice;
        this.lang = lang;
        this.facebookAppId = facebookAppId;
        this.privacyUrl = privacyUrl;
        this.cookieUrl = cookieUrl;
        this.homeUrl = homeUrl;
        this.email = email;
        this.description = description;
        this.mobilePhone = mobilePhone;
        this.slogan = slogan;
        this.lastModified = lastModified;
        this.brandType = brandType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RadioInfo radioInfo = (RadioInfo) o;
        // Compares only mobileAppId and lastModified, through Objects.equals, so nulls are
        // allowed; hashCode hashes the same pair. Example: two objects with the same MobileAppId
        // and LastModified but different Slogan values are equal.
        return Objects.equals(mobileAppId, radioInfo.mobileAppId) && Objects.equals(lastModified, radioInfo.lastModified);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mobileAppId, lastModified);
    }

    @Override
    public String toString() {
        if (cachedString == null) {
            cachedString = "RadioInfo{" +
                    "mobileAppId='" + mobileAppId + '\'' +
                    ", userId='" + userId + '\'' +
                    ", nameOnDevice='" + nameOnDevice + '\'' +
                    ", lang='" + lang + '\'' +
                    ", facebookAppId='" + facebookAppId + '\'' +
                    ", privacyUrl='" + privacyUrl + '\'' +
                    ", cookieUrl='" + cookieUrl + '\'' +
                    ", homeUrl='" + homeUrl + '\'' +
                    ", email='" + email + '\'' +
                    ", description='" + description + '\'' +
                    ", mobilePhone='" + mobilePhone + '\'' +
                    ", slogan='" + slogan + '\'' +
                    ", lastModified='" + lastModified + '\'' +
                    ", brandType='" + brandType + '\'' +
                    '}';
        }
        return cachedString;
    }

    public static class RadioInfoBuilder {
        private String mobileAppId;
        private String userId;
        private String nameOnDevice;
        private String lang;
        private String facebookAppId;
        private String privacyUrl;
        private String cookieUrl;
        private String homeUrl;
        private String email;
        private String description;
        private String mobilePhone;
        private String slogan;
        private String lastModified;
        private String brandType;

        /**
         * Package-private; forMobileAppId and fromJson are the entry points.
         */
        RadioInfoBuilder(String mobileAppId) {
            this.mobileAppId = mobileAppId;
        }

        public static RadioInfoBuilder forMobileAppId(String mobileAppId) {
            return new RadioInfoBuilder(mobileAppId);
        }

        /**
         * MobileAppId is read with getString and throws JSONException when missing. Every other
         * key uses optString and gives an empty string when absent. The JSON keys are PascalCase
         * and the fields camelCase, so for example FacebookAppId fills facebookAppId.
         */
        public static RadioInfoBuilder fromJson(JSONObject jsonObject) throws JSONException {
            return RadioInfoBuilder.forMobileAppId(jsonObject.getString("MobileAppId"))
                    .setUserId(jsonObject.optString("UserId"))
                    .setNameOnDevice(jsonObject.optString("NameOnDevice"))
                    .setLang(jsonObject.optString("Lang"))
                    .setFacebookAppId(jsonObject.optString("FacebookAppId"))
                    .setPrivacyUrl(jsonObject.optString("PrivacyUrl"))
                    .setCookieUrl(jsonObject.optString("CookieUrl"))
                    .setHomeUrl(jsonObject.optString("HomeUrl"))
                    .setEmail(jsonObject.optString("Email"))
                    .setDescription(jsonObject.optString("Description"))
                    .setMobilePhone(jsonObject.optString("MobilePhone"))
                    .setSlogan(jsonObject.optString("Slogan"))
                    .setLastModified(jsonObject.optString("LastModified"))
                    .setBrandType(jsonObject.optString("BrandType"));
        }

        public RadioInfo build() {
            return new RadioInfo(mobileAppId, userId, nameOnDevice, lang, facebookAppId, privacyUrl, cookieUrl, homeUrl, email, description, mobilePhone, slogan, lastModified, brandType);
        }

        /**
         * Each setter stores its argument unchanged and returns this for chaining; only
         * setFacebookAppId transforms its input.
         */
        public RadioInfoBuilder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public RadioInfoBuilder setNameOnDevice(String nameOnDevice) {
            this.nameOnDevice = nameOnDevice;
            return this;
        }

        public RadioInfoBuilder setLang(String lang) {
            this.lang = lang;
            return this;
        }

        public RadioInfoBuilder setFacebookAppId(String facebookAppId) {
            // String.valueOf turns a null argument into the text "null" instead of storing null;
            // any other string is stored unchanged.
            this.facebookAppId = String.valueOf(facebookAppId);
            return this;
        }

        public RadioInfoBuilder setPrivacyUrl(String privacyUrl) {
            this.privacyUrl = privacyUrl;
            return this;
        }

        public RadioInfoBuilder setCookieUrl(String cookieUrl) {
            this.cookieUrl = cookieUrl;
            return this;
        }

        public RadioInfoBuilder setHomeUrl(String homeUrl) {
            this.homeUrl = homeUrl;
            return this;
        }

        public RadioInfoBuilder setEmail(String email) {
            this.email = email;
            return this;
        }

        public RadioInfoBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public RadioInfoBuilder setMobilePhone(String mobilePhone) {
            this.mobilePhone = mobilePhone;
            return this;
        }

        public RadioInfoBuilder setSlogan(String slogan) {
            this.slogan = slogan;
            return this;
        }

        /**
         * This value is part of equality and hashing, so two snapshots that differ only here are
         * unequal.
         */
        public RadioInfoBuilder setLastModified(String lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public RadioInfoBuilder setBrandType(String brandType) {
            this.brandType = brandType;
            return this;
        }
    }
}

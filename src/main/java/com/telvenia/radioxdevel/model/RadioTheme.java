/*
 * Holds one display theme for the app as raw strings and small integers, mostly colors and image
 * addresses, parsed from JSON by the nested Builder. Builder.fromJson requires MobileAppThemeId
 * and fills every other field with optString or optInt, so those fields are never null when they
 * come from JSON. Identity is the theme id alone: equals and hashCode ignore all other fields.
 * RadioResult picks a theme by id and reads its backgroundImage and navigationImage to load
 * bitmaps.
 */
package com.telvenia.radioxdevel.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable once built, since every data field is final.
 */
public final class RadioTheme implements Serializable {

    private static final String TAG = "j";

    /**
     * Required by fromJson and the only field used by equals and hashCode, so a theme built with a
     * null id throws NullPointerException from either one.
     */
    public final String mobileAppThemeId;
    public final String notes;
    /**
     * Colors are kept as raw text with no format check here; each reader must parse them itself.
     */
    public final String backgroundColor;
    /**
     * Read by RadioResult.getRadioBgBitmap, which treats null and the text "null" as no image.
     */
    public final String backgroundImage;
    public final String homeTextViewColor;
    public final String navigationButtonColor;
    public final String navigationBackgroundColor;
    /**
     * Read by RadioResult.getRadioNavigationLogoBitmap under the same null and "null" rule.
     */
    public final String navigationImage;
    public final String headerTextColor;
    public final String headerBackgroundColor;
    public final String listViewTextColor1;
    public final String listViewTextColor2;
    public final String listViewTextColor3;
    public final String listViewDividerColor;
    public final String socialBarBackgroundColor;
    public final String bottomBarBackgroundColor;
    public final String bottomBarTintColor;
    public final String playerTintColor;
    public final String playerBackgroundColor;
    public final String meterColor;
    public final String meterBackgroundColor;
    public final String statusBarStyle;
    public final String segmentedControlColor;
    public final String segmentedControlTextColor;
    public final String settingsTintColor;
    public final String companyLogoStyle;
    /**
     * From JSON this is never null: optInt gives 0 when the key is missing or its value cannot be
     * read as a number.
     */
    public final Integer layoutType;
    public final String playerBackgroundStyle;
    /**
     * Parsed with optInt like layoutType, so a missing key gives 0.
     */
    public final Integer logoAnimationLoop;
    /**
     * Also optInt-parsed; 0 when absent.
     */
    public final Integer infoWithLogo;

    /**
     * Filled by the first toString call; the fields are final, so the text never goes stale.
     */
    private String cachedToString;

    /**
     * Arguments are assigned in declared order; with so many parameters of one type, swapped
     * arguments would not be caught by the compiler, so build() must list them in exactly this
     * order.
     */
    public RadioTheme(String mobileAppThemeId, String notes, String backgroundColor,
                      String backgroundImage, String homeTextViewColor, String navigationButtonColor,
                      String navigationBackgroundColor, String navigationImage, String headerTextColor,
                      String headerBackgroundColor, String listViewTextColor1,
                      String listViewTextColor2, String listViewTextColor3, String listViewDividerColor,
                      String socialBarBackgroundColor, String bottomBarBackgroundColor,
                      String bottomBarTintColor, String playerTintColor, String playerBackgroundColor,
                      String meterColor, String meterBackgroundColor, String statusBarStyle,
                      String segmentedControlColor, String segmentedControlTextColor,
                      String settingsTintColor, String companyLogoStyle, Integer layoutType,
                      String playerBackgroundStyle, Integer logoAnimationLoop, Integer infoWithLogo) {
        this.mobileAppThemeId = mobileAppThemeId;
        this.notes = notes;
        this.backgroundColor = backgroundColor;
        this.backgroundImage = backgroundImage;
        this.homeTextViewColor = homeTextViewColor;
        this.navigationButtonColor = navigationButtonColor;
        this.navigationBackgroundColor = navigationBackgroundColor;
        this.navigationImage = navigationImage;
        this.headerTextColor = headerTextColor;
        this.headerBackgroundColor = headerBackgroundColor;
        this.listViewTextColor1 = listViewTextColor1;
        this.listViewTextColor2 = listViewTextColor2;
        this.listViewTextColor3 = listViewTextColor3;
        this.listViewDividerColor = listViewDividerColor;
        this.socialBarBackgroundColor = socialBarBackgroundColor;
        this.bottomBarBackgroundColor = bottomBarBackgroundColor;
        this.bottomBarTintColor = bottomBarTintColor;
        this.playerTintColor = playerTintColor;
        this.playerBackgroundColor = playerBackgroundColor;
        this.meterColor = meterColor;
        this.meterBackgroundColor = meterBackgroundColor;
        this.statusBarStyle = statusBarStyle;
        this.segmentedControlColor = segmentedControlColor;
        this.segmentedControlTextColor = segmentedControlTextColor;
        this.settingsTintColor = settingsTintColor;
        this.companyLogoStyle = companyLogoStyle;
        this.layoutType = layoutType;
        this.playerBackgroundStyle = playerBackgroundStyle;
        this.logoAnimationLoop = logoAnimationLoop;
        this.infoWithLogo = infoWithLogo;
    }

    /**
     * Compares only mobileAppThemeId, so two themes with the same id and different colors are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RadioTheme that = (RadioTheme) o;
        return mobileAppThemeId.equals(that.mobileAppThemeId);
    }

    /**
     * Matches equals by hashing only the id; a null id throws here.
     */
    @Override
    public int hashCode() {
        return mobileAppThemeId.hashCode();
    }

    /**
     * Builds the long text once on first use; the Integer fields print as "null" when unset.
     */
    @Override
    public String toString() {
        if (cachedToString == null) {
            cachedToString = "RadioTheme{" +
                    "mobileAppThemeId='" + mobileAppThemeId + '\'' +
                    ", notes='" + notes + '\'' +
                    ", backgroundColor='" + backgroundColor + '\'' +
                    ", backgroundImage='" + backgroundImage + '\'' +
                    ", homeTextViewColor='" + homeTextViewColor + '\'' +
                    ", navigationButtonColor='" + navigationButtonColor + '\'' +
                    ", navigationBackgroundColor='" + navigationBackgroundColor + '\'' +
                    ", navigationImage='" + navigationImage + '\'' +
                    ", headerTextColor='" + headerTextColor + '\'' +
                    ", headerBackgroundColor='" + headerBackgroundColor + '\'' +
                    ", listViewTextColor1='" + listViewTextColor1 + '\'' +
                    ", listViewTextColor2='" + listViewTextColor2 + '\'' +
                    ", listViewTextColor3='" + listViewTextColor3 + '\'' +
                    ", listViewDividerColor='" + listViewDividerColor + '\'' +
                    ", socialBarBackgroundColor='" + socialBarBackgroundColor + '\'' +
                    ", bottomBarBackgroundColor='" + bottomBarBackgroundColor + '\'' +
                    ", bottomBarTintColor='" + bottomBarTintColor + '\'' +
                    ", playerTintColor='" + playerTintColor + '\'' +
                    ", playerBackgroundColor='" + playerBackgroundColor + '\'' +
                    ", meterColor='" + meterColor + '\'' +
                    ", meterBackgroundColor='" + meterBackgroundColor + '\'' +
                    ", statusBarStyle='" + statusBarStyle + '\'' +
                    ", segmentedControlColor='" + segmentedControlColor + '\'' +
                    ", segmentedControlTextColor='" + segmentedControlTextColor + '\'' +
                    ", settingsTintColor='" + settingsTintColor + '\'' +
                    ", companyLogoStyle='" + companyLogoStyle + '\'' +
                    ", layoutType='" + layoutType + '\'' +
                    ", playerBackgroundStyle='" + playerBackgroundStyle + '\'' +
                    ", logoAnimationLoop='" + logoAnimationLoop + '\'' +
                    ", infoWithLogo='" + infoWithLogo + '\'' +
                    '}';
        }
        return cachedToString;
    }

    /**
     * Collects theme values; every field except the id starts null until its setter runs.
     */
    public static class Builder {

        private String mobileAppThemeId;
        private String notes;
        private String backgroundColor;
        private String backgroundImage;
        private String homeTextViewColor;
        private String navigationButtonColor;
        private String navigationBackgroundColor;
        private String navigationImage;
        private String headerTextColor;
        private String headerBackgroundColor;
        private String listViewTextColor1;
        private String listViewTextColor2;
        private String listViewTextColor3;
        private String listViewDividerColor;
        private String socialBarBackgroundColor;
        private String bottomBarBackgroundColor;
        private String bottomBarTintColor;
        private String playerTintColor;
        private String playerBackgroundColor;
        private String meterColor;
        private String meterBackgroundColor;
        private String statusBarStyle;
        private String segmentedControlColor;
        private String segmentedControlTextColor;
        private String settingsTintColor;
        private String companyLogoStyle;
        private Integer layoutType;
        private String playerBackgroundStyle;
        private Integer logoAnimationLoop;
        private Integer infoWithLogo;

        /**
         * Package-private, so outside code starts a builder through of or fromJson.
         */
        Builder(String mobileAppThemeId) {
            this.mobileAppThemeId = mobileAppThemeId;
        }

        /**
         * Starts a builder with only the id set; build() right away yields a theme whose other
         * fields are null.
         */
        public static Builder of(String mobileAppThemeId) {
            return new Builder(mobileAppThemeId);
        }

        /**
         * "MobileAppThemeId" must be present, or getString throws JSONException. Each other key is
         * optional: optString gives an empty string and optInt gives 0 for a missing key, so a
         * theme with only an id gets "" colors and 0 flags.
         */
        public static Builder fromJson(JSONObject jsonObject) throws JSONException {
            return of(jsonObject.getString("MobileAppThemeId"))
                    .setNotes(jsonObject.optString("Notes"))
                    .setBackgroundColor(jsonObject.optString("BackgroundColor"))
                    .setBackgroundImage(jsonObject.optString("BackgroundImage"))
                    .setHomeTextViewColor(jsonObject.optString("HomeTextViewColor"))
                    .setNavigationButtonColor(jsonObject.optString("NavigationButtonColor"))
                    .setNavigationBackgroundColor(jsonObject.optString("NavigationBackgroundColor"))
                    .setNavigationImage(jsonObject.optString("NavigationImage"))
                    .setHeaderTextColor(jsonObject.optString("HeaderTextColor"))
                    .setHeaderBackgroundColor(jsonObject.optString("HeaderBackgroundColor"))
                    .setListViewTextColor1(jsonObject.optString("ListViewTextColor1"))
                    .setListViewTextColor2(jsonObject.optString("ListViewTextColor2"))
                    .setListViewTextColor3(jsonObject.optString("ListViewTextColor3"))
                    .setListViewDividerColor(jsonObject.optString("ListViewDividerColor"))
                    .setSocialBarBackgroundColor(jsonObject.optString("SocialBarBackgroundColor"))
                    .setBottomBarBackgroundColor(jsonObject.optString("BottomBarBackgroundColor"))
                    .setBottomBarTintColor(jsonObject.optString("BottomBarTintColor"))
                    .setPlayerTintColor(jsonObject.optString("PlayerTintColor"))
                    .setPlayerBackgroundColor(jsonObject.optString("PlayerBackgroundColor"))
                    .setMeterColor(jsonObject.optString("MeterColor"))
                    .setMeterBackgroundColor(jsonObject.optString("MeterBackgroundColor"))
                    .setStatusBarStyle(jsonObject.optString("StatusBarStyle"))
                    .setSegmentedControlColor(jsonObject.optString("SegmentedControlColor"))
                    .setSegmentedControlTextColor(jsonObject.optString("SegmentedControlTextColor"))
                    .setSettingsTintColor(jsonObject.optString("SettingsTintColor"))
                    .setCompanyLogoStyle(jsonObject.optString("CompanyLogoStyle"))
                    .setLayoutType(jsonObject.optInt("LayoutType"))
                    .setPlayerBackgroundStyle(jsonObject.optString("PlayerBackgroundStyle"))
                    .setLogoAnimationLoop(jsonObject.optInt("LogoAnimationLoop"))
                    .setInfoWithLogo(jsonObject.optInt("InfoWithLogo"));
        }

        /**
         * Stored as given; no check against a fixed set of styles.
         */
        public Builder setPlayerBackgroundStyle(String playerBackgroundStyle) {
            this.playerBackgroundStyle = playerBackgroundStyle;
            return this;
        }

        /**
         * Accepts null, unlike fromJson, which always passes a number.
         */
        public Builder setLayoutType(Integer layoutType) {
            this.layoutType = layoutType;
            return this;
        }

        /**
         * Passes fields positionally in the constructor's order; adding a field means updating the
         * constructor, this call and toString together.
         */
        public RadioTheme build() {
            return new RadioTheme(mobileAppThemeId,
                    notes, backgroundColor, backgroundImage, homeTextViewColor,
                    navigationButtonColor, navigationBackgroundColor, navigationImage,
                    headerTextColor, headerBackgroundColor, listViewTextColor1,
                    listViewTextColor2, listViewTextColor3, listViewDividerColor,
                    socialBarBackgroundColor, bottomBarBackgroundColor, bottomBarTintColor,
                    playerTintColor, playerBackgroundColor, meterColor, meterBackgroundColor,
                    statusBarStyle, segmentedControlColor, segmentedControlTextColor,
                    settingsTintColor, companyLogoStyle, layoutType, playerBackgroundStyle,
                    logoAnimationLoop, infoWithLogo);
        }

        /**
         * Null is allowed here; fromJson passes 0 when the key is missing.
         */
        public Builder setLogoAnimationLoop(Integer logoAnimationLoop) {
            this.logoAnimationLoop = logoAnimationLoop;
            return this;
        }

        /**
         * Free text that only appears in toString.
         */
        public Builder setNotes(String notes) {
            this.notes = notes;
            return this;
        }

        /**
         * Null is allowed; from JSON a missing key gives 0.
         */
        public Builder setInfoWithLogo(Integer infoWithLogo) {
            this.infoWithLogo = infoWithLogo;
            return this;
        }

        /**
         * Text is kept as is; an empty string from fromJson means the key was missing.
         */
        public Builder setBackgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        /**
         * An empty string from fromJson is not the text "null", so RadioResult still tries to load
         * it.
         */
        public Builder setBackgroundImage(String backgroundImage) {
            this.backgroundImage = backgroundImage;
            return this;
        }

        public Builder setHomeTextViewColor(String homeTextViewColor) {
            this.homeTextViewColor = homeTextViewColor;
            return this;
        }

        public Builder setNavigationButtonColor(String navigationButtonColor) {
            this.navigationButtonColor = navigationButtonColor;
            return this;
        }

        public Builder setNavigationBackgroundColor(String navigationBackgroundColor) {
            this.navigationBackgroundColor = navigationBackgroundColor;
            return this;
        }

        /**
         * Same rule as backgroundImage: only null or the text "null" stops RadioResult from
         * loading an image.
         */
        public Builder setNavigationImage(String navigationImage) {
            this.navigationImage = navigationImage;
            return this;
        }

        public Builder setHeaderTextColor(String headerTextColor) {
            this.headerTextColor = headerTextColor;
            return this;
        }

        public Builder setHeaderBackgroundColor(String headerBackgroundColor) {
            this.headerBackgroundColor = headerBackgroundColor;
            return this;
        }

        /**
         * The three list text colors are set separately; any left unset stays null after build().
         */
        public Builder setListViewTextColor1(String listViewTextColor1) {
            this.listViewTextColor1 = listViewTextColor1;
            return this;
        }

        public Builder setListViewTextColor2(String listViewTextColor2) {
            this.listViewTextColor2 = listViewTextColor2;
            return this;
        }

        public Builder setListViewTextColor3(String listViewTextColor3) {
            this.listViewTextColor3 = listViewTextColor3;
            return this;
        }

        /**
         * Stored unchecked like the other colors.
         */
        public Builder setListViewDividerColor(String listViewDividerColor) {
            this.listViewDividerColor = listViewDividerColor;
            return this;
        }

        public Builder setSocialBarBackgroundColor(String socialBarBackgroundColor) {
            this.socialBarBackgroundColor = socialBarBackgroundColor;
            return this;
        }

        public Builder setBottomBarBackgroundColor(String bottomBarBackgroundColor) {
            this.bottomBarBackgroundColor = bottomBarBackgroundColor;
            return this;
        }

        public Builder setBottomBarTintColor(String bottomBarTintColor) {
            this.bottomBarTintColor = bottomBarTintColor;
            return this;
        }

        public Builder setPlayerTintColor(String playerTintColor) {
            this.playerTintColor = playerTintColor;
            return this;
        }

        public Builder setPlayerBackgroundColor(String playerBackgroundColor) {
            this.playerBackgroundColor = playerBackgroundColor;
            return this;
        }

        public Builder setMeterColor(String meterColor) {
            this.meterColor = meterColor;
            return this;
        }

        public Builder setMeterBackgroundColor(String meterBackgroundColor) {
            this.meterBackgroundColor = meterBackgroundColor;
            return this;
        }

        /**
         * Style name kept as text; its allowed values are not enforced here.
         */
        public Builder setStatusBarStyle(String statusBarStyle) {
            this.statusBarStyle = statusBarStyle;
            return this;
        }

        public Builder setSegmentedControlColor(String segmentedControlColor) {
            this.segmentedControlColor = segmentedControlColor;
            return this;
        }

        public Builder setSegmentedControlTextColor(String segmentedControlTextColor) {
            this.segmentedControlTextColor = segmentedControlTextColor;
            return this;
        }

        public Builder setSettingsTintColor(String settingsTintColor) {
            this.settingsTintColor = settingsTintColor;
            return this;
        }

        /**
         * Stored as given, like the other style fields.
         */
        public Builder setCompanyLogoStyle(String companyLogoStyle) {
            this.companyLogoStyle = companyLogoStyle;
            return this;
        }
    }

}

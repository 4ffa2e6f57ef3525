/*
 * Drives the contact overlay of a started app: the toolbar mail button opens it, its text and
 * image views are read, and each tap's outcome is taken from the intents Robolectric records as
 * started by the activity. The social and WhatsApp buttons are tapped twice, once with no apps
 * installed and once after MediaTabTest.install registers them, to show the switch from web or
 * store links to app links. A third test starts the app with text replacements in the
 * configuration so that some values are empty or missing, and checks which rows disappear. Each
 * test starts its own app, and stopApp runs after each.
 */
package com.telvenia.radioxdevel;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.telvenia.radiobahia.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static com.telvenia.radioxdevel.UserTabTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contact overlay the toolbar's mail button opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContactTest {

    @After
    public void stopApp() throws InterruptedException {
        AppDriver.stopApp();
    }

    /**
     * Lets 500 ms of app time pass after the click so the overlay is shown and filled before its
     * views are read; returns the same activity for chaining.
     */
    private static MainActivity openContacts(MainActivity main) {
        main.findViewById(R.id.mail_imagebutton).performClick();
        AppDriver.pass(500);
        return main;
    }

    /** Taps the view and returns the link or intent it opened elsewhere. */
    private static Intent tap(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // getNextStartedActivity takes the oldest started intent not yet read; if the tap started
        // nothing it is null and the caller's assertion fails.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void contactCardShowsTheStationAndOpensItsPages() throws Exception {
        MainActivity main = openContacts(AppDriver.startApp());
        String base = System.getProperty("radio.backend");
        assertEquals("Contacts", text(main, R.id.main_textview_title));
        assertNotNull(((ImageView) main.findViewById(R.id.contact_radio_logo_image_view)).getDrawable());
        assertEquals("radio@example.org", text(main, R.id.contact_mail_text_view));
        assertEquals(base.substring("http://".length()) + "page/home", text(main, R.id.contact_site_text_view));
        assertEquals(View.VISIBLE, main.findViewById(R.id.contact_whatsapp_layout).getVisibility());

        // Both the site row and the station logo open the home page.
        assertEquals(base + "page/home", tap(main, R.id.contact_site_layout).getDataString());
        assertEquals(base + "page/home", tap(main, R.id.contact_radio_logo_image_view).getDataString());

        // The mail row opens the station's contact form.
        main.findViewById(R.id.contact_mail_layout).performClick();
        AppDriver.pass(500);
        assertEquals(base + "page/contact", shadowOf((WebView) main.findViewById(R.id.myWebView)).getLastLoadedUrl());
    }

    @Test
    public void socialButtonsAndWhatsappOpenTheirAppsOrElseTheWeb() throws Exception {
        MainActivity main = openContacts(AppDriver.startApp());
        assertEquals("https://facebook.com/telveniademo", tap(main, R.id.contact_facebook_image_button).getDataString());
        assertEquals("https://twitter.com/telveniademo", tap(main, R.id.contact_twitter_image_button).getDataString());
        assertEquals("https://youtube.com/telveniademo", tap(main, R.id.contact_youtube_image_button).getDataString());
        assertEquals("https://instagram.com/telveniademo", tap(main, R.id.contact_instagram_image_button).getDataString());
        // Without WhatsApp installed, the tap opens the store page and shows a toast saying so.
        assertEquals("market://details?id=com.whatsapp", tap(main, R.id.contact_whatsapp_layout).getDataString());
        assertEquals(main.getString(R.string.contact_whatsapp_not_installed_msg), ShadowToast.getTextOfLatestToast());

        // YouTube is not among the installed packages, so its button still opens the web URL
        // below.
        for (String app : new String[]{"com.facebook.katana", "com.twitter.android", "com.instagram.android", "com.whatsapp"})
            MediaTabTest.install(app);
        assertEquals("fb://facewebmodal/f?href=https://facebook.com/telveniademo",
                tap(main, R.id.contact_facebook_image_button).getDataString());
        assertEquals("twitter://user?screen_name=telveniademo", tap(main, R.id.contact_twitter_image_button).getDataString());
        // Instagram keeps the web URL but limits the intent to the Instagram package.
        Intent instagram = tap(main, R.id.contact_instagram_image_button);
        assertEquals("com.instagram.android", instagram.getPackage());
        assertEquals("https://instagram.com/telveniademo", instagram.getDataString());
        assertEquals("https://youtube.com/telveniademo", tap(main, R.id.contact_youtube_image_button).getDataString());
        assertEquals("https://api.whatsapp.com/send?phone=+15550100", tap(main, R.id.contact_whatsapp_layout).getDataString());
    }

    @Test
    public void emptyValuesHideTheirRows() throws Exception {
        // startAppWith takes find-and-replace pairs over the configuration: an empty email, the
        // text "null" as phone, and renamed HomeUrl and Socials keys, so those values are missing.
        MainActivity main = openContacts(AppDriver.startAppWith("\"Email\": \"radio@example.org\"", "\"Email\": \"\"",
                "\"MobilePhone\": \"15550100\"", "\"MobilePhone\": \"null\"", "\"HomeUrl\"", "\"Homepage\"",
                "\"Socials\"", "\"NoSocials\""));
        for (int id : new int[]{R.id.contact_mail_layout, R.id.contact_site_layout, R.id.contact_whatsapp_layout,
                R.id.contact_facebook_image_button, R.id.contact_instagram_image_button})
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        // The socials container turns INVISIBLE rather than GONE, so it keeps its place in the
        // layout.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.contact_socials_layout).getVisibility());
    }
}

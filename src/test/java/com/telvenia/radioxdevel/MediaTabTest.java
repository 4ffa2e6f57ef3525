/*
 * Drives the media tab of a started app: start() clears FileProvider's static cache, launches the
 * app and selects the media tab before each test. Pictures are made with writePicture as solid
 * PHOTO_COLOUR PNGs, written where the camera intent or a gallery pick points, and handed back
 * with receiveResult. The shown bitmap is then sampled pixel by pixel, and any pixel that differs
 * from PHOTO_COLOUR was painted by the logo overlay. Saving, sharing and the WhatsApp card are
 * checked through the intents the activity starts, and fileOf maps their content URIs back to
 * files in the app's folders. install makes the package manager report an app as present, and the
 * contact tests use it too.
 */
package com.telvenia.radioxdevel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.telvenia.radiobahia.R;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The media tab: the photo with the station logo, its saving and sharing, and the WhatsApp card.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MediaTabTest {

    @After
    public void stopApp() throws InterruptedException {
        AppDriver.stopApp();
    }

    /**
     * Opaque fill for every test picture; because the whole picture has this one colour, a pixel
     * that differs from it shows where the logo was drawn.
     */
    private static final int PHOTO_COLOUR = 0xff3366cc;

    private MainActivity main;

    @Before
    public void start() throws Exception {
        // FileProvider keeps the folders of the first test's app in a static cache.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        main = AppDriver.startApp();
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.mediaTabIndex).select();
        AppDriver.pass(500);
    }

    /** Makes the package manager report the app as installed. */
    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        // Registers the package with Robolectric's shadow package manager; the app then treats the
        // package as installed and starts app-targeted intents instead of store links.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static void writePicture(OutputStream out, int width, int height) throws Exception {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(PHOTO_COLOUR);
        // Try-with-resources closes the stream it is given, even if compress fails; PNG is
        // lossless, so the pixels keep exactly PHOTO_COLOUR.
        try (OutputStream o = out) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    private static int widthOf(File picture) throws Exception {
        try (InputStream in = new FileInputStream(picture)) {
            // decodeStream returns null for data it can't decode, so an unreadable file fails the
            // test here.
            return BitmapFactory.decodeStream(in).getWidth();
        }
    }

    private Bitmap shownPhoto() {
        // The casts assume the photo view holds a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) main.findViewById(R.id.photo_image_view)).getDrawable()).getBitmap();
    }

    /** The app's file behind a content URI of its FileProvider, in one of its cache folders. */
    private File fileOf(Uri uri, File folder) {
        File file = new File(folder, uri.getLastPathSegment());
        // Rebuilds the file from the URI's last segment and requires FileProvider to map it back
        // to the same URI, which shows the URI points into that folder; the authority must match
        // the app's provider.
        assertEquals(uri, FileProvider.getUriForFile(main, "com.telvenia.radiobahia.provider", file));
        return file;
    }

    /** Opens the photo screen without a camera and picks a portrait picture from the gallery. */
    private Intent pickPhoto() throws Exception {
        main.findViewById(R.id.media_photo_card_view).performClick();
        AppDriver.pass(500);
        // No camera feature is set, so the click starts a picture pick and not a capture.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        File picture = new File(main.getCacheDir(), "gallery.png");
        // 300 by 400 makes a portrait picture.
        writePicture(new FileOutputStream(picture), 300, 400);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Drops the intents started so far, so later getNextStartedActivity calls see only what
        // the test triggers next.
        shadowOf(main).clearNextStartedActivities();
        AppDriver.pass(300);
        return pick;
    }

    private void chooseOption(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The list item is clicked with its position also used as its id.
        dialog.getListView().performItemClick(null, which, which);
        AppDriver.pass(300);
    }

    @Test
    public void cameraPhotoGetsTheLogoAndIsSavedToTheGallery() throws Exception {
        // With a camera reported, the card starts an image capture instead of a gallery pick.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        main.findViewById(R.id.media_photo_card_view).performClick();
        AppDriver.pass(500);

        // The camera app writes its picture where the intent asks and reports success.
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The 400 by 300 landscape picture is written into the external cache file that
        // EXTRA_OUTPUT names; the result carries no data, because a capture writes to the given
        // URI.
        writePicture(new FileOutputStream(fileOf(output, main.getExternalCacheDir())), 400, 300);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(main).clearNextStartedActivities();
        AppDriver.pass(300);

        // Landscape: the logo is 70% of the photo's width, centred along the bottom.
        Bitmap photo = shownPhoto();
        assertEquals(400, photo.getWidth());
        assertNotEquals(PHOTO_COLOUR, photo.getPixel(200, 295));
        assertEquals(PHOTO_COLOUR, photo.getPixel(30, 295));
        assertEquals(PHOTO_COLOUR, photo.getPixel(200, 250));

        main.findViewById(R.id.photo_save_imagebutton).performClick();
        AppDriver.pass(500);
        // Saving writes exactly one file into the Pictures folder of the app's external files, at
        // the full 400-pixel width.
        File[] saved = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertEquals(400, widthOf(saved[0]));
        assertFalse(main.findViewById(R.id.photo_save_imagebutton).isClickable());

        // The snackbar action opens the saved file for viewing through a content URI that resolves
        // to that same file.
        main.findViewById(R.id.snackbar_action).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals(saved[0], fileOf(view.getData(), main.getExternalFilesDir(Environment.DIRECTORY_PICTURES)));

        main.findViewById(R.id.back_imagebutton).performClick();
        AppDriver.pass(500);
        assertTrue(main.findViewById(R.id.media_photo_card_view).isShown());
        assertEquals(View.GONE, main.findViewById(R.id.back_imagebutton).getVisibility());
    }

    @Test
    public void withoutCameraAGalleryPictureIsPickedAndCancellingKeepsIt() throws Exception {
        Intent pick = pickPhoto();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // Portrait: the logo spans the photo's width.
        Bitmap photo = shownPhoto();
        assertEquals(300, photo.getWidth());
        assertNotEquals(PHOTO_COLOUR, photo.getPixel(5, 395));

        main.findViewById(R.id.photo_take_imagebutton).performClick();
        // A cancelled result from the take button leaves the shown photo unchanged.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        AppDriver.pass(300);
        assertEquals(photo, shownPhoto());
    }

    @Test
    public void photoIsSharedWithOtherAppsAndFacebook() throws Exception {
        pickPhoto();

        // The photo's own options: save into the gallery, then show it there.
        main.findViewById(R.id.photo_image_view).performClick();
        // On the photo's own menu, option 0 first saves into the gallery; after that the same
        // option opens the saved file.
        chooseOption(0);
        File saved = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0];
        main.findViewById(R.id.photo_image_view).performClick();
        chooseOption(0);
        assertEquals(saved, fileOf(shadowOf(main).getNextStartedActivity().getData(), saved.getParentFile()));

        main.findViewById(R.id.photo_share_imagebutton).performClick();
        // Option 1 shares with other apps: a chooser wraps ACTION_SEND with the hashtag text and
        // the full 300-pixel photo from the external cache.
        chooseOption(1);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("#telveniademo", send.getStringExtra(Intent.EXTRA_TEXT));
        File shared = fileOf(send.getParcelableExtra(Intent.EXTRA_STREAM), main.getExternalCacheDir());
        assertEquals(300, widthOf(shared));

        main.findViewById(R.id.photo_share_imagebutton).performClick();
        // Option 0 shares to Facebook: with the app missing it shows a toast and opens the store
        // page, and once installed it sends to that package with the hashtag.
        chooseOption(0);
        assertEquals(main.getString(R.string.contact_facebook_not_installed_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.facebook.katana", shadowOf(main).getNextStartedActivity().getDataString());

        install("com.facebook.katana");
        main.findViewById(R.id.photo_share_imagebutton).performClick();
        chooseOption(0);
        Intent facebook = shadowOf(main).getNextStartedActivity();
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals("#telveniademo", facebook.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void whatsappCardOpensTheChatOrTheStore() throws Exception {
        // The WhatsApp card acts like the contact row: the store page and a toast without the app,
        // and a chat link with the station's number once it is installed.
        main.findViewById(R.id.media_whatsapp_card_view).performClick();
        assertEquals(main.getString(R.string.contact_whatsapp_not_installed_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.whatsapp", shadowOf(main).getNextStartedActivity().getDataString());

        install("com.whatsapp");
        main.findViewById(R.id.media_whatsapp_card_view).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("https://api.whatsapp.com/send?phone=+15550100", chat.getDataString());
    }
}

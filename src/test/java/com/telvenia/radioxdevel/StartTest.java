package com.telvenia.radioxdevel;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.model.RadioResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Start-up: the launcher splash, the configuration fetched from the backend stand-in (or read
 * from the cache first), the main screen it builds, and the splash's load error with Retry.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void stopApp() throws InterruptedException {
        AppDriver.stopApp();
    }

    @Test
    public void startShowsTheConfiguredTabsTitleAndColours() throws Exception {
        // The Wi-Fi lock is held for the main screen, not for a process started without it.
        WifiManager.WifiLock wifi = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "wifiLock");
        assertFalse(wifi.isHeld());
        MainActivity main = AppDriver.startApp();
        assertTrue(wifi.isHeld());

        TabLayout tabs = main.findViewById(R.id.tbl);
        assertEquals(5, tabs.getTabCount());
        assertEquals(MainActivity.menuTabIndex, tabs.getSelectedTabPosition());
        assertEquals("Radio Telvenia Demo", ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString());
        assertEquals(0xFF1565C0, ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(0xFFFAFAFA, ((ColorDrawable) tabs.getBackground()).getColor());
        assertNotNull(RadioTelveniaApplication.loadRadioResult(main));
    }

    @Test
    public void secondStartReadsTheCachedConfigurationFirst() throws Exception {
        AppDriver.startBackend();
        // The cache holds the same configuration (same id and modification time) under another
        // name; an unchanged configuration from the backend does not replace it.
        String config = AppDriver.fetch("api/449").replace("Radio Telvenia Demo", "Cached Radio");
        RadioResult cached = RadioResult.Builder.fromJson(new JSONObject(config)).build();
        RadioTelveniaApplication.storeRadioResult(cached, RuntimeEnvironment.getApplication());

        MainActivity main = AppDriver.startApp();

        assertEquals("Cached Radio", RadioTelveniaApplication.getRadioResult().getInfoTitle());
        assertEquals("Cached Radio", ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString());
    }

    @Test
    public void backendDownShowsTheErrorDialogAndRetryReachesTheMainScreen() throws Exception {
        String backend = AppDriver.startBackend();
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("radio.backend", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        SplashActivity splash = AppDriver.startSplash();
        AppDriver.pass(600);
        AppDriver.waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() != null);
        System.setProperty("radio.backend", backend);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(splash.getString(R.string.splash_dialog_title),
                ((TextView) splash.findViewById(R.id.splash_loading_textview)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainActivity main = AppDriver.launchedMain(splash);
        assertSame(main, MainActivity.getInstance());
    }

    /** A load error after the splash screen was destroyed still acted on that dead screen. */
    @Test
    public void aLoadErrorAfterTheSplashIsGoneShowsNothing() {
        Robolectric.buildActivity(SplashActivity.class).setup().destroy();
        SplashActivity.showLoadError(RuntimeEnvironment.getApplication());
        assertNull(ShadowDialog.getLatestDialog());
    }
}

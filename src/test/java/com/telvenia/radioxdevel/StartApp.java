package com.telvenia.radioxdevel;

import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.telvenia.radiobahia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric against the backend stand-in, prints what the main screen
 * shows and draws the splash and the main screen into target/. Run it with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver.startBackend();
        SplashActivity splash = AppDriver.startSplash();
        AppDriver.screenshot(splash, "splash");
        MainActivity main = AppDriver.launchedMain(splash);
        AppDriver.pass(3000);
        TabLayout tabs = main.findViewById(R.id.tbl);
        System.out.println("Tabs: " + tabs.getTabCount() + ", selected " + tabs.getSelectedTabPosition());
        System.out.println("Title: " + ((TextView) main.findViewById(R.id.main_textview_title)).getText());
        AppDriver.screenshot(main, "main");
        System.out.println("Pictures: target/splash.png, target/main.png");
    }
}

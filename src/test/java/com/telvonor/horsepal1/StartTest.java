/*
 * Starts the app the way a launcher does and checks its first screen. The backend routes are
 * started once for the class; the test looks up the launcher activity from the manifest's launch
 * intent and takes it through setup. It then polls until the network check that runs on an okhttp
 * thread has finished, checks the first-run settings and that the splash shows, and moves the main
 * looper's clock on until the splash is hidden. Last, it draws the window into a PNG file.
 */
package com.telvonor.horsepal1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * The start, as Android does it: the application, then the manifest's launcher activity, its splash,
 * first-run preferences, local stables and the network check; saves a screenshot of the screen
 * (target/start-screen.png, or -Dstart.screenshot=FILE).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @BeforeClass
    public static void startBackend() {
        StubServer.start();
    }

    @Test
    public void launcherShowsHomeAfterSplash() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof a0_app);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launch.getComponent();
        // The class comes from the launch intent rather than being named here, so a different
        // launcher entry in the manifest is what this exercises; the cast below then requires that
        // launcher to be a00_home.
        Class<? extends Activity> launcher = Class.forName(component.getClassName()).asSubclass(Activity.class);

        a00_home home = (a00_home) Robolectric.buildActivity(launcher, launch).setup().get();
        // waitFor idles the main looper between polls, so the check's result, posted back from its
        // okhttp thread, gets applied.
        TestSupport.waitFor("the network check", () -> !home.isPoorNetwork);

        assertFalse(home.appSettings.getBoolean("IS_FIRST_RUN", true));
        assertEquals("250", home.appSettings.getString("TemperatureLowerLimit", ""));
        assertEquals(0, u60_list_holder.stables.length());
        assertEquals(View.VISIBLE, home.findViewById(R.id.a00_splash).getVisibility());

        // Runs everything posted to the paused main looper that falls due within three seconds of
        // clock time, which must include hiding the splash and showing the sign-in buttons.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, home.findViewById(R.id.a00_splash).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.a00_btn_show_signin).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.a00_lay_buttons).getVisibility());

        View screen = home.getWindow().getDecorView();
        // The decor view has a size only because setup() laid it out; the NATIVE graphics mode on
        // the class is what makes draw put real pixels into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and its folder must already exist, or
        // FileOutputStream throws.
        File file = new File(System.getProperty("start.screenshot", "target/start-screen.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: screenshot saved to " + file.getAbsolutePath());
    }
}

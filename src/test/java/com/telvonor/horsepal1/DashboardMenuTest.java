/*
 * Drives the dashboard's menu screens under Robolectric against StubServer, whose Store both seeds
 * accounts and is read back to check what the app sent. Each test opens its screen through
 * fromMenu, which clicks a menu item on an offline hub and builds whatever activity that click
 * started, so the menu wiring is exercised as well. Settings tests wait for the screen's speed
 * test before acting. They then turn the limit pickers through pick and read the outcome from the
 * local preferences, the server's user record and the latest dialog. The server is started once
 * per class and reset before every test.
 */
package com.telvonor.horsepal1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.Store;
import stubserver.StubServer;

/** Settings, support message and FAQ, each opened from the dashboard's menu. */
@RunWith(RobolectricTestRunner.class)
public class DashboardMenuTest {

    @BeforeClass
    public static void startBackend() {
        // Started once for the whole class; resetBackend clears its data before each test so
        // accounts and settings never carry over between tests.
        StubServer.start();
    }

    @Before
    public void resetBackend() throws Exception {
        StubServer.reset();
        // Warms this sandbox's TLS so that the screens' 2-second speed test times the network only.
        new OkHttpClient().newCall(new Request.Builder().url("https://stable-app.example/apiv2/speed.txt").build()).execute().close();
    }

    /** Signs a stand-in user in as a00_home leaves it: the token in the preferences. */
    private static Store.User signedIn(String... prefs) {
        // Adds the same account to the freshly reset Store on every call, so each test calls this
        // at most once.
        Store.User u = Store.addUser("rider@stable.test", "Hay-2026", null);
        android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences("HorsePal", Context.MODE_PRIVATE).edit().putString("access_token", Store.tokenFor(u));
        // The varargs are read as key, value pairs; a trailing key without a value is skipped
        // because the loop needs both i and i + 1 in range.
        for (int i = 0; i + 1 < prefs.length; i += 2) e.putString(prefs[i], prefs[i + 1]);
        // apply updates the in-memory preferences at once, so screens built right after already
        // see the token and limits.
        e.apply();
        return u;
    }

    /**
     * Clicks a menu item on a hub opened offline and builds the activity the click started from
     * that very intent, through setup so it is created, started and resumed. The cast to T is
     * unchecked: the caller's variable type decides T, and a screen of another class fails with
     * ClassCastException where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T fromMenu(int item) {
        a00_dashboard dashboard = TestSupport.openHubOffline();
        // clickMenuItem returns false when the item is not handled, which fails here rather than
        // later on a null intent.
        assertTrue(shadowOf(dashboard).clickMenuItem(item));
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        try {
            return (T) Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class), started).setup().get();
        } catch (ClassNotFoundException e) {
            // Turned into an assertion failure so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    private static a20_settings openSettings() {
        a20_settings settings = fromMenu(R.id.mnu_settings);
        // Proceeds only once isPoorNetwork is false, the state in which the saves below reach the
        // server; settingsOfflineShowNotReachable covers the other case.
        TestSupport.waitFor("the speed test", () -> !settings.isPoorNetwork);
        return settings;
    }

    private static String text(Activity a, int id) {
        // Serves both labels and the limit buttons, since Button extends TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps a limit, turns the picker's wheels and presses Set; returns the whole-part wheel's range. */
    private static String pick(a20_settings s, int button, int whole, int tenth) {
        // Calls the click handler directly with the limit's button, which opens the number picker
        // as the latest dialog.
        s.onChangeSettingsClick(s.findViewById(button));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker wheel = picker.findViewById(R.id.d98_num_integer);
        // The two wheels hold the whole part and the tenths: 18 and 5 pick 18.5, which is saved as
        // "185".
        wheel.setValue(whole);
        ((NumberPicker) picker.findViewById(R.id.d98_num_decimal)).setValue(tenth);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what Set posted to the main looper, so the button text is updated before the next
        // step.
        ShadowLooper.idleMainLooper();
        // Read after Set, so the range is the one for the scale in force: 0..60 in Celsius,
        // 32..140 in Fahrenheit.
        return wheel.getMinValue() + ".." + wheel.getMaxValue();
    }

    private static String lastMessage() {
        // Reads the message view of the most recent dialog; with no dialog shown this throws and
        // fails the test.
        TextView m = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return m.getText().toString();
    }

    @Test
    public void settingsAreSavedLocallyAndOnServerAndShownAgain() {
        Store.User user = signedIn();
        a20_settings settings = openSettings();
        // Humidity lower is left at its starting 40.0, which reaches the server as "400".
        pick(settings, R.id.a20_btn_temp_lower, 18, 5);
        pick(settings, R.id.a20_btn_temp_upper, 30, 0);
        pick(settings, R.id.a20_btn_humi_upper, 75, 5);
        settings.onSaveSettingsClick(null);
        TestSupport.waitFor("the screen to close", settings::isFinishing);

        // Limits are stored as strings in tenths of a unit: 18.5 becomes "185" and 75.5 becomes
        // "755".
        assertEquals("185", settings.appSettings.getString("TemperatureLowerLimit", ""));
        assertEquals("755", settings.appSettings.getString("HumidityUpperLimit", ""));
        Map<String, Object> s = user.settings;
        // The server record holds the same tenths, with TemperatureScale 0 for Celsius.
        assertEquals("0 185 300 400 755", s.get("TemperatureScale") + " " + s.get("TemperatureLowerLimit") + " "
                + s.get("TemperatureUpperLimit") + " " + s.get("HumidityLowerLimit") + " " + s.get("HumidityUpperLimit"));
        // Reopening rebuilds the buttons from the saved tenths with one decimal: "300" shows as
        // "30.0".
        a20_settings again = openSettings();
        assertEquals("18.5 30.0 40.0 75.5", text(again, R.id.a20_btn_temp_lower) + " " + text(again, R.id.a20_btn_temp_upper)
                + " " + text(again, R.id.a20_btn_humi_lower) + " " + text(again, R.id.a20_btn_humi_upper));
    }

    @Test
    public void settingsRefuseUpperBelowLowerAndSignedOut() {
        // No signedIn here, so no token is stored.
        a20_settings settings = openSettings();
        // An upper limit of 20.0 lies below the lower limit the screen starts with, so save
        // refuses with ERR_SETTINGS_VALUES.
        pick(settings, R.id.a20_btn_temp_upper, 20, 0);
        settings.onSaveSettingsClick(null);
        assertEquals(settings.getString(R.string.ERR_SETTINGS_VALUES), lastMessage());

        // With 35.0 the limits are in order, so the next refusal comes from the missing sign-in.
        pick(settings, R.id.a20_btn_temp_upper, 35, 0);
        settings.onSaveSettingsClick(null);
        assertEquals(settings.getString(R.string.MSG_NOT_LOGGED), lastMessage());
        // Neither refusal writes the limit to the preferences.
        assertEquals("", settings.appSettings.getString("TemperatureUpperLimit", ""));
    }

    @Test
    public void settingsOfflineShowNotReachable() {
        Store.User user = signedIn();
        a20_settings settings;
        // The stand-in answers nothing while its store is held, so the speed test times out.
        synchronized (Store.class) {
            settings = fromMenu(R.id.mnu_settings);
            // Moves the main looper's clock on by the two seconds of the speed test, so it ends
            // unanswered while the server is held.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        }
        settings.onSaveSettingsClick(null);
        assertEquals(settings.getString(R.string.MSG_NOT_REACHABLE), lastMessage());
        // The server keeps its starting lower limit of 25.0, stored as "250".
        assertEquals("250", user.settings.get("TemperatureLowerLimit"));
    }

    @Test
    public void limitsPickedInFahrenheitAreStoredInCelsiusAndShownBackInFahrenheit() {
        // Seeds the preferences with 28.5 and 32.0 in tenths.
        Store.User user = signedIn("TemperatureLowerLimit", "285", "TemperatureUpperLimit", "320");
        a20_settings settings = openSettings();
        Button fahrenheit = settings.findViewById(R.id.a20_btn_fahrenheit);
        // Tapped twice; a second tap on the already chosen segment leaves Fahrenheit in force, as
        // the next assertion shows.
        settings.onSegmentClick(fahrenheit);
        settings.onSegmentClick(fahrenheit);
        // Converted for display: 28.5 × 9/5 + 32 = 83.3 and 32.0 × 9/5 + 32 = 89.6.
        assertEquals("83.3 89.6", text(settings, R.id.a20_btn_temp_lower) + " " + text(settings, R.id.a20_btn_temp_upper));
        // The Fahrenheit wheel spans 32..140, the image of 0..60 Celsius; 86.0 F converts back to
        // 30.0 C.
        assertEquals("32..140", pick(settings, R.id.a20_btn_temp_upper, 86, 0));
        settings.onSaveSettingsClick(null);
        TestSupport.waitFor("the screen to close", settings::isFinishing);

        // TemperatureScale becomes "1" for Fahrenheit while limits stay in Celsius tenths: 86.0 F
        // is saved as "300", and the untouched lower limit stays "285" without drifting through
        // 83.3 F.
        assertEquals("1 285 300", settings.appSettings.getString("TemperatureScale", "") + " "
                + settings.appSettings.getString("TemperatureLowerLimit", "") + " " + settings.appSettings.getString("TemperatureUpperLimit", ""));
        assertEquals("285 300", user.settings.get("TemperatureLowerLimit") + " " + user.settings.get("TemperatureUpperLimit"));
        a20_settings again = openSettings();
        // Reopening restores the Fahrenheit scale from the preferences.
        assertEquals("83.3 86.0", text(again, R.id.a20_btn_temp_lower) + " " + text(again, R.id.a20_btn_temp_upper));
        again.onSegmentClick(again.findViewById(R.id.a20_btn_celsius));
        assertEquals("28.5 30.0", text(again, R.id.a20_btn_temp_lower) + " " + text(again, R.id.a20_btn_temp_upper));
        // Back in Celsius the wheel spans 0..60 again.
        assertEquals("0..60", pick(again, R.id.a20_btn_temp_lower, 27, 0));
    }

    @Test
    public void supportMessageIsSentAndEmptyOrRefusedOnesAreShown() {
        a21_support support = fromMenu(R.id.mnu_support);
        ((EditText) support.findViewById(R.id.a21_name)).setText("Anna Rider");
        ((EditText) support.findViewById(R.id.a21_email)).setText("anna@stable.test");
        ((EditText) support.findViewById(R.id.a21_subject)).setText("Rugs");
        // With the message left empty, the status shows a20_fill at once, so no wait is needed.
        support.sendEmail(null);
        assertEquals(support.getString(R.string.a20_fill), text(support, R.id.a20_status));

        ((EditText) support.findViewById(R.id.a21_email)).setText("anna at stable");
        ((EditText) support.findViewById(R.id.a21_message)).setText("Which rug at 5 degrees?");
        support.sendEmail(null);
        // The malformed address ends in a20_error, which arrives asynchronously, hence the wait.
        TestSupport.waitFor("the refusal", () -> support.getString(R.string.a20_error).equals(text(support, R.id.a20_status)));

        ((EditText) support.findViewById(R.id.a21_email)).setText("anna@stable.test");
        support.sendEmail(null);
        TestSupport.waitFor("the success", () -> support.getString(R.string.a20_success).equals(text(support, R.id.a20_status)));
        // After success the save button is hidden, leaving nothing to tap for a second send.
        assertEquals(View.GONE, support.findViewById(R.id.a21_btn_save).getVisibility());
        // The successful send is the first entry in SupportMessages.
        Map<String, Object> sent = Store.shared("SupportMessages").get(0);
        assertEquals("Anna Rider anna@stable.test Rugs", sent.get("Name") + " " + sent.get("Email") + " " + sent.get("Subject"));
        // The body arrives as the typed text followed by an END OF MESSAGE marker and possibly
        // more, hence startsWith.
        assertTrue(String.valueOf(sent.get("Message")).startsWith("Which rug at 5 degrees? END OF MESSAGE"));
    }

    @Test
    public void faqPageLoadsInWebView() throws Exception {
        a22_faq faq = fromMenu(R.id.mnu_faq);
        String url = shadowOf((WebView) faq.findViewById(R.id.webview)).getLastLoadedUrl();
        // The FAQ screen loads a fixed address into its WebView.
        assertEquals("https://www.appsite.example/faq.php", url);
        // The device's part: the WebView fetches the page it was given.
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, page.code());
            assertTrue(page.header("Content-Type").startsWith("text/html"));
            assertTrue(page.body().string().contains("<h1>FAQ</h1>"));
        }
    }
}

/*
 * Drives a00_home under Robolectric against a stub server whose Store the tests seed and inspect.
 * Each test starts the screen, waits out its network check, fills fields and calls the click
 * handler directly. It then polls with TestSupport.waitFor for the dialog or started activity that
 * the asynchronous call produces. Dialogs are told apart by remembering the latest one before the
 * action, and started screens are read through the activity's shadow.
 */
package com.telvonor.horsepal1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.Store;
import stubserver.StubServer;

/** Sign up, sign in (typed and saved), forgot password, skip and offline entry, from a00_home. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The server starts once for the class, and resetBackend resets it before every test, so each
     * test seeds the users it needs.
     */
    @BeforeClass
    public static void startBackend() {
        StubServer.start();
    }

    @Before
    public void resetBackend() {
        StubServer.reset();
    }

    private a00_home startHome() {
        // setup takes the activity through create, start and resume before waiting for
        // isPoorNetwork to turn false.
        a00_home home = Robolectric.buildActivity(a00_home.class).setup().get();
        TestSupport.waitFor("the network check", () -> !home.isPoorNetwork);
        return home;
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(a00_home home, int id, String text) {
        ((EditText) home.findViewById(id)).setText(text);
    }

    private static Intent waitForStarted(a00_home home) {
        // Peeks so the wait leaves the intent in place, then takes it so a later peek sees only
        // newer starts.
        TestSupport.waitFor("the next screen", () -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void signUpFillsSignInAndAsksToConfirmEmail() {
        a00_home home = startHome();
        type(home, R.id.a00_txt_signup_email, "rider@stable.test");
        type(home, R.id.a00_txt_signup_password, "Hay-2026");
        type(home, R.id.a00_txt_signup_confirm_password, "Hay-2026");
        // The dialog shown before the action, so the wait accepts only one that appears after it.
        Dialog before = ShadowDialog.getLatestDialog();
        home.onSignUp(null);

        // While no new dialog has appeared, the comparison is with null, which equals never
        // matches, so the wait keeps polling.
        TestSupport.waitFor("the confirm-email alert", () -> home.getString(R.string.MSG_CONFIRM_EMAIL).equals(
                ShadowDialog.getLatestDialog() == before ? null : messageOf(ShadowDialog.getLatestDialog())));
        assertEquals("rider@stable.test", ((EditText) home.findViewById(R.id.a00_txt_signin_email)).getText().toString());
        assertEquals("Hay-2026", ((EditText) home.findViewById(R.id.a00_txt_signin_password)).getText().toString());
        // The account exists on the stub server, not only in the form.
        assertTrue(Store.userByEmail("rider@stable.test") != null);
    }

    private static String messageOf(Dialog dialog) {
        // The message view of an AlertDialog; null for a dialog without one.
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void signUpWithRegisteredEmailShowsServerRefusal() {
        Store.addUser("rider@stable.test", "Hay-2026", null);
        a00_home home = startHome();
        type(home, R.id.a00_txt_signup_email, "rider@stable.test");
        type(home, R.id.a00_txt_signup_password, "Oats-1");
        type(home, R.id.a00_txt_signup_confirm_password, "Oats-1");
        Dialog before = ShadowDialog.getLatestDialog();
        home.onSignUp(null);

        // String.valueOf turns a missing message into "null", so contains cannot throw while
        // waiting.
        TestSupport.waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != before
                && String.valueOf(messageOf(ShadowDialog.getLatestDialog())).contains("already taken"));
    }

    @Test
    public void signInStoresTokenAndOpensDashboard() {
        Store.addUser("rider@stable.test", "Hay-2026", null);
        a00_home home = startHome();
        type(home, R.id.a00_txt_signin_email, "rider@stable.test");
        type(home, R.id.a00_txt_signin_password, "Hay-2026");
        home.onSignIn(null);

        assertEquals(a00_dashboard.class.getName(), waitForStarted(home).getComponent().getClassName());
        // The token the server issued is saved, along with account type "U" and the typed
        // password.
        assertEquals(Store.userByEmail("rider@stable.test").token, home.appSettings.getString("access_token", ""));
        assertEquals("U", home.appSettings.getString("acctype", ""));
        assertEquals("Hay-2026", home.appSettings.getString("user_password", ""));
    }

    @Test
    public void signInWithWrongPasswordShowsError() {
        Store.addUser("rider@stable.test", "Hay-2026", null);
        a00_home home = startHome();
        type(home, R.id.a00_txt_signin_email, "rider@stable.test");
        type(home, R.id.a00_txt_signin_password, "wrong");
        Dialog before = ShadowDialog.getLatestDialog();
        home.onSignIn(null);

        TestSupport.waitFor("the error", () -> ShadowDialog.getLatestDialog() != before
                && String.valueOf(messageOf(ShadowDialog.getLatestDialog())).contains("incorrect"));
        // A refused sign-in stores no token and starts no screen.
        assertEquals("", home.appSettings.getString("access_token", ""));
        assertEquals(null, shadowOf(home).peekNextStartedActivity());
    }

    @Test
    public void savedCredentialsSignInAfterSplash() {
        Store.addUser("rider@stable.test", "Hay-2026", null);
        // Written before the activity is built, so the screen finds a returning user with saved
        // credentials.
        RuntimeEnvironment.getApplication().getSharedPreferences("HorsePal", Context.MODE_PRIVATE).edit()
                .putBoolean("IS_FIRST_RUN", false)
                .putString("user_email", "rider@stable.test").putString("user_password", "Hay-2026").apply();
        a00_home home = startHome();
        // Runs the main looper's delayed tasks for three seconds of simulated time, which lets the
        // splash finish and the saved sign-in begin.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertEquals(a00_dashboard.class.getName(), waitForStarted(home).getComponent().getClassName());
        assertEquals(Store.userByEmail("rider@stable.test").token, home.appSettings.getString("access_token", ""));
    }

    @Test
    public void forgotPasswordAnswersKnownAndUnknownEmail() {
        Store.addUser("rider@stable.test", "Hay-2026", null);
        a00_home home = startHome();
        // Opens the reset form; the sign-in email field is then used as the address to send.
        home.onForgotPassword(null);
        type(home, R.id.a00_txt_signin_email, "rider@stable.test");
        Dialog before = ShadowDialog.getLatestDialog();
        home.onForgotPasswordSend(null);
        TestSupport.waitFor("the success alert", () -> ShadowDialog.getLatestDialog() != before
                && home.getString(R.string.a00_reset_password_success).equals(messageOf(ShadowDialog.getLatestDialog())));

        type(home, R.id.a00_txt_signin_email, "nobody@stable.test");
        // The success dialog becomes the new baseline, so the second wait needs a dialog that
        // appears after it.
        Dialog success = ShadowDialog.getLatestDialog();
        home.onForgotPasswordSend(null);
        TestSupport.waitFor("the server's answer", () -> ShadowDialog.getLatestDialog() != success
                && String.valueOf(messageOf(ShadowDialog.getLatestDialog())).contains("No account"));
    }

    @Test
    public void skipOpensDashboard() {
        a00_home home = startHome();
        home.onSkipClick(null);
        assertEquals(a00_dashboard.class.getName(), waitForStarted(home).getComponent().getClassName());
    }

    @Test
    public void offlineEntryWithLocalStablesOpensDashboard() {
        // Writes a stable into the same database file the screen opens, with server id 0.
        SQLiteDatabase db = new u00_sql_helper(RuntimeEnvironment.getApplication(), "HorsePal.sqlite", 1).getWritableDatabase();
        db.execSQL("INSERT INTO ZSTABLE (ZNAME, ZADDRESS, ZSERVERID) VALUES ('North Barn', 'Lane 1', 0)");
        // left with Back during the splash: nothing opens from the screen that is gone
        ActivityController<a00_home> left = Robolectric.buildActivity(a00_home.class).setup();
        // Back during the splash, then the full teardown; after three more seconds, the screen
        // that is gone must have started nothing.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(null, shadowOf(left.get()).peekNextStartedActivity());

        a00_home home = Robolectric.buildActivity(a00_home.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        // The one inserted stable is loaded into u60_list_holder.stables.
        assertEquals(1, u60_list_holder.stables.length());
        assertEquals(a00_dashboard.class.getName(), waitForStarted(home).getComponent().getClassName());
    }
}

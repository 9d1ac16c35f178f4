/*
 * Gives the app's activity tests a way to wait for work that finishes on okhttp threads, and ways
 * to set up the server and the dashboard. The wait runs whatever those threads have posted to the
 * paused main looper, then tests a condition, every 20 ms for up to 15 seconds, and the other
 * helpers use it in turn. Server records are put straight into the Store, a full dashboard sync is
 * run under the user's token, and the dashboard can be built while no network is active.
 */
package com.telvonor.horsepal1;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import stubserver.Store;
import stubserver.Sync;

/**
 * Waits for the app's okhttp callbacks, which run on real threads and post back to the main looper.
 */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * The main looper is idled before each check, because callbacks posted from other threads run
     * only there. The condition is tested before the deadline, so one that turns true at the last
     * idle still passes; fail throws, which ends the loop.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The user's stable (server id 1) and horses (41, 42, ...) in the cloud, as SyncData gives them. */
    static Store.User inTheCloud(String... horses) {
        Store.User user = Store.userByEmail("rider@stable.test");
        // An existing account with this email is reused, so a test that signed up first gets the
        // records added to that account.
        user = user != null ? user : Store.addUser("rider@stable.test", "Hay-2026", null);
        // The same LastUpdate, the current time in Sync's format, goes on every record written
        // here.
        String now = Sync.lastUpdate(new Date());
        user.list("Stables").add(Store.record("ID", 1L, "UserID", String.valueOf(user.id), "Name", "North Barn", "Address", "Lane 1",
                "Latitude", "", "Longitude", "", "Size", 0L, "Currency", "EUR", "PictureURL", "", "LastUpdate", now));
        for (int i = 0; i < horses.length; i++) {
            // Horse i gets server id 41 + i, so three names give 41, 42 and 43, all in stable 1;
            // the breed is Sync.breedName of "0".
            Map<String, Object> h = Store.record("ID", 41L + i, "StableID", 1L, "Name", horses[i], "RugType", 1L, "Height", 0.0,
                    "Clipped", false, "Pony", false, "BeaconID", "", "Breed", Sync.breedName("0"), "LastUpdate", now);
            for (String k : List.of("Role", "YOB", "Condition", "Color")) h.put(k, 0L);
            for (String k : List.of("PetName", "RFID", "PassportNumber", "BreedDad", "BreedMom", "BreedGranPaDad",
                    "BreedGranMaDad", "BreedGranPaMom", "BreedGranMaMom", "DateOfDeath", "BeaconName", "PictureURL")) h.put(k, "");
            user.list("Horses").add(h);
        }
        return user;
    }

    /** The sign-in's sync: the hub opened signed in as the user; signed out again after, if it was. */
    static void syncFromTheHub(Store.User user) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("HorsePal", Context.MODE_PRIVATE);
        // Read before the token is written, so the token is removed again only when the test
        // started without one.
        boolean signedOut = !prefs.contains("access_token");
        prefs.edit().putString("access_token", Store.tokenFor(user)).apply();
        // as the app's start (a00_home) does before any sync
        u60_list_holder.horse_breeds = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.horse_breeds);
        // the sync's last step, after it has cleared the uploaded rows, is the hub's reload
        AtomicBoolean reload = new AtomicBoolean();
        BroadcastReceiver told = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reload.set(true);
            }
        };
        // Registered before the dashboard is built, so the broadcast cannot arrive before the
        // receiver exists.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(told, new IntentFilter("DASHBOARD_NEEDS_RELOAD"));
        Robolectric.buildActivity(a00_dashboard.class).setup();
        // The sync date is saved before the uploaded rows are cleared, so waiting for the date
        // alone could return while those rows are still there.
        waitFor("the sync", () -> reload.get() && prefs.getLong("last_sync_date", 0) > 0);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(told);
        if (signedOut) prefs.edit().remove("access_token").apply();
    }

    /**
     * The hub, opened while the phone is offline, so that its sync doesn't replace the rows a test
     * made only locally; the network is back once it has opened.
     */
    static a00_dashboard openHubOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The dashboard checks connectivity while setup() runs, so it is offline only for that
        // span; the saved network info, which may itself be null, is put back afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        a00_dashboard hub = Robolectric.buildActivity(a00_dashboard.class).setup().get();
        shadowOf(cm).setActiveNetworkInfo(online);
        return hub;
    }
}

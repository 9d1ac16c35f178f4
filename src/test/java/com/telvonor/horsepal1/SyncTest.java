/*
 * Drives the dashboard's sync with the cloud from end to end against StubServer, one scenario per
 * test. Each test seeds the server by posting records to the upload endpoint as its user (seed,
 * seedId). It writes local rows straight into the app's SQLite database the way the app's screens
 * do, stores the sign-in and last-sync preferences (signedIn), and then builds a00_dashboard,
 * whose opening runs the sync. Results are read from the sync report dialog, the local tables, the
 * preferences and the server's Store, polling through TestSupport.waitFor because the HTTP
 * callbacks run on other threads. Stable rows and stable deletions keep time in seconds; horse
 * rows, readings and horse deletions keep it in milliseconds.
 */
package com.telvonor.horsepal1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Reply;
import stubserver.Store;
import stubserver.StubServer;
import stubserver.Sync;

/** The sync with the cloud as the dashboard runs it (u80_sync_helper): download and merge, upload, report. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Every dashboard a test opens, kept so that closeDashboards can take each one through destroy
     * after the test.
     */
    private final List<ActivityController<a00_dashboard>> opened = new ArrayList<>();
    /**
     * Epoch seconds, fixed when JUnit creates the instance, which it does anew for each test, so
     * all the times a test seeds count back from one instant.
     */
    private final long now = System.currentTimeMillis() / 1000;
    /**
     * The zone in force before the test; localChangesUploadGetServerIdsAndClearTheQueue changes
     * the default, and closeDashboards puts this one back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Store.User user;
    private SQLiteDatabase db;

    @BeforeClass
    public static void startBackend() {
        StubServer.start();
    }

    @Before
    public void freshInstall() {
        StubServer.reset();
        // The user is added after the reset, so it belongs to this test; its token signs both the
        // seeding uploads and the sign-in that signedIn stores.
        user = Store.addUser("rider@stable.test", "Hay-2026", null);
        // Opened under the database name the app's helper is given, so the rows written here are
        // the ones the dashboard syncs, and the queries in the assertions see the app's writes.
        db = new u00_sql_helper(RuntimeEnvironment.getApplication(), "HorsePal.sqlite", 1).getWritableDatabase();
        // as the app's start (a00_home) does before any dashboard opens
        u60_list_holder.horse_breeds = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.horse_breeds);
    }

    @After
    public void closeDashboards() {
        for (ActivityController<a00_dashboard> c : opened) c.destroy();
        TimeZone.setDefault(zone);
    }

    @Test
    public void signInOnFreshInstallDownloadsStablesAndHorsesAndReportsThem() throws Exception {
        // ID 0 lets the server number the stable; seedId returns that number, which the horse then
        // carries as its StableID.
        long stableId = seedId("Stables", stable("North Barn", 0, now - 3600));
        seedId("Horses", horse("Dobbin", stableId, 0, now - 3600, "AA:BB:CC:DD:EE:FF"));
        a00_home home = Robolectric.buildActivity(a00_home.class).setup().get();
        TestSupport.waitFor("the network check", () -> !home.isPoorNetwork);
        ((EditText) home.findViewById(R.id.a00_txt_signin_email)).setText("rider@stable.test");
        ((EditText) home.findViewById(R.id.a00_txt_signin_password)).setText("Hay-2026");
        // Sign-in goes over HTTP, so the test polls for the started activity instead of reading it
        // at once.
        home.onSignIn(null);
        TestSupport.waitFor("the dashboard", () -> shadowOf(home).peekNextStartedActivity() != null);
        // The dashboard is opened with the intent that a00_home started, so it gets whatever
        // extras the sign-in put there.
        open(shadowOf(home).getNextStartedActivity());

        Map<String, String> report = waitForReport();
        assertEquals("Created", report.get("Stable: North Barn"));
        assertEquals("Created", report.get("Horse: Dobbin"));
        // The local horse must point at its stable's local Z_PK, not at the server's StableID, so
        // the sync has to map one onto the other.
        int stablePk = Integer.parseInt(text("SELECT Z_PK FROM ZSTABLE WHERE ZSERVERID = ?", stableId));
        assertEquals(String.valueOf(stablePk), text("SELECT ZSTABLE FROM ZHORSE WHERE ZNAME = 'Dobbin'"));
        // The server's breed name "Thoroughbred" is stored as index 11, the 12th entry of the
        // horse_breeds array that freshInstall loaded.
        assertEquals("11", text("SELECT ZBREED FROM ZHORSE WHERE ZNAME = 'Dobbin'"));
        // The BeaconUUID sent with the horse becomes a ZBEACON row.
        assertEquals("AA:BB:CC:DD:EE:FF", text("SELECT ZUUID FROM ZBEACON"));
        assertEquals(String.valueOf(user.id), prefs().getString("UserID", ""));
        // A fresh install has last_sync_date 0, so any saved date ends the wait; u60_list_holder
        // is read only after that point.
        waitForSync(0);
        assertEquals(1, u60_list_holder.stables.length());
        assertEquals("Dobbin", u60_list_holder.horses.getJSONObject(0).getString("ZNAME"));
    }

    @Test
    public void localChangesUploadGetServerIdsAndClearTheQueue() throws Exception {
        // a phone set to a zone other than UTC
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        long stableId = seedId("Stables", stable("North Barn", 0, now - 3600));
        JSONArray horses = seed("Horses", horse("Dobbin", stableId, 0, now - 3600, "0"), horse("Old Tom", stableId, 0, now - 3600, "0"));
        // The reply lists the records in the order they were sent, so index 0 is Dobbin and index
        // 1 is Old Tom.
        long dobbinId = horses.getJSONObject(0).getLong("ID"), oldTomId = horses.getJSONObject(1).getLong("ID");
        // the device as its last sync, an hour ago, left it
        signedIn(now - 3600);
        // A ZLASTUPDATE of now - 7200 seconds falls before the last sync at now - 3600, so the row
        // becomes a change only through the UPDATE below, which sets it to now - 10.
        long stablePk = localStable("North Barn", stableId, now - 7200);
        long dobbinPk = localHorse("Dobbin", dobbinId, stablePk, (now - 7200) * 1000);
        // changes since: the stable edited (seconds, as a03_stable writes), a horse added offline
        // (a Thoroughbred, the breed list's 12th), Old Tom deleted (as a04_horse_l does), a reading taken
        db.execSQL("UPDATE ZSTABLE SET ZNAME = 'North Barn \"East\"', ZLASTUPDATE = ? WHERE Z_PK = ?", new Object[]{now - 10, stablePk});
        // Server id 0 marks Star as never uploaded.
        long starPk = localHorse("Star", 0, stablePk, System.currentTimeMillis());
        db.execSQL("UPDATE ZHORSE SET ZBREED = 11 WHERE Z_PK = ?", new Object[]{starPk});
        // ZTYPE 1 queues a horse deletion, dated in milliseconds, unlike the stable deletion in
        // deletionsOnEitherSideReachTheOther, which is dated in seconds.
        db.execSQL("INSERT INTO ZDELETED (ZSERVERID, ZTYPE, ZDATE) VALUES (?, 1, ?)", new Object[]{oldTomId, System.currentTimeMillis()});
        long readAt = System.currentTimeMillis();
        // The reading points at Dobbin's local key, and the server must receive it under Dobbin's
        // server id, which the HorseID check below confirms.
        db.execSQL("INSERT INTO ZREGISTRATION (ZHORSE, ZDATE, ZTEMPERATURE, ZHUMIDITY, ZRUGTYPE, ZDOWNLOADED) VALUES (?, ?, 21.5, 60, 1, 0)",
                new Object[]{dobbinPk, readAt});

        // a beacon paired as the sync ends (registered first, so told first): only a reload lists it
        BroadcastReceiver pairing = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The beacon is written against Dobbin's local key and can only appear in
                // u60_list_holder.beacons if the dashboard's reload reads the database after this
                // runs.
                db.execSQL("INSERT INTO ZBEACON (ZNAME, ZHORSE, ZUUID) VALUES ('Tag', ?, '11:22:33:44:55:66')", new Object[]{dobbinPk});
            }
        };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(pairing, new IntentFilter("DASHBOARD_NEEDS_RELOAD"));
        open(null);
        waitForSync(now - 3600);
        TestSupport.waitFor("the dashboard's reload", () -> u60_list_holder.beacons.length() == 1);
        // Unregistered so that later broadcasts don't call a receiver that writes to this test's
        // database.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(pairing);

        Map<String, Object> serverStable = user.list("Stables").get(0);
        assertEquals("North Barn \"East\"", serverStable.get("Name"));
        // Both sides go through Sync.lastUpdate for the same instant. The app must therefore send
        // now - 10 in UTC while the default zone is Asia/Kolkata, five and a half hours ahead;
        // formatting local time under a +0000 label would put it 19800 seconds off.
        assertEquals(Sync.lastUpdate(new Date((now - 10) * 1000)), serverStable.get("LastUpdate"));
        List<String> serverHorses = new ArrayList<>();
        for (Map<String, Object> h : user.list("Horses")) serverHorses.add(h.get("ID") + " " + h.get("Name"));
        String starId = text("SELECT ZSERVERID FROM ZHORSE WHERE ZNAME = 'Star'");
        assertNotEquals("0", starId);
        // Old Tom is gone from the server, and Star was added with the id the server gave it,
        // which the app then stored in its local ZSERVERID.
        assertEquals(List.of(dobbinId + " Dobbin", starId + " Star"), serverHorses);
        // Star's local breed index 11 is sent as the breed's name, the reverse of the mapping used
        // on download.
        assertEquals("Thoroughbred", user.list("Horses").get(1).get("Breed"));
        assertEquals(1, Store.shared("Registrations").size());
        assertEquals(dobbinId, Store.shared("Registrations").get(0).get("HorseID"));
        // The server keeps the reading to whole seconds: a readAt of 5123 ms would be compared
        // with 5000.
        assertEquals(new Date(readAt / 1000 * 1000), Store.shared("Registrations").get(0).get("Date"));
        // Old Tom never had a local row; a count of zero shows that the download after the
        // deletion did not bring it back.
        assertEquals("0", text("SELECT COUNT(*) FROM ZHORSE WHERE ZNAME = 'Old Tom'"));
        // Both queues are emptied once the upload succeeds.
        assertEquals("0", text("SELECT COUNT(*) FROM ZREGISTRATION"));
        assertEquals("0", text("SELECT COUNT(*) FROM ZDELETED"));
    }

    @Test
    public void newerLastUpdateWinsInTheMerge() throws Exception {
        // Hill Barn is newer on the server (now - 60) than it will be locally (now - 3600); Low
        // Barn is newer locally (now - 600) than on the server (now - 7200).
        JSONArray stables = seed("Stables", stable("Hill Barn", 0, now - 60), stable("Low Barn", 0, now - 7200));
        long hillId = stables.getJSONObject(0).getLong("ID"), lowId = stables.getJSONObject(1).getLong("ID");
        long dobbinId = seedId("Horses", horse("Dobbin", hillId, 0, now - 60, "0"));
        // The install is stored as never synced, yet its rows already carry server ids, so each
        // record exists on both sides and LastUpdate decides which one is kept.
        signedIn(0);
        long hillPk = localStable("Hill Barn (old)", hillId, now - 3600);
        localStable("Low Barn (mine)", lowId, now - 600);
        // The horse's ZLASTUPDATE is in milliseconds: (now - 3600) * 1000 still loses to the
        // server's now - 60.
        localHorse("Dobbin (old)", dobbinId, hillPk, (now - 3600) * 1000);

        open(null);
        Map<String, String> report = waitForReport();
        assertEquals("Updated", report.get("Stable: Hill Barn"));
        // A newer local row keeps its own name and is reported with the sync_newer text rather
        // than with Updated.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sync_newer), report.get("Stable: Low Barn"));
        assertEquals("Updated", report.get("Horse: Dobbin"));
        assertEquals("Hill Barn", text("SELECT ZNAME FROM ZSTABLE WHERE ZSERVERID = ?", hillId));
        assertEquals("Low Barn (mine)", text("SELECT ZNAME FROM ZSTABLE WHERE ZSERVERID = ?", lowId));
        assertEquals("Dobbin", text("SELECT ZNAME FROM ZHORSE WHERE ZSERVERID = ?", dobbinId));
        waitForSync(0);
    }

    @Test
    public void deletionsOnEitherSideReachTheOther() throws Exception {
        // Of the two server stables, North Barn stays, and South Barn is removed through the
        // deletion queued below.
        long keptId = seedId("Stables", stable("North Barn", 0, now - 3600));
        long queuedId = seedId("Stables", stable("South Barn", 0, now - 3600));
        signedIn(now - 3600);
        localStable("North Barn", keptId, now - 7200);
        // 999 is not an id the server gave for this user, so the sync drops this row together with
        // its horse Ghost.
        long gonePk = localStable("Gone Barn", 999, now - 7200);
        localHorse("Ghost", 998, gonePk, (now - 7200) * 1000);
        // With server id 0 the stable was never uploaded, so missing from the server does not
        // delete it. Its ZLASTUPDATE of 0 falls before the last sync, so it is not uploaded
        // either, which is why the server ends with one stable.
        localStable("Never Synced", 0, 0);
        // South Barn deleted here (as a03_stable does): its row gone, the deletion queued (seconds)
        db.execSQL("INSERT INTO ZDELETED (ZSERVERID, ZTYPE, ZDATE) VALUES (?, 0, ?)", new Object[]{queuedId, now});

        open(null);
        waitForSync(now - 3600);

        assertEquals("0", text("SELECT COUNT(*) FROM ZSTABLE WHERE ZNAME = 'Gone Barn'"));
        // Ghost goes with its stable, which leaves no horse rows at all.
        assertEquals("0", text("SELECT COUNT(*) FROM ZHORSE"));
        assertEquals("1", text("SELECT COUNT(*) FROM ZSTABLE WHERE ZNAME = 'Never Synced'"));
        assertEquals("1", text("SELECT COUNT(*) FROM ZSTABLE WHERE ZNAME = 'North Barn'"));
        assertEquals(1, user.list("Stables").size());
        assertEquals(keptId, user.list("Stables").get(0).get("ID"));
    }

    @Test
    public void failedUploadKeepsTheQueue() throws Exception {
        long stableId = seedId("Stables", stable("North Barn", 0, now - 3600));
        signedIn(now - 3600);
        long stablePk = localStable("North Barn", stableId, now - 7200);
        long starPk = localHorse("Star", 0, stablePk, System.currentTimeMillis());
        // A queued horse deletion, used only to count the queue afterwards.
        db.execSQL("INSERT INTO ZDELETED (ZSERVERID, ZTYPE, ZDATE) VALUES (77, 1, ?)", new Object[]{System.currentTimeMillis()});
        db.execSQL("INSERT INTO ZREGISTRATION (ZHORSE, ZDATE, ZTEMPERATURE, ZHUMIDITY, ZRUGTYPE, ZDOWNLOADED) VALUES (?, ?, 21.5, 60, 1, 0)",
                new Object[]{starPk, System.currentTimeMillis()});
        AtomicInteger uploads = new AtomicInteger();
        // For this test the upload route counts each call and answers 500 with a plain-text body.
        StubServer.route("/apiv2/SyncDataToCloud.php", ex -> {
            uploads.incrementAndGet();
            return Reply.text(500, "The service is unavailable.");
        });
        try {
            open(null);
            TestSupport.waitFor("the upload", () -> uploads.get() == 1);
            // After the one upload, half a second of real time and an idle of the main looper give
            // the failure callback time to run, so the checks below see whatever it left.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Puts Sync's routes back in place of the failing one, even if the wait above fails.
            Sync.register();
        }
        // A failed upload must leave the sync date, Star's server id 0 and both queues as they
        // were, so that the next sync sends them again.
        assertEquals(now - 3600, prefs().getLong("last_sync_date", 0));
        assertEquals("0", text("SELECT ZSERVERID FROM ZHORSE WHERE ZNAME = 'Star'"));
        assertEquals("1", text("SELECT COUNT(*) FROM ZDELETED"));
        assertEquals("1", text("SELECT COUNT(*) FROM ZREGISTRATION"));
    }

    @Test
    public void readingTakenWhileTheUploadIsOnItsWayStaysQueued() throws Exception {
        long stableId = seedId("Stables", stable("North Barn", 0, now - 3600));
        long dobbinId = seedId("Horses", horse("Dobbin", stableId, 0, now - 3600, "0"));
        signedIn(now - 3600);
        long dobbinPk = localHorse("Dobbin", dobbinId, localStable("North Barn", stableId, now - 7200), (now - 7200) * 1000);
        db.execSQL("INSERT INTO ZREGISTRATION (ZHORSE, ZDATE, ZTEMPERATURE, ZHUMIDITY, ZRUGTYPE, ZDOWNLOADED) VALUES (?, ?, 21.5, 60, 1, 0)",
                new Object[]{dobbinPk, System.currentTimeMillis()});
        // Answers as a successful upload with an empty list, after adding a reading the app has
        // not sent.
        StubServer.route("/apiv2/SyncDataToCloud.php", ex -> {
            // the next reading comes in while the upload is on its way; the server takes the upload
            db.execSQL("INSERT INTO ZREGISTRATION (ZHORSE, ZDATE, ZTEMPERATURE, ZHUMIDITY, ZRUGTYPE, ZDOWNLOADED) VALUES (?, ?, 22.5, 61, 1, 0)",
                    new Object[]{dobbinPk, System.currentTimeMillis()});
            return Reply.ok(List.of());
        });
        try {
            open(null);
            waitForSync(now - 3600);
            // the queue is cleared on the upload's thread just after the sync date is saved
            TestSupport.waitFor("the sent reading's clear", () -> "1".equals(text("SELECT COUNT(*) FROM ZREGISTRATION")));
        } finally {
            Sync.register();
        }
        // Only the reading that was sent (21.5) is cleared; emptying the whole table would also
        // lose the 22.5 reading.
        assertEquals("22.5", text("SELECT ZTEMPERATURE FROM ZREGISTRATION"));
    }

    @Test
    public void changeThatCantBeSentKeepsTheSyncWindow() throws Exception {
        long stableId = seedId("Stables", stable("North Barn", 0, now - 3600));
        signedIn(now - 3600);
        long stablePk = localStable("North Barn", stableId, now - 7200);
        // a stable kept from before the currency column came (no currency), renamed since the last sync
        db.execSQL("UPDATE ZSTABLE SET ZNAME = 'North Barn East', ZCURRENCY = NULL, ZLASTUPDATE = ? WHERE Z_PK = ?", new Object[]{now - 10, stablePk});

        open(null);
        waitForReport();
        // The report appears first; the sleep and the idle give a late save of the sync date time
        // to happen, so the unchanged date below is not just an early read.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Keeping last_sync_date at now - 3600 leaves the renamed stable inside the next sync's
        // window.
        assertEquals(now - 3600, prefs().getLong("last_sync_date", 0));
    }

    // --- the app's side

    private a00_dashboard open(Intent intent) {
        // setup() takes the dashboard through create, start and resume; given a null intent,
        // Robolectric builds a default one.
        ActivityController<a00_dashboard> c = Robolectric.buildActivity(a00_dashboard.class, intent).setup();
        opened.add(c);
        return c.get();
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("HorsePal", Context.MODE_PRIVATE);
    }

    /** Signed in earlier (as a00_home stores it), last synced at the given epoch seconds (0: never). */
    private void signedIn(long lastSync) {
        // apply() writes to disk later, but the values are in the shared in-memory
        // SharedPreferences at once, where the dashboard reads them.
        prefs().edit().putString("access_token", Store.tokenFor(user)).putString("acctype", "U")
                .putLong("last_sync_date", lastSync).apply();
    }

    private void waitForSync(long before) {
        // The comparison is strict, so passing the date that signedIn stored waits for a new save,
        // and 0 waits for the first one.
        TestSupport.waitFor("the sync", () -> prefs().getLong("last_sync_date", 0) > before);
    }

    private static Map<String, String> waitForReport() {
        TestSupport.waitFor("the sync report", () -> reportAdapter() != null);
        Map<String, String> rows = new HashMap<>();
        // Each report row's title (text1) maps to its outcome (text2); if two rows share a title,
        // the last one wins.
        for (HashMap<String, String> item : reportAdapter().items) rows.put(item.get("text1"), item.get("text2"));
        return rows;
    }

    private static u30_1_sync_report_adapter reportAdapter() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null while the latest dialog is not an AlertDialog listing this adapter, such as before
        // the report appears or while another dialog is the latest.
        if (!(d instanceof AlertDialog) || ((AlertDialog) d).getListView() == null) return null;
        Object a = ((AlertDialog) d).getListView().getAdapter();
        return a instanceof u30_1_sync_report_adapter ? (u30_1_sync_report_adapter) a : null;
    }

    private long localStable(String name, long serverId, long lastUpdateSeconds) {
        // A stable row with fixed fields, ZLASTUPDATE in seconds and ZUSERID holding the user's id
        // as text; insertOrThrow returns the new Z_PK.
        ContentValues v = new ContentValues();
        v.put("ZNAME", name);
        v.put("ZADDRESS", "Lane 1");
        v.put("ZLATITUDE", "52.1");
        v.put("ZLONGITUDE", "-1.2");
        v.put("ZSIZE", 12);
        v.put("ZCURRENCY", "EUR");
        v.put("ZUSERID", String.valueOf(user.id));
        v.put("ZSERVERID", serverId);
        v.put("ZLASTUPDATE", lastUpdateSeconds);
        return db.insertOrThrow("ZSTABLE", null, v);
    }

    /** A horse row as a04_horse_l writes it (ZLASTUPDATE in ms). */
    private long localHorse(String name, long serverId, long stablePk, long lastUpdateMs) {
        ContentValues v = new ContentValues();
        v.put("ZNAME", name);
        v.put("ZSERVERID", serverId);
        v.put("ZSTABLE", stablePk);
        v.put("ZLASTUPDATE", lastUpdateMs);
        // The other columns get 0 or an empty string, so a horse made here has breed index 0
        // unless a test updates it.
        for (String k : new String[]{"ZBREED", "ZROLE", "ZYOB", "ZCONDITION", "ZHEIGHT", "ZRUGTYPE", "ZCOLOUR", "ZISCLIPPED", "ZISPONY"}) v.put(k, 0);
        for (String k : new String[]{"ZPETNAME", "ZPASSPORTNUMBER", "ZRFID", "ZBREEDDAD", "ZBREEDMOM", "ZBREEDGRANPADAD",
                "ZBREEDGRANMADAD", "ZBREEDGRANPAMOM", "ZBREEDGRANMAMOM", "ZIMMAGINE"}) v.put(k, "");
        return db.insertOrThrow("ZHORSE", null, v);
    }

    private String text(String sql, Object... args) {
        String[] a = new String[args.length];
        // rawQuery binds only strings, so each argument goes in as its String.valueOf.
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        try (Cursor c = db.rawQuery(sql, a)) {
            // The first column of the first row, or null when the query returns no row; a COUNT
            // query always returns one row.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    // --- the server's side, filled as another device of the user uploads (SyncDataToCloud)

    /** UTC as the app sends it: "yyyy-MM-dd HH:mm:ss +0000". */
    private static String sent(long seconds) {
        // The "+0000" is literal text in the pattern, so the UTC zone set on the format is what
        // makes it true whatever the default zone is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss +0000", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(seconds * 1000));
    }

    private static String stable(String name, long id, long lastUpdate) {
        // Built by joining strings, with the time formatted by sent and the ID as text; the tests
        // pass ID 0 for a record the server has not numbered yet.
        return "{\"Name\":\"" + name + "\",\"Address\":\"Lane 1\",\"Latitude\":\"52.1\",\"Longitude\":\"-1.2\",\"Size\":\"12\","
                + "\"Currency\":\"EUR\",\"LastUpdate\":\"" + sent(lastUpdate) + "\",\"ID\":\"" + id + "\"}";
    }

    private static String horse(String name, long stableId, long id, long lastUpdate, String beacon) {
        return "{\"Name\":\"" + name + "\",\"Breed\":\"Thoroughbred\",\"StableID\":\"" + stableId + "\",\"PetName\":\"\",\"StableName\":\"\","
                + "\"StableAddress\":\"\",\"BeaconName\":\"Tag\",\"BeaconUUID\":\"" + beacon + "\",\"PassportNumber\":\"P1\","
                + "\"RFID\":\"R1\",\"YOB\":\"2010\",\"DateOfBirth\":\"null\",\"Weight\":\"0\",\"Condition\":\"2\",\"Height\":\"160\","
                + "\"LastUpdate\":\"" + sent(lastUpdate) + "\",\"Role\":\"1\",\"ID\":\"" + id + "\",\"BreedDad\":\"\","
                + "\"BreedGranPaDad\":\"\",\"BreedGranMaDad\":\"\",\"BreedMom\":\"\",\"BreedGranPaMom\":\"\",\"BreedGranMaMom\":\"\","
                + "\"RugType\":\"1\",\"Color\":\"1\",\"DateOfDeath\":\"null\"}";
    }

    private JSONArray seed(String section, String... records) throws Exception {
        // Wraps the records in a single section, such as {"Stables":[...]}, and posts them as one
        // upload.
        return upload("{\"" + section + "\":[" + String.join(",", records) + "]}");
    }

    private long seedId(String section, String record) throws Exception {
        // The ID the server assigned to the first record, read from the reply.
        return seed(section, record).getJSONObject(0).getLong("ID");
    }

    private JSONArray upload(String json) throws Exception {
        // Signed with this user's bearer token, so the server files the records under this user,
        // where user.list reads them.
        Request request = new Request.Builder().url("https://sync.example/apiv2/SyncDataToCloud.php")
                .addHeader("Authorization", "bearer " + Store.tokenFor(user))
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Any status other than 200 fails the test at once; the body is the array of records
            // with their IDs.
            assertEquals(200, response.code());
            return new JSONArray(response.body().string());
        }
    }
}

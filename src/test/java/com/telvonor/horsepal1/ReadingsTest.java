/*
 * Drives the beacon-reading screen a15_read_beacons, the horse lists in a01_tabelle and the graph
 * in a14_graph under Robolectric, against the stub server, with Robolectric's Bluetooth shadows
 * acting as the beacons. setUp resets the server and opens the app's own SQLite file, so rows
 * inserted here are the rows the screens read. It also enables the adapter, grants coarse location
 * and registers the binder a15 gets when it binds u90_BluetoothLeService. A typical test calls
 * signIn, seeds synced horses with horses(), and may seed a last reading with lastLocalReading. It
 * then plays Beacon objects through readOne, or through startReading, inRange and readUntilDone.
 * Assertions read the report ListView, each beacon's slotsAsked, the local ZREGISTRATION table and
 * the server's shared Registrations.
 */
package com.telvonor.horsepal1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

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
import org.robolectric.shadows.ShadowLooper;

import stubserver.Horses;
import stubserver.Reply;
import stubserver.Store;
import stubserver.StubServer;

/**
 * Reading beacons (one horse, all from the dashboard), a horse's readings list and graph, against the
 * stub server; Robolectric's Bluetooth shadows play the beacons.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingsTest {

    /**
     * UUID of the primary GATT service each Beacon exposes; SLOTS is the only characteristic it
     * holds.
     */
    static final UUID SERVICE = UUID.fromString("0000ff80-0000-1000-8000-00805f9b34fb");
    /**
     * The characteristic a15 writes a two-byte slot number to and then reads a four-byte reading
     * from.
     */
    static final UUID SLOTS = UUID.fromString("0000ff90-0000-1000-8000-00805f9b34fb");

    Application app;
    SQLiteDatabase db;
    BluetoothAdapter adapter;
    /**
     * The a15 controller currently open; launch destroys it before building the next one.
     */
    ActivityController<a15_read_beacons> open;
    /**
     * Captured when each test instance is built, before any test changes it; restoreZone puts it
     * back because the JVM default zone outlives a single test.
     */
    final TimeZone zone = TimeZone.getDefault();

    @BeforeClass
    public static void startBackend() {
        // Started once per class; setUp resets its state before each test instead of restarting
        // it.
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        StubServer.reset();
        // Warms the TLS and HTTP classes, so that the screens' 2-second speed test times the network, not class loading.
        new OkHttpClient().newCall(new Request.Builder().url("https://api.example/apiv2/speed.txt").build()).execute().close();
        app = RuntimeEnvironment.getApplication();
        // Same name and version the app uses, so this handle and the screens share one database.
        db = new u00_sql_helper(app, "HorsePal.sqlite", 1).getWritableDatabase();
        // What the dashboard's load gives while the server has no readings.
        u60_list_holder.last_registrations = new JSONArray();
        // Bluetooth on and location granted, so a15 scans without asking;
        // bluetoothRequestAnswerEndsOrStartsTheRead turns both off to exercise the prompts.
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The host binds a15 to the service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, u90_BluetoothLeService.class),
                Robolectric.buildService(u90_BluetoothLeService.class).create().get().onBind(null));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Horses in the cloud (server ids 41, 42, ... in stable 1), each paired there with its beacon
     * (C0:FF:EE:00:00:01, ...), as the hub's sync stores them; their pks. Signed in or out as before.
     */
    int[] horses(String... names) {
        // Limits are stored in tenths: 280 and 320 are 28.0 and 32.0 °C, and 400 is 40.0 %, which
        // the alert and graph tests compare against.
        Store.User user = TestSupport.inTheCloud(names);
        // the user's limits, which the sync brings: those the screens read when none are stored
        user.settings.putAll(Map.of("TemperatureLowerLimit", "280", "TemperatureUpperLimit", "320", "HumidityLowerLimit", "400"));
        // Server id 41 + i is paired with the MAC ending in 0(i + 1); for example i = 0 gives 41
        // and C0:FF:EE:00:00:01. The single-digit suffix holds only up to nine names.
        for (int i = 0; i < names.length; i++) Horses.pairBeacon(41 + i, "C0:FF:EE:00:00:0" + (i + 1), "HP-" + names[i]);
        TestSupport.syncFromTheHub(user);
        int[] pks = new int[names.length];
        // Local pks exist only after the sync, so this lookup must follow syncFromTheHub.
        for (int i = 0; i < names.length; i++) pks[i] = u70_utility.getHorsePKFromServerID(41 + i);
        return pks;
    }

    /** The horse's last reading kept on this device, as a15 stores one. */
    void lastLocalReading(int horsePk, long minutesAgo) {
        ContentValues r = new ContentValues();
        r.put("ZTEMPERATURE", 30f);
        r.put("ZHUMIDITY", 50f);
        // ZDATE in milliseconds. The extra second makes a reading "15 minutes ago" slightly more
        // than 15 minutes old, so whole-quarter counts such as 15 → 1 slot are not on a boundary.
        r.put("ZDATE", System.currentTimeMillis() - minutesAgo * 60000 - 1000);
        r.put("ZRUGTYPE", 1);
        r.put("ZHORSE", horsePk);
        db.insert("ZREGISTRATION", null, r);
    }

    void signIn() {
        Store.User user = Store.userByEmail("rider@stable.test");
        // Reuses the user if one exists, so signing in again after a sign-out
        // (readingsListShowsLocalAndServerReadings) adds no second user.
        user = user != null ? user : Store.addUser("rider@stable.test", "Hay-2026", null);
        // The screens read the token and email from the "HorsePal" preferences; apply updates the
        // in-memory preferences at once, so a screen opened next sees them.
        app.getSharedPreferences("HorsePal", Context.MODE_PRIVATE).edit().putString("access_token", Store.tokenFor(user))
                .putString("user_email", user.email).apply();
    }

    /** Plays one beacon: its scan result, its GATT service, and a reading {temperature, humidity in tenths} per slot. */
    final class Beacon {
        final BluetoothDevice device;
        /**
         * Every slot number written to the characteristic, in order; tests check its size and its
         * first and last elements.
         */
        final List<Integer> slotsAsked = new ArrayList<>();

        /**
         * reading maps a slot number to {temperature, humidity} in tenths; for example {300, 500}
         * is 30.0 °C and 50.0 %.
         */
        Beacon(String mac, IntFunction<int[]> reading) {
            device = adapter.getRemoteDevice(mac);
            // A MAC is 17 characters, so substring(15) keeps the last two hex digits:
            // "C0:FF:EE:00:00:01" gives the name "HP 01", which the report rows show.
            shadowOf(device).setName("HP " + mac.substring(15));
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(SLOTS,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0) {
                byte[] reply;

                @Override
                public boolean setValue(byte[] slot) {
                    // Decodes the write as a big-endian unsigned 16-bit number; for example bytes
                    // 0x01, 0x20 give 288. Masking with 0xff stops a byte above 127 from
                    // sign-extending.
                    slotsAsked.add(((slot[0] & 0xff) << 8) | (slot[1] & 0xff));
                    int[] r = reading.apply(slotsAsked.get(slotsAsked.size() - 1));
                    // Both values are sent as big-endian 16-bit pairs; for example 335 becomes
                    // 0x01, 0x4F and 500 becomes 0x01, 0xF4. Values must fit in 16 bits.
                    reply = new byte[] {(byte) (r[0] >> 8), (byte) r[0], (byte) (r[1] >> 8), (byte) r[1]};
                    return true;
                }

                @Override
                public byte[] getValue() {
                    // Null until the first write, so a read before any slot is written gets no
                    // bytes.
                    return reply;
                }
            });
            // On connect, the service is made discoverable and the connection is announced through
            // the main looper, so it arrives on a later looper pass rather than inside the connect
            // call. silentBeaconTimesOut... replaces this interceptor with one that does nothing.
            shadowOf(device).setGattConnectionInterceptor(gatt -> {
                shadowOf(gatt).addDiscoverableService(service);
                new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(mac));
            });
        }

        void inRange() {
            // Iterates over a copy, so a callback that stops the scan during delivery does not
            // change the list being walked. With no scan running the beacon goes unseen, which is
            // why startReading waits for a callback first.
            for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                // RSSI -60, timestamp 0, and no scan record.
                callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0));
            }
        }
    }

    /** Opens a15, closing the one opened before (its receiver would hear this one's beacon too). */
    a15_read_beacons launch(Intent intent) {
        if (open != null) open.pause().stop().destroy();
        // setup runs create, start and resume, so a15 has already begun its network check and scan
        // when this returns.
        open = Robolectric.buildActivity(a15_read_beacons.class, intent).setup();
        return open.get();
    }

    a15_read_beacons startReading(Intent intent) {
        a15_read_beacons a15 = launch(intent);
        // isPoorNetwork turning false marks the end of the speed test; the second wait ensures
        // inRange has a scan callback to deliver to.
        TestSupport.waitFor("the network check", () -> !a15.isPoorNetwork);
        TestSupport.waitFor("the scan", () -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        return a15;
    }

    /** One horse's read, as the horses list's monitor button opens it. */
    a15_read_beacons readOne(int horsePk, Beacon beacon) {
        a15_read_beacons a15 = startReading(new Intent(app, a15_read_beacons.class)
                .putExtra("IS_SINGLE_READ", true).putExtra("HORSE_PK", horsePk));
        beacon.inRange();
        readUntilDone(a15, 1);
        return a15;
    }

    /** Lets each found beacon connect and be read, then waits for its upload to end. */
    static void readUntilDone(a15_read_beacons a15, int beacons) {
        for (int done = 1; done <= beacons; done++) {
            // Each round advances the main looper clock two seconds, so posted connection and GATT
            // steps run. It then waits until n rows have a state (the second "|" field) other than
            // Waiting or Reading; for example, beacons = 2 ends once two rows read Completed, Not
            // signed in or similar.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            final int n = done;
            TestSupport.waitFor("beacon " + n, () -> report(a15).stream()
                    .map(s -> s.split("\\|")[1]).filter(s -> !s.equals("Waiting") && !s.equals("Reading")).count() >= n);
        }
    }

    /** The report rows as shown: "beacon|state|message". */
    static List<String> report(a15_read_beacons a15) {
        ListView list = a15.findViewById(R.id.a15_lst_report);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh row view for each position (null convertView), so the texts are exactly what
            // the adapter binds.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.r15_lbl_beacon)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.r15_lbl_state)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.r15_lbl_message)).getText());
        }
        return rows;
    }

    static List<Map<String, Object>> stored(long horseId) {
        List<Map<String, Object>> found = new ArrayList<>();
        // Filters by the server's HorseID, not the local pk.
        for (Map<String, Object> r : Store.shared("Registrations")) if ((Long) r.get("HorseID") == horseId) found.add(r);
        return found;
    }

    @Test
    public void oneHorseBeaconIsReadSavedUploadedAndAlerts() {
        // Thread-safe, because the route runs on the stub server's thread while the test thread
        // reads the list.
        List<String> debugReports = new CopyOnWriteArrayList<>();
        StubServer.route("/dev/test.php", ex -> {
            debugReports.add(ex.http.getRequestURI().getRawQuery());
            return Reply.text(200, "");
        });
        // a phone set to a zone other than UTC, half an hour off the quarters
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        signIn();
        int pk = horses("Comet")[0];
        // Slot 1 is asked last and is the newest; its 33.5 °C is above the 32.0 °C upper limit, so
        // the row reports an alert while all other slots stay at 30.0 °C.
        Beacon beacon = new Beacon("C0:FF:EE:00:00:01", slot -> slot == 1 ? new int[] {335, 500} : new int[] {300, 500});
        a15_read_beacons a15 = readOne(pk, beacon);

        assertEquals(List.of("HP 01 linked to Comet|Completed|Some readings are outside the comfort zone"), report(a15));
        // With no local reading the read asks all 288 slots, from 288 down to 1. That is three
        // days of quarter hours (3 × 96).
        assertEquals(List.of(288, 288, 1), List.of(beacon.slotsAsked.size(), beacon.slotsAsked.get(0), beacon.slotsAsked.get(287)));
        List<Map<String, Object>> uploaded = stored(41);
        assertEquals(288, uploaded.size());
        // 335 tenths becomes 33.5, and the 288th uploaded row is slot 1.
        assertEquals(List.of(33.5, 50.0), List.of(uploaded.get(287).get("Temperature"), uploaded.get(287).get("Humidity")));
        // the newest slot's quarter hour began 15 to 30 minutes ago
        long minutesAgo = (System.currentTimeMillis() - ((Date) uploaded.get(287).get("Date")).getTime()) / 60000;
        assertTrue(minutesAgo + " minutes ago", minutesAgo >= 15 && minutesAgo <= 30);
        assertEquals(0, u05_cursor_helper.get_horse_local_registrations(db, pk).length()); // uploaded rows leave the device
        TestSupport.waitFor("the report rows' debug reports", () -> !debugReports.isEmpty());
        // Each captured query must not contain the email's local part.
        for (String report : debugReports) assertTrue(report, !report.contains("rider")); // not the user's email
    }

    @Test
    public void secondReadRightAfterAsksOnlyTheNewSlotAndTheHorsesListShowsIt() {
        signIn();
        int pk = horses("Comet")[0];
        // First read, signed in, so all 288 slots are uploaded.
        readOne(pk, new Beacon("C0:FF:EE:00:00:01", slot -> new int[] {300, 500}));
        // Same MAC with new values, so the horses list can only show 21.5 °C if the second read
        // was stored.
        Beacon second = new Beacon("C0:FF:EE:00:00:01", slot -> new int[] {215, 655});
        readOne(pk, second);

        // the quarter hour since the first read's newest slot (two when that slot ended just before a quarter)
        assertTrue(second.slotsAsked.size() + " slots asked", second.slotsAsked.size() <= 2);
        // The horses list of the stable whose server id is 1, where horses() places Comet.
        a01_tabelle list = Robolectric.buildActivity(a01_tabelle.class, new Intent(app, a01_tabelle.class)
                .putExtra("STABLE_PK", u70_utility.getStablePKFromServerID(1))).setup().get();
        View row = list.listView.getAdapter().getView(0, null, list.listView);
        assertEquals("21.5\u00B0C", ((TextView) row.findViewById(R.id.r00_lbl_temperature)).getText().toString());
    }

    @Test
    public void noBeaconFoundShowsItsMessage() {
        // Not signed in; that makes no difference here because no beacon ever answers.
        int pk = horses("Comet")[0];
        a15_read_beacons a15 = startReading(new Intent(app, a15_read_beacons.class)
                .putExtra("IS_SINGLE_READ", true).putExtra("HORSE_PK", pk));
        // Ten seconds with no scan result lets the scan end with nothing found and show its
        // dialog.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.LBL_READ_BEACONS_NO_DEVICES_FOUND), message.getText().toString());
        // The dialog's positive button; the idle lets the click's handling finish before
        // isFinishing is checked.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a15.isFinishing());
    }

    @Test
    public void dashboardReadsAllBeaconsWithDonutProgressAndKeepsThemSignedOut() {
        int[] pks = horses("Comet", "Dancer");
        int pk1 = pks[0], pk2 = pks[1];
        // Dancer's reading is 60 minutes and 1 second old, so four new quarter slots are due,
        // while Comet, with no local reading, gets all 288.
        lastLocalReading(pk2, 60);
        a00_dashboard dashboard = Robolectric.buildActivity(a00_dashboard.class).setup().get();
        dashboard.findViewById(R.id.a11_btn_read_beacons).performClick();
        // The dashboard's button starts a15; its started intent is reused to open a15 here.
        a15_read_beacons a15 = startReading(shadowOf(dashboard).getNextStartedActivity());
        new Beacon("C0:FF:EE:00:00:01", slot -> new int[] {300, 500}).inRange();
        new Beacon("C0:FF:EE:00:00:02", slot -> new int[] {290, 450}).inRange();
        new Beacon("C0:FF:EE:00:00:09", slot -> new int[] {290, 450}).inRange(); // no horse's beacon
        // Ten seconds covers the scan window; the donut must be visible before the reads finish.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, a15.donutProgress.getVisibility());
        readUntilDone(a15, 2);

        // Signed out, both horses' rows keep their readings on the device with this message.
        String kept = "|Not signed in|" + app.getString(R.string.READ_BEACONS_USER_NOT_LOGGED_IN_MESSAGE);
        assertTrue(report(a15).containsAll(List.of("HP 01 linked to Comet" + kept, "HP 02 linked to Dancer" + kept)));
        assertEquals(288, DatabaseUtils.queryNumEntries(db, "ZREGISTRATION", "ZHORSE = " + pk1));
        // The seeded reading plus the four new slots.
        assertEquals(1 + 4, DatabaseUtils.queryNumEntries(db, "ZREGISTRATION", "ZHORSE = " + pk2));
        assertEquals(4, a15.donutProgress.getMax()); // the last beacon's slots
    }

    @Test
    public void readingsListShowsLocalAndServerReadings() {
        signIn();
        int pk = horses("Comet")[0];
        Beacon beacon = new Beacon("C0:FF:EE:00:00:01", slot -> new int[] {300, 500});
        readOne(pk, beacon);
        // Signs out, so the second read keeps its rows on the device instead of uploading them.
        app.getSharedPreferences("HorsePal", Context.MODE_PRIVATE).edit().remove("access_token").apply();
        Beacon second = new Beacon("C0:FF:EE:00:00:01", slot -> new int[] {215, 655});
        assertEquals(List.of("HP 01 linked to Comet|Not signed in|The readings are kept on this device. Sign in to upload them."),
                report(readOne(pk, second)));
        // Signs back in so the list can fetch the uploaded readings from the server.
        signIn();

        a01_tabelle list = Robolectric.buildActivity(a01_tabelle.class, new Intent(app, a01_tabelle.class)
                .putExtra("HORSE_PK", pk).putExtra("ID_TABELLA", 301)).setup().get();
        // The rows left on the device are those from the signed-out second read.
        long kept = DatabaseUtils.queryNumEntries(db, "ZREGISTRATION", "ZHORSE = " + pk); // the slots since the upload
        // The list shows the local rows first, then the 288 server rows from the first read.
        TestSupport.waitFor("the server's readings", () -> list.listView.getAdapter().getCount() == kept + 288);
        View local = list.listView.getAdapter().getView(0, null, list.listView);
        assertEquals("21.5°C", ((TextView) local.findViewById(R.id.r03_lbl_temperature)).getText().toString());
        assertEquals("65.5%", ((TextView) local.findViewById(R.id.r03_lbl_humidity)).getText().toString());
        // Index kept is the first server row, from the signed-in first read at 30.0 °C.
        View server = list.listView.getAdapter().getView((int) kept, null, list.listView);
        assertEquals("30.0°C", ((TextView) server.findViewById(R.id.r03_lbl_temperature)).getText().toString());
        assertEquals(app.getResources().getStringArray(R.array.rug_types)[1],
                ((TextView) server.findViewById(R.id.r03_lbl_rug_type)).getText().toString());

        // In Fahrenheit the limits keep their tenths: 30.0 °C is below a lower limit of 30.5 °C.
        app.getSharedPreferences("HorsePal", Context.MODE_PRIVATE).edit().putString("TemperatureScale", "1").putString("TemperatureLowerLimit", "305").apply();
        // TemperatureScale "1" shows Fahrenheit: 30.0 °C × 9/5 + 32 = 86.0 °F, while the lower
        // limit of 30.5 °C is 86.9 °F, so the value is flagged.
        a01_tabelle inF = Robolectric.buildActivity(a01_tabelle.class, new Intent(app, a01_tabelle.class)
                .putExtra("HORSE_PK", pk).putExtra("ID_TABELLA", 301)).setup().get();
        TestSupport.waitFor("the server's readings", () -> inF.listView.getAdapter().getCount() == kept + 288);
        TextView serverF = inF.listView.getAdapter().getView((int) kept, null, inF.listView).findViewById(R.id.r03_lbl_temperature);
        assertEquals("86.0°F", serverF.getText().toString());
        assertEquals(Color.parseColor("#1E88E5"), serverF.getCurrentTextColor());
    }
    /** The graph as the horses list's graphs button opens it, once today's readings are drawn. */
    CombinedChart graph(long horseId) {
        // An empty ITEMS extra, the rug type at index 1 and server id horseId as a string.
        a14_graph a14 = Robolectric.buildActivity(a14_graph.class, new Intent(app, a14_graph.class).putExtra("ITEMS", "")
                .putExtra("HORSE_NAME", "Comet").putExtra("HORSE_ID", String.valueOf(horseId))
                .putExtra("HORSE_RUG_WEIGHT", app.getResources().getStringArray(R.array.rug_types)[1])).setup().get();
        // Kept so the wait below can tell whether a newer dialog replaced the loading one.
        Dialog loading = ShadowDialog.getLatestDialog();
        // Moves the looper clock past the 2-second speed test.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        CombinedChart chart = a14.findViewById(R.id.chart1);
        // today may still have no full hour (just after midnight): the chart then stays empty and says so
        TestSupport.waitFor("today's readings", () -> chart.getData() != null || ShadowDialog.getLatestDialog() != loading);
        return chart;
    }

    static ILineDataSet temperatures(CombinedChart chart) {
        // The first line data set whose label starts with "Temperature"; get() throws if there is
        // none.
        return chart.getData().getLineData().getDataSets().stream()
                .filter(set -> set.getLabel().startsWith("Temperature")).findFirst().get();
    }

    /** The horse's stored full-hour readings from that many days back (by date) until now. */
    static long fullHoursSince(long horseId, int days) {
        // Formats in UTC as date plus minute, so a " 00" suffix marks a reading taken on a full
        // hour.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd mm", Locale.ROOT);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Start date in the default zone. Dates formatted as yyyy-MM-dd sort as strings, so
        // compareTo >= 0 means that day or later; for example, days = 1 counts full hours dated
        // yesterday or today.
        String start = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - days * 24L * 3600 * 1000));
        return stored(horseId).stream().map(r -> utc.format((Date) r.get("Date")))
                .filter(d -> d.endsWith(" 00") && d.compareTo(start) >= 0).count();
    }

    @Test
    public void graphShowsTodayYesterdayThreeAndSevenDaysWithLimitLines() {
        signIn();
        readOne(horses("Comet")[0], new Beacon("C0:FF:EE:00:00:01", slot -> new int[] {300, 500}));
        CombinedChart chart = graph(41);
        a14_graph a14 = (a14_graph) chart.getContext();
        // When the chart has no data (just after midnight), the expected count is 0.
        assertEquals(fullHoursSince(41, 0), chart.getData() == null ? 0 : temperatures(chart).getEntryCount());
        // Each pair is a period button and its number of days back.
        int[][] periods = {{R.id.a14_btn_yesterday, 1}, {R.id.a14_btn_3_days, 3}, {R.id.a14_btn_7_days, 7}};
        for (int[] period : periods) {
            CombinedData shown = chart.getData();
            a14.onSegmentGraphClick(a14.findViewById(period[0]));
            // Waits for the chart's data object to be replaced, not merely changed.
            TestSupport.waitFor("the period's readings", () -> chart.getData() != shown);
            assertEquals(fullHoursSince(41, period[1]), temperatures(chart).getEntryCount());
        }
        // The 288 quarter slots read span 72 hours, so the 7-day view holds all 72 full hours.
        assertEquals(72, temperatures(chart).getEntryCount());
        // Seconds are not cleared, so the match below allows three minutes (180000 ms) either side
        // of midnight.
        Calendar midnight = Calendar.getInstance(); // yesterday's 00:00 reading
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.add(Calendar.DATE, -1);
        Set<String> labels = new HashSet<>();
        String midnightLabel = null;
        for (int i = 0; i < 72; i++) {
            Entry e = temperatures(chart).getEntryForIndex(i);
            String label = chart.getXAxis().getValueFormatter().getFormattedValue(e.getX(), chart.getXAxis());
            labels.add(label);
            if (Math.abs(e.getX() - midnight.getTimeInMillis()) < 180000) midnightLabel = label;
        }
        assertTrue(midnightLabel, midnightLabel.endsWith(" 00:00"));
        assertEquals(72, labels.size()); // each full hour under its own
        List<Float> limits = new ArrayList<>();
        for (LimitLine line : chart.getAxisLeft().getLimitLines()) limits.add(line.getLimit());
        // Temperature limits 28 and 32 °C, humidity limits 40 and 60 %.
        assertTrue(limits.containsAll(List.of(28f, 32f, 40f, 60f)));
        assertTrue(chart.getAxisLeft().getLimitLines().stream().anyMatch(l -> l.getLabel().equals("Current Rug Type: "
                + app.getResources().getStringArray(R.array.rug_types)[1])));
        assertEquals(3600 * 1000f, chart.getXAxis().getGranularity(), 0f); // one hour of x values in milliseconds
    }

    @Test
    public void fahrenheitGraphScalesItsAxisToThePlottedValues() {
        signIn();
        // 305 tenths is 30.5 °C, plotted as 86.9 °F.
        readOne(horses("Comet")[0], new Beacon("C0:FF:EE:00:00:01", slot -> new int[] {305, 500}));
        app.getSharedPreferences("HorsePal", Context.MODE_PRIVATE).edit().putString("TemperatureScale", "1").apply();
        CombinedChart chart = graph(41);
        CombinedData today = chart.getData();
        ((a14_graph) chart.getContext()).onSegmentGraphClick(((a14_graph) chart.getContext()).findViewById(R.id.a14_btn_7_days));
        TestSupport.waitFor("the week's readings", () -> chart.getData() != today);

        assertEquals(86.9f, temperatures(chart).getEntryForIndex(0).getY(), 0.01f); // 30.5 °C
        // 82.4 and 89.6 are the 28 and 32 °C limits in °F; the humidity limits of 40 and 60 stay
        // as they are.
        List<Float> shown = new ArrayList<>(List.of(82.4f, 89.6f, 40f, 60f)); // the limits in °F and the humidity limits
        for (ILineDataSet set : chart.getData().getLineData().getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) shown.add(set.getEntryForIndex(i).getY());
        }
        for (float y : shown) {
            // Every limit line and plotted value must fit inside the left axis range.
            assertTrue(y + " on the axis", y >= chart.getAxisLeft().getAxisMinimum() && y <= chart.getAxisLeft().getAxisMaximum());
        }
    }

    @Test
    public void graphOpenedWithReadingsLetsTheUserBackOutWhenTheSpeedTestTimesOut() {
        signIn();
        // One reading passed in directly, so the graph has data before any network answer.
        String items = "[{\"RegistrationDate\":\"2026-01-15T10:00:00\",\"Temperature\":\"28.5\",\"Humidity\":\"50\"}]";
        a14_graph a14;
        synchronized (Store.class) { // the server answers nothing meanwhile: the speed test times out
            a14 = Robolectric.buildActivity(a14_graph.class, new Intent(app, a14_graph.class).putExtra("ITEMS", items)
                    .putExtra("HORSE_NAME", "Comet").putExtra("HORSE_ID", "41")
                    .putExtra("HORSE_RUG_WEIGHT", app.getResources().getStringArray(R.array.rug_types)[1])).setup().get();
            // Advances past the 2-second speed test while no answer can arrive.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        }
        Dialog loading = ShadowDialog.getLatestDialog();
        // Backing out is only checked once the dialog has closed and canGoBack has been set.
        TestSupport.waitFor("the loading dialog to close", () -> !loading.isShowing() && a14.canGoBack);
        a14.onBackPressed();
        assertTrue(a14.isFinishing());
    }

    @Test
    public void alertRuleFlagsOnlyReadingsBeyondTheLimits() {
        signIn();
        // Pairs in tenths. Index 0 and 1 sit exactly on the limits (28.0 °C with 40.0 %, 32.0 °C
        // with 60.0 %). Indexes 2 to 5 each cross one limit by a tenth: 27.9 °C, 32.1 °C, 39.9 %
        // and 60.1 %.
        int[][] readings = {{280, 400}, {320, 600}, {279, 500}, {321, 500}, {300, 399}, {300, 601}};
        int[] pks = horses("H1", "H2", "H3", "H4", "H5");
        // No extras: reads every horse's beacon, as the dashboard does.
        a15_read_beacons a15 = startReading(new Intent(app, a15_read_beacons.class));
        for (int b = 1; b <= 5; b++) {
            // A reading 30 minutes old means slots 2 and 1 are asked.
            lastLocalReading(pks[b - 1], 30);
            // H1's beacon returns index 0 for slot 2 and index 1 for slot 1, so both limit pairs
            // are checked. Beacon b from 2 to 5 returns index b for both slots.
            int[] first = readings[b == 1 ? 0 : b], last = readings[b == 1 ? 1 : b];
            new Beacon("C0:FF:EE:00:00:0" + b, slot -> slot == 2 ? first : last).inRange();
        }
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        readUntilDone(a15, 5);

        List<String> rows = report(a15);
        assertTrue(rows.contains("HP 01 linked to H1|Completed|No alerts")); // at the limits: 28.0-32.0 °C, 40.0-60.0 %
        for (int b = 2; b <= 5; b++) {
            assertTrue(rows.contains("HP 0" + b + " linked to H" + b + "|Completed|Some readings are outside the comfort zone"));
        }
    }

    @Test
    public void silentBeaconTimesOutOnceAndTheReadEndsWithTheLastBeacon() {
        int[] pks = horses("H1", "H2");
        lastLocalReading(pks[0], 30);
        // Only one second old, so H2's beacon is due no slot and completes without an alert.
        lastLocalReading(pks[1], 0); // read just now: no slot to ask
        a15_read_beacons a15 = startReading(new Intent(app, a15_read_beacons.class));
        Beacon silent = new Beacon("C0:FF:EE:00:00:01", slot -> new int[] {300, 500});
        shadowOf(silent.device).setGattConnectionInterceptor(gatt -> { }); // never connects
        silent.inRange();
        new Beacon("C0:FF:EE:00:00:02", slot -> new int[] {300, 500}).inRange();
        // Sixty seconds covers the scan, the silent beacon's timeout and the second beacon's read.
        ShadowLooper.idleMainLooper(10 + 20 + 30, TimeUnit.SECONDS); // the scan, the silent beacon's timeout, and on

        assertEquals(Set.of("HP 01 linked to H1|Timed out|" + app.getString(R.string.READ_BEACONS_BEACON_TIMEOUT_MESSAGE),
                "HP 02 linked to H2|Completed|" + app.getString(R.string.READ_BEACONS_NO_ALERTS)), new HashSet<>(report(a15)));
    }

    @Test
    public void slotCountRuleCountsQuarterHoursSinceTheLastReadingUpToThreeDays() {
        int pk = horses("Comet")[0];
        // {minutes since the last reading, slots due}: 14 → 0, 15 → 1, 110 → 7 (110 / 15 = 7.3),
        // 3180 → 212, and 5760 → 384, capped at 288.
        long[][] cases = {{14, 0}, {15, 1}, {110, 7}, {(2 * 24 + 5) * 60, 212}, {4 * 24 * 60, 288}};
        for (long[] c : cases) {
            // Clears all rows so each case starts from its single seeded reading.
            db.delete("ZREGISTRATION", null, null);
            lastLocalReading(pk, c[0]);
            Beacon beacon = new Beacon("C0:FF:EE:00:00:01", slot -> new int[] {300, 500});
            readOne(pk, beacon);
            // Slots are asked from the count down to 1, so the first slot asked equals the count.
            assertEquals(c[0] + " minutes", c[1], beacon.slotsAsked.isEmpty() ? 0 : (int) beacon.slotsAsked.get(0));
            assertEquals(c[1], beacon.slotsAsked.size());
        }
    }

    @Test
    public void uploadTimeoutMovesOnOnceAndSaysSo() throws InterruptedException {
        signIn();
        int pk = horses("Comet")[0];
        // 30 minutes, so two slots are read and sent in one upload.
        lastLocalReading(pk, 30);
        a15_read_beacons a15 = startReading(new Intent(app, a15_read_beacons.class)
                .putExtra("IS_SINGLE_READ", true).putExtra("HORSE_PK", pk));
        new Beacon("C0:FF:EE:00:00:01", slot -> new int[] {300, 500}).inRange();
        synchronized (Store.class) { // the server answers nothing meanwhile
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // connected, slots read, upload sent
            // The sleeps give the upload's background thread real time to run, since idling the
            // looper only advances its clock.
            Thread.sleep(1000);
            ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS); // no answer in 20 s: the upload is cancelled
            Thread.sleep(1000);
        }
        // After the lock is released, runs whatever the failed upload posted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("HP 01 linked to Comet|Connection timed out|"
                + app.getString(R.string.READ_BEACONS_CONNECTION_TIMEOUT_MESSAGE)), report(a15));
    }

    @Test
    public void bluetoothRequestAnswerEndsOrStartsTheRead() {
        int pk = horses("Comet")[0];
        lastLocalReading(pk, 30);
        Intent single = new Intent(app, a15_read_beacons.class).putExtra("IS_SINGLE_READ", true).putExtra("HORSE_PK", pk);
        // With the adapter off, a15 starts the enable request for a result instead of scanning.
        shadowOf(adapter).setEnabled(false);
        a15_read_beacons refused = launch(single);
        Intent ask = shadowOf(refused).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // Refusing the request finishes the screen.
        shadowOf(refused).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(refused.isFinishing());

        a15_read_beacons a15 = launch(single);
        shadowOf(adapter).setEnabled(true);
        shadowOf(a15).receiveResult(shadowOf(a15).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        TestSupport.waitFor("the scan", () -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        Beacon beacon = new Beacon("C0:FF:EE:00:00:01", slot -> new int[] {300, 500});
        beacon.inRange();
        readUntilDone(a15, 1);
        // The reading seeded 30 minutes ago makes slots 2 and then 1 due.
        assertEquals(List.of(2, 1), beacon.slotsAsked);

        // Bluetooth off (and no scanning while off) and location not yet granted: the scan starts once both are answered.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Without always-available BLE scanning, a scan cannot start while the adapter is off, so
        // a15 must wait for both answers.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        shadowOf(adapter).setEnabled(false);
        a15_read_beacons asked = launch(single);
        shadowOf(adapter).setEnabled(true);
        shadowOf(asked).receiveResult(shadowOf(asked).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // The positive button of the location explanation dialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick(); // the location explanation
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Delivers the grant to a15 as the answer to its permission request.
        asked.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        TestSupport.waitFor("the scan", () -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Reseeds a single reading so the third beacon is again asked slots 2 and 1.
        db.delete("ZREGISTRATION", null, null);
        lastLocalReading(pk, 30);
        Beacon third = new Beacon("C0:FF:EE:00:00:01", slot -> new int[] {300, 500});
        third.inRange();
        readUntilDone(asked, 1);
        assertEquals(List.of(2, 1), third.slotsAsked);
    }
}

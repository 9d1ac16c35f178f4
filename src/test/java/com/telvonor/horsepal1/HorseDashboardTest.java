/*
 * Drives the horse dashboard under Robolectric against a stub backend, and checks what it shows
 * and which screens it opens. Each test inserts rows into the app's SQLite file and reloads the
 * shared stable and horse lists through u05_cursor_helper. It then starts a04_horse_dashboard with
 * the extras the horses list passes. Server readings reach the dashboard only through the static
 * u60_list_holder.last_registrations, which the hub fills when signed in or which tests set
 * directly. Follow-on screens are built from the intent the dashboard started last, so each click
 * must come before open.
 */
package com.telvonor.horsepal1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubserver.Horses;
import stubserver.Store;
import stubserver.StubServer;

/** The horse dashboard as the horses list opens it, and what it opens: staff, pedigree, purchases, editor. */
@RunWith(RobolectricTestRunner.class)
public class HorseDashboardTest {

    /**
     * Text colour the dashboard gives a value inside its limits. BLUE is the colour below the
     * lower limit, and Color.RED the colour above the upper limit, as
     * readingsAreColouredAgainstTheLimits pairs them.
     */
    private static final int GREEN = 0xFF89CC5E;
    private static final int BLUE = Color.parseColor("#1E88E5");

    /**
     * Writable handle on the same file name and version the app opens, so rows inserted here are
     * what the screens load.
     */
    private SQLiteDatabase db;
    /**
     * Local key of the stable inserted in setUp. Horses point to it and the dashboard intent
     * carries it; the cloud tests replace it with the synced stable's key.
     */
    private int stablePk;

    /**
     * The stub server is started once for the class and reset before every test.
     */
    @BeforeClass
    public static void startBackend() {
        StubServer.start();
    }

    @Before
    public void setUp() {
        // Empties the stub's users and records so each test starts from a blank backend.
        StubServer.reset();
        // The list is static, so a reading loaded by an earlier test would otherwise show on this
        // test's dashboard.
        u60_list_holder.last_registrations = null;
        TestSupport.openHubOffline(); // the hub fills the lists (here not signed in)
        db = new u00_sql_helper(RuntimeEnvironment.getApplication(), "HorsePal.sqlite", 1).getWritableDatabase();
        ContentValues s = new ContentValues();
        s.put("ZNAME", "North Barn");
        s.put("ZADDRESS", "Lane 1");
        s.put("ZSERVERID", 7);
        // insertOrThrow returns the new row id, which is the stable's Z_PK.
        stablePk = (int) db.insertOrThrow("ZSTABLE", null, s);
    }

    /** A horse as a04_horse_l / the sync store it, then the lists loaded as the app loads them. */
    private int addHorse(String name, int serverId) {
        // Fills every column the dashboard and pedigree show. ZBREED 2 and ZCOLOUR 1 are indexes
        // into the horse_breeds and horse_colors arrays, as the assertions read them back.
        ContentValues h = new ContentValues();
        h.put("ZNAME", name);
        h.put("ZPETNAME", "Stormy");
        h.put("ZPASSPORTNUMBER", "P-123");
        h.put("ZRFID", "985000");
        h.put("ZYOB", 2015);
        h.put("ZBREED", 2);
        h.put("ZCOLOUR", 1);
        h.put("ZCONDITION", 0);
        h.put("ZHEIGHT", 15.5f);
        h.put("ZRUGTYPE", 0);
        h.put("ZSTABLE", stablePk);
        h.put("ZSERVERID", serverId);
        h.put("ZROLE", 0);
        h.put("ZBREEDDAD", "Thunder");
        h.put("ZBREEDMOM", "Breeze");
        h.put("ZBREEDGRANPADAD", "Gale");
        h.put("ZBREEDGRANMADAD", "Hail");
        h.put("ZBREEDGRANPAMOM", "Mist");
        h.put("ZBREEDGRANMAMOM", "Rain");
        // An 8 by 8 picture stored as bytes, so the dashboard image can later be recognised by its
        // width of 8.
        h.put("ZIMAGE", u70_utility.getBytes(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        int pk = (int) db.insertOrThrow("ZHORSE", null, h);
        // Both loads follow every insert because the screens read these loaded lists, not the
        // tables; the stable list also supplies the stable name the dashboard shows.
        u05_cursor_helper.load_stables(db);
        u05_cursor_helper.load_horses(db);
        return pk;
    }

    /** Started as u30_0_horses_adapter starts it. */
    private ActivityController<a04_horse_dashboard> dashboard(int horsePk) {
        // ITEMS is left empty, while HORSE_PK and STABLE_PK pick the horse and its stable. setup
        // runs create, start and resume, so the controller holds a visible screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), a04_horse_dashboard.class)
                .putExtra("ITEMS", "").putExtra("HORSE_PK", horsePk).putExtra("STABLE_PK", stablePk);
        return Robolectric.buildActivity(a04_horse_dashboard.class, intent).setup();
    }

    private static <T extends Activity> T open(Activity from, Class<T> screen) {
        // Takes the intent the source screen started last and checks that it targets the expected
        // class. It then builds that screen from the same intent, so its extras arrive unchanged.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int color(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getCurrentTextColor();
    }

    /** A reading as AddRegistrations.php stores it. */
    private static void reading(long horseId, long minutesAgo, double temperature, double humidity) {
        // Ages the reading by minutesAgo times 60000 ms; for example, 30 minutes is 1800000 ms
        // before now, so the reading with the smallest age is the newest.
        Store.shared("Registrations").add(Store.record("HorseID", horseId,
                "Date", new Date(System.currentTimeMillis() - minutesAgo * 60000), "Temperature", temperature, "Humidity", humidity));
    }

    /** The token as sign-in stores it. */
    private static void signedIn() {
        // Creates a stub user and stores its token under access_token, the key the hub reads, so
        // the next hub opening fetches readings.
        RuntimeEnvironment.getApplication().getSharedPreferences("HorsePal", Context.MODE_PRIVATE).edit()
                .putString("access_token", Store.tokenFor(Store.addUser("rider@stable.test", "Hay-2026", null))).apply();
    }

    /** Horse 41's last reading as a00_dashboard puts it into the list. */
    private static void lastReading(double temperature, double humidity) throws Exception {
        // Sets the static list directly instead of going through the hub. HorseID 41 matches the
        // server id the tests give the horse, and Temperature and Humidity are what the dashboard
        // formats and colours.
        u60_list_holder.last_registrations = new JSONArray().put(new JSONObject().put("HorseID", 41)
                .put("RegistrationDate", "2026-01-05T10:00:00").put("Temperature", temperature).put("Humidity", humidity));
    }

    private static void settings(String scale) {
        // Limits are stored as text in tenths: 250 and 350 make 25.0 to 35.0 °C, and 200 and 600
        // make 20.0 to 60.0 %. Scale "0" shows Celsius and "1" Fahrenheit.
        RuntimeEnvironment.getApplication().getSharedPreferences("HorsePal", Context.MODE_PRIVATE).edit().putString("TemperatureScale", scale)
                .putString("TemperatureLowerLimit", "250").putString("TemperatureUpperLimit", "350")
                .putString("HumidityLowerLimit", "200").putString("HumidityUpperLimit", "600").apply();
    }

    @Test
    public void dashboardShowsTheHorseAndItsNewestServerReading() {
        signedIn();
        int pk = addHorse("Storm", 41);
        reading(41, 300, 18.5, 40);
        reading(41, 30, 30.5, 55);
        // Reopens the hub now that a token is stored, so it asks the stub server for readings. The
        // wait expects one entry, the newer of horse 41's two readings.
        TestSupport.openHubOffline();
        TestSupport.waitFor("the readings", () -> u60_list_holder.last_registrations.length() == 1);

        a04_horse_dashboard d = dashboard(pk).get();
        assertEquals("Storm", d.mTitle.getText().toString());
        String[] breeds = d.getResources().getStringArray(R.array.horse_breeds);
        String[] colours = d.getResources().getStringArray(R.array.horse_colors);
        assertTrue(text(d, R.id.a04_horse_d_stable).endsWith("NORTH BARN"));
        assertTrue(text(d, R.id.a04_horse_d_pet_name).endsWith("STORMY"));
        assertTrue(text(d, R.id.a04_horse_d_passport).endsWith("P-123"));
        assertTrue(text(d, R.id.a04_horse_d_rfid).endsWith("985000"));
        assertTrue(text(d, R.id.a04_horse_d_yob).endsWith("2015"));
        assertTrue(text(d, R.id.a04_horse_d_breed_type).endsWith(breeds[2].toUpperCase()));
        assertTrue(text(d, R.id.a04_horse_d_colour).endsWith(colours[1].toUpperCase()));
        assertTrue(text(d, R.id.a04_horse_d_height).endsWith("15.5"));
        // The age is the current calendar year minus 2015, so the expectation follows the year the
        // test runs in.
        assertTrue(text(d, R.id.a04_horse_d_age).endsWith(" " + (Calendar.getInstance().get(Calendar.YEAR) - 2015)));
        assertEquals(8, ((BitmapDrawable) ((ImageView) d.findViewById(R.id.a04_horse_image)).getDrawable()).getBitmap().getWidth());
        assertTrue(text(d, R.id.a04_horse_dashboard_lbl_registration_date).startsWith(d.getString(R.string.LBL_LAST_READ)));
        // A reading taken 30 minutes ago gives the date label the in-range colour.
        assertEquals(GREEN, color(d, R.id.a04_horse_dashboard_lbl_registration_date));
        // 30.5 and 55 come from the 30-minute-old reading, not from the 300-minute-old 18.5 and
        // 40.
        assertEquals("30.5°C", text(d, R.id.a04_horse_dashboard_lbl_temperature));
        assertEquals("55.0%", text(d, R.id.a04_horse_dashboard_lbl_humidity));
    }

    @Test
    public void horseWithoutReadingShowsNoReadings() {
        int quiet = addHorse("Quiet", 42); // the hub opened without sign-in: no readings asked for
        a04_horse_dashboard d = dashboard(quiet).get();
        // With last_registrations still null, the date label shows the no-readings text.
        assertEquals(d.getString(R.string.r00_LBL_STILL_NO_READINGS), text(d, R.id.a04_horse_dashboard_lbl_registration_date));

        signedIn();
        addHorse("Storm", 41);
        reading(41, 30, 30, 50);
        TestSupport.openHubOffline();
        TestSupport.waitFor("the readings", () -> u60_list_holder.last_registrations.length() == 1);
        // The list now holds only horse 41's reading, so the quiet horse shows the not-available
        // text for both values.
        d = dashboard(quiet).get();
        assertEquals(d.getString(R.string.r00_LBL_NOT_AVALILABLE), text(d, R.id.a04_horse_dashboard_lbl_temperature));
        assertEquals(d.getString(R.string.r00_LBL_NOT_AVALILABLE), text(d, R.id.a04_horse_dashboard_lbl_humidity));
    }

    /** The stable's staff, each {name, role}, as the staff form stores them; then the horse's details opened. */
    private a17_horse_details details(String[][] staff) {
        // Each member goes to setUp's stable with server id 0; its role number decides which
        // details field shows the name.
        for (String[] m : staff) {
            ContentValues v = new ContentValues();
            v.put("ZNAME", m[0]);
            v.put("ZROLE", Integer.parseInt(m[1]));
            v.put("ZSTABLE", stablePk);
            v.put("ZSERVERID", 0);
            db.insertOrThrow("ZSTAFFMEMBER", null, v);
        }
        a04_horse_dashboard d = dashboard(addHorse("Storm", 41)).get();
        d.onHorseDetailsClick(null);
        return open(d, a17_horse_details.class);
    }

    @Test
    public void detailsShowTheStableStaffByRole() {
        // Roles 0 to 3 fill pic, groom, vet and farrier. Carla and Dr Vet are both role 2, and the
        // later-inserted Dr Vet is the one shown.
        a17_horse_details s = details(new String[][] {{"Anna", "0"}, {"Ben", "1"}, {"Carla", "2"}, {"Dr Vet", "2"}, {"Fred", "3"}});
        assertEquals("Anna", text(s, R.id.a17_pic));
        assertEquals("Ben", text(s, R.id.a17_groom));
        assertEquals("Dr Vet", text(s, R.id.a17_vet));
        assertEquals("Fred", text(s, R.id.a17_farrier));
    }

    @Test
    public void detailsShowTheRolesThatHaveSomeone() {
        a17_horse_details s = details(new String[][] {{"Dr Vet", "2"}, {"Fred", "3"}});
        // With no role-0 member, the pic field is left empty.
        assertEquals("", text(s, R.id.a17_pic));
        assertEquals("Dr Vet", text(s, R.id.a17_vet));
        assertEquals("Fred", text(s, R.id.a17_farrier));
    }

    @Test
    public void pedigreeShowsAncestorsAndClosesWhenTheHorseIsDeletedFromItsEditor() {
        int pk = addHorse("Storm", 41);
        a04_horse_dashboard d = dashboard(pk).get();
        // Opens the pedigree, which is built from the started intent; the controller is kept so
        // its lifecycle can be driven later.
        d.onHorseRegsClick(null);
        Intent next = shadowOf(d).getNextStartedActivity();
        ActivityController<a16_breeding> c = Robolectric.buildActivity(a16_breeding.class, next).setup();
        a16_breeding b = c.get();
        assertEquals("Storm", text(b, R.id.a16_horse_name));
        assertEquals(b.getResources().getStringArray(R.array.horse_breeds)[2], text(b, R.id.a16_horse_breed));
        // The six fields, in the order sire, dam, grandsire_father, damsire_father,
        // grandsire_mother and damsire_mother, match ZBREEDDAD, ZBREEDMOM and the four grandparent
        // columns in the order addHorse sets them.
        assertEquals("Thunder Breeze Gale Hail Mist Rain", text(b, R.id.a16_horse_sire) + " " + text(b, R.id.a16_horse_dam) + " "
                + text(b, R.id.a16_horse_grandsire_father) + " " + text(b, R.id.a16_horse_damsire_father) + " "
                + text(b, R.id.a16_horse_grandsire_mother) + " " + text(b, R.id.a16_horse_damsire_mother));

        b.onHorseEdit(null);
        // The editor is started for a result, with the horse's key and IS_NEW false, so its
        // outcome comes back to the pedigree.
        ShadowActivity.IntentForResult edit = shadowOf(b).getNextStartedActivityForResult();
        assertEquals(a04_horse_l.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(pk, edit.intent.getIntExtra("HORSE_PK", 0));
        assertFalse(edit.intent.getBooleanExtra("IS_NEW", true));
        // the editor deletes the horse and reloads the list, then returns
        c.pause().stop();
        // The row is deleted and the list reloaded while the pedigree is stopped. The pedigree is
        // restarted first, and then the HORSE_DELETED result must make it finish.
        db.delete("ZHORSE", "Z_PK=?", new String[]{String.valueOf(pk)});
        u05_cursor_helper.load_horses(db);
        c.restart();
        shadowOf(b).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("HORSE_DELETED", true));
        assertTrue(b.isFinishing());
    }

    @Test
    public void dashboardShowsAnEditFromThePedigreeAndClosesWhenTheHorseIsDeletedThere() {
        int pk = addHorse("Storm", 41);
        ActivityController<a04_horse_dashboard> c = dashboard(pk);
        c.get().onHorseRegsClick(null);
        // The pedigree is not built here; only the dashboard's own lifecycle is driven around it.
        assertEquals(a16_breeding.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        // the pedigree's editor saves the horse and reloads the list, then the dashboard shows again
        c.pause().stop();
        // The update has no WHERE clause because this horse is the only row.
        db.execSQL("UPDATE ZHORSE SET ZNAME = 'Gale', ZPETNAME = 'Breezy'");
        u05_cursor_helper.load_horses(db);
        // Restarting and resuming the dashboard makes it show the reloaded list's new name and pet
        // name.
        c.restart().resume();
        assertEquals("Gale", c.get().mTitle.getText().toString());
        assertTrue(text(c.get(), R.id.a04_horse_d_pet_name).endsWith("BREEZY"));
        // now the editor deletes it
        c.pause().stop();
        db.delete("ZHORSE", null, null);
        u05_cursor_helper.load_horses(db);
        // No result reaches the dashboard here; restarting with the horse gone from the reloaded
        // list is enough for it to finish.
        c.restart();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void purchaseHistoryListsTheHorsesPurchasesFromTheCloud() {
        Store.User user = TestSupport.inTheCloud("Storm", "Other");
        // Horse 41 gets two purchases, one without a sale date, and horse 42 gets one that must
        // not be listed.
        Horses.givePurchase(41, "2020-03-01T12:00:00", "", 1000, 900, "Green Farm", "Jo");
        Horses.givePurchase(41, "2020-03-01T12:00:00", "2021-01-01T12:00:00", 1000, 900, "Green Farm", "Jo");
        Horses.givePurchase(42, "", "", 1000, 900, "Green Farm", "Jo");
        TestSupport.syncFromTheHub(user);
        stablePk = u70_utility.getStablePKFromServerID(1); // the sync keeps only the cloud's stables
        // The dashboard is opened with the local key the sync gave to server horse 41.
        a04_horse_dashboard d = dashboard(u70_utility.getHorsePKFromServerID(41)).get();
        d.onHorsePurchaseClick(null);
        a01_tabelle t = open(d, a01_tabelle.class);
        assertEquals("Storm", t.mTitle.getText().toString());
        ListView list = t.findViewById(R.id.a01_list);
        // Only horse 41's two purchases are listed. Row 1 is the second one given, the one with a
        // sale date.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // Only the date part of each timestamp is shown, and the price column shows 1000 rather
        // than 900.
        assertEquals("2020-03-01", ((TextView) row.findViewById(R.id.r05_lbl_date_purchased)).getText().toString());
        assertEquals("2021-01-01", ((TextView) row.findViewById(R.id.r05_lbl_date_sold)).getText().toString());
        assertEquals("Green Farm", ((TextView) row.findViewById(R.id.r05_lbl_purchased)).getText().toString());
        assertEquals("1000", ((TextView) row.findViewById(R.id.r05_lbl_price)).getText().toString());
        // A purchase with an empty sale date leaves that field empty.
        assertEquals("", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.r05_lbl_date_sold)).getText().toString());
    }

    @Test
    public void aHorseWithABreedNotInTheListOpensWithNoBreed() {
        Store.User user = TestSupport.inTheCloud("Storm");
        user.list("Horses").get(0).put("Breed", ""); // the sync keeps a breed it doesn't list as -1
        TestSupport.syncFromTheHub(user);
        stablePk = u70_utility.getStablePKFromServerID(1);
        a04_horse_dashboard d = dashboard(u70_utility.getHorsePKFromServerID(41)).get();
        assertEquals("Storm", d.mTitle.getText().toString());
        d.onHorseRegsClick(null);
        a16_breeding b = open(d, a16_breeding.class);
        assertEquals("Storm", text(b, R.id.a16_horse_name));
        // A breed stored as -1 shows as empty text instead of an entry from horse_breeds.
        assertEquals("", text(b, R.id.a16_horse_breed));
    }

    @Test
    public void editOpensTheEditorAndADeleteClosesTheDashboard() {
        int pk = addHorse("Storm", 41);
        a04_horse_dashboard d = dashboard(pk).get();
        d.onHorseEdit(null);
        ShadowActivity.IntentForResult edit = shadowOf(d).getNextStartedActivityForResult();
        assertEquals(a04_horse_l.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(pk, edit.intent.getIntExtra("HORSE_PK", 0));
        assertFalse(edit.intent.getBooleanExtra("IS_NEW", true));

        // A result without HORSE_DELETED leaves the dashboard open; only the extra set to true
        // finishes it.
        shadowOf(d).receiveResult(edit.intent, Activity.RESULT_OK, new Intent());
        assertFalse(d.isFinishing());
        shadowOf(d).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("HORSE_DELETED", true));
        assertTrue(d.isFinishing());
    }

    @Test
    public void readingsAreColouredAgainstTheLimits() throws Exception {
        settings("0");
        int pk = addHorse("Storm", 41);
        // Each pair is temperature and humidity against the limits from settings. 36 and 70 lie
        // above 35.0 and 60.0, so both are red. 20 and 10 lie below 25.0 and 20.0, so both are
        // blue. 30 and 50 lie inside, so both are green.
        double[][] cases = {{36, 70}, {20, 10}, {30, 50}};
        int[] expected = {Color.RED, BLUE, GREEN};
        for (int i = 0; i < cases.length; i++) {
            lastReading(cases[i][0], cases[i][1]);
            // A new dashboard is started for each case after the list is replaced.
            a04_horse_dashboard d = dashboard(pk).get();
            assertEquals(expected[i], color(d, R.id.a04_horse_dashboard_lbl_temperature));
            assertEquals(expected[i], color(d, R.id.a04_horse_dashboard_lbl_humidity));
        }
    }

    @Test
    public void temperatureShowsInTheChosenScale() throws Exception {
        int pk = addHorse("Storm", 41);
        lastReading(20, 50);
        settings("0");
        // 20 °C shows with one decimal and the °C suffix under scale "0".
        assertEquals("20.0°C", text(dashboard(pk).get(), R.id.a04_horse_dashboard_lbl_temperature));

        settings("1");
        a04_horse_dashboard d = dashboard(pk).get();
        // Under scale "1", 20 °C becomes 20 × 9/5 + 32 = 68.0 °F. The limits are converted too, so
        // 68 is compared with 77 and 95 °F.
        assertEquals("68.0°F", text(d, R.id.a04_horse_dashboard_lbl_temperature));
        assertEquals(BLUE, color(d, R.id.a04_horse_dashboard_lbl_temperature)); // 68 °F is below 25 °C = 77 °F
        lastReading(30, 50);
        d = dashboard(pk).get();
        // 30 °C gives 86.0 °F, which lies between 77 and 95 °F and so shows green.
        assertEquals("86.0°F", text(d, R.id.a04_horse_dashboard_lbl_temperature));
        assertEquals(GREEN, color(d, R.id.a04_horse_dashboard_lbl_temperature));
    }
}

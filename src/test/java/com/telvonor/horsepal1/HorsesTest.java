/*
 * Covers a stable's horse list and the horse form under Robolectric, with a stub backend holding a
 * signed-in user. setUp stores that user's token, inserts and loads one stable, and sets the
 * server readings to an empty list. Tests reach the list by tapping the hub's first stable row and
 * keep its controller, so backOnList can restart the same screen to show what a save or delete
 * left in the database. The form is driven through tagged fields and through pick lists answered
 * by a01_tabelle. After a save or delete, the stub user's Horses list and the local tables are
 * checked.
 */
package com.telvonor.horsepal1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;
import stubserver.StubServer;

/** A stable's horses (dashboard -> a01_tabelle), adding, editing and deleting a horse (a04_horse_l). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp") // every row of the horse form on screen
public class HorsesTest {

    /**
     * The stub account the app is signed in as; its Horses list is what uploads and deletions
     * change.
     */
    private Store.User user;
    private SQLiteDatabase db;
    /**
     * Controller of the list opened by openStableHorses, kept so that same list can be stopped and
     * restarted after other screens.
     */
    private ActivityController<a01_tabelle> listCtl;

    @BeforeClass
    public static void startBackend() {
        StubServer.start();
    }

    /**
     * Set after the first warm-up call, so later tests skip it.
     */
    private static boolean warm;

    @Before
    public void signedInWithOneStable() throws Exception {
        if (!warm) { // the first https call (classes, TLS) can outlast the app's 2 s network check on a busy machine
            new OkHttpClient().newCall(new Request.Builder().url("https://api.example/apiv2/speed.txt").build()).execute().close();
            warm = true;
        }
        StubServer.reset();
        user = Store.addUser("rider@stable.test", "Hay-2026", null);
        // commit writes the token at once.
        setToken(Store.tokenFor(user));
        db = new u00_sql_helper(RuntimeEnvironment.getApplication(), "HorsePal.sqlite", 1).getWritableDatabase();
        // Oak Farm's server id 7 is the StableID a new horse is uploaded with.
        db.insert("ZSTABLE", null, values("ZNAME", "Oak Farm", "ZADDRESS", "1 Mill Lane", "ZSERVERID", 7));
        u05_cursor_helper.load_stables(db);
        // what the dashboard loads from the server; this user has no server readings
        u60_list_holder.last_registrations = new JSONArray();
    }

    private static void setToken(String token) {
        RuntimeEnvironment.getApplication().getSharedPreferences("HorsePal", Context.MODE_PRIVATE).edit().putString("access_token", token).commit();
    }

    private static ContentValues values(Object... kv) {
        ContentValues v = new ContentValues();
        // Every value goes in as its String.valueOf text. The arguments must alternate name and
        // value; an odd count throws at kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) v.put((String) kv[i], String.valueOf(kv[i + 1]));
        return v;
    }

    /** The dashboard's stable row, tapped. */
    private a01_tabelle openStableHorses() {
        // Tapping row 0 opens the first stable in the hub's list; with two stables, that is Elm
        // Yard.
        a00_dashboard dashboard = TestSupport.openHubOffline();
        ((ListView) dashboard.findViewById(R.id.a00_lst_stables)).performItemClick(null, 0, 0);
        // The list is built from the intent the hub started, so it gets the same stable extras.
        listCtl = Robolectric.buildActivity(a01_tabelle.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        return listCtl.get();
    }

    /** Back on the list after another screen. */
    private a01_tabelle backOnList() {
        // Pause, stop, restart and resume run the list's return path, so its adapter reflects the
        // database as the other screen left it.
        return listCtl.pause().stop().restart().resume().get();
    }

    private View row(a01_tabelle list, int position) {
        // A null convertView makes the adapter build a new row on each call.
        return list.listView.getAdapter().getView(position, null, list.listView);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static a04_horse_l openForm(Intent intent) {
        a04_horse_l form = Robolectric.buildActivity(a04_horse_l.class, intent).setup().get();
        // The form's network check finishes asynchronously, so tests act only once isPoorNetwork
        // is false.
        TestSupport.waitFor("the network check", () -> !form.isPoorNetwork);
        return form;
    }

    private static void type(a04_horse_l form, int tag, String text) {
        // Fields are found by tag: 102 is the name, 103 the pet name, 104 the passport and 106 the
        // year of birth, as the uploaded values show.
        EditText field = (EditText) form.a04_lst_horse_l.findViewWithTag(tag);
        field.requestFocus();
        field.setText(text);
    }

    /** Taps a pick-list row of the form and picks a01_tabelle's row `choice`, as the user does. */
    private static void pick(a04_horse_l form, int row, int choice) {
        // row is the form row to tap and choice is the a01_tabelle row picked. The table must
        // finish, and its result code and intent are handed back as the form's activity result.
        form.a04_lst_horse_l.performItemClick(null, row, row);
        ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
        a01_tabelle table = Robolectric.buildActivity(a01_tabelle.class, asked.intent).setup().get();
        table.listView.performItemClick(null, choice, choice);
        assertTrue(table.isFinishing());
        shadowOf(form).receiveResult(asked.intent, shadowOf(table).getResultCode(), shadowOf(table).getResultIntent());
    }

    private static a04_horse_l newHorseForm(a01_tabelle list, String name, String petName) {
        // The add button starts a new form. Name and pet name are filled in, and an empty pet name
        // is enough for the mandatory-field error.
        list.onAddHorseClick(null);
        a04_horse_l form = openForm(shadowOf(list).getNextStartedActivity());
        type(form, 102, name);
        type(form, 103, petName);
        return form;
    }

    private static a04_horse_l saved(a04_horse_l form) {
        // Saving uploads in the background, so the helper waits until the form finishes.
        form.onSaveHorseLClick(null);
        TestSupport.waitFor("the save", form::isFinishing);
        return form;
    }

    private static String message() {
        // Reads the message view of the last dialog shown, which is where the form's errors
        // appear.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private int horsePk(String name) {
        // longForQuery throws when no horse has that name.
        return (int) DatabaseUtils.longForQuery(db, "SELECT Z_PK FROM ZHORSE WHERE ZNAME = ?", new String[] {name});
    }

    private Map<String, Object> serverHorse() {
        List<Map<String, Object>> horses = user.list("Horses");
        // Fails unless the server holds exactly one horse.
        assertEquals(1, horses.size());
        return horses.get(0);
    }

    @Test
    public void stableHorsesShowPictureNameStableAndLastReading() throws Exception {
        db.insert("ZSTABLE", null, values("ZNAME", "Elm Yard", "ZADDRESS", "2 Elm Road", "ZSERVERID", 8));
        u05_cursor_helper.load_stables(db);
        // ZSTABLE 2 is Elm Yard, the second stable inserted. Other belongs to Oak Farm and is left
        // out, which leaves Blaze, Comet and Star in name order.
        db.insert("ZHORSE", null, values("ZNAME", "Comet", "ZSTABLE", 2, "ZSERVERID", 31, "ZRUGTYPE", 0));
        long star = db.insert("ZHORSE", null, values("ZNAME", "Star", "ZSTABLE", 2, "ZSERVERID", 0, "ZRUGTYPE", 2));
        db.insert("ZHORSE", null, values("ZNAME", "Other", "ZSTABLE", 1, "ZSERVERID", 0, "ZRUGTYPE", 0));
        db.insert("ZHORSE", null, values("ZNAME", "Blaze", "ZSTABLE", 2, "ZSERVERID", 0, "ZRUGTYPE", 1));
        // Star's reading is kept only on the device. Comet's server id 31 matches the server
        // reading stored next.
        db.insert("ZREGISTRATION", null, values("ZHORSE", star, "ZTEMPERATURE", 36.5, "ZHUMIDITY", 50, "ZDATE", System.currentTimeMillis()));
        // the server's reading, as AddRegistrations.php stores it; the hub loads it
        Store.shared("Registrations").add(Store.record("HorseID", 31L, "Date", new java.util.Date(1588321800000L),
                "Temperature", 30.0, "Humidity", 35.0, "RugType", 0));

        a01_tabelle list = openStableHorses(); // "Elm Yard" sorts first
        // Waits for the hub's fetch to put horse 31's reading into the static list.
        TestSupport.waitFor("the server's last reading", () -> u60_list_holder.last_registrations.length() == 1);
        assertEquals("Elm Yard", list.mTitle.getText().toString());
        assertEquals(3, list.listView.getAdapter().getCount());

        View blaze = row(list, 0);
        assertEquals("Blaze", text(blaze, R.id.r00_lbl_horse_name));
        assertEquals("Elm Yard", text(blaze, R.id.r00_lbl_horse_stable));
        assertEquals("No readings yet", text(blaze, R.id.r00_lbl_reg_is_sync));
        // ZRUGTYPE 1 is shown as Mediumweight.
        assertEquals("Mediumweight", text(blaze, R.id.r00_btn_rug_type));
        assertTrue(((ImageView) blaze.findViewById(R.id.r00_img_horse_picture)).getDrawable() != null);

        // the server's last reading, limits 28-32 °C and 40-60 %, in Blaze's row as scrolling reuses it
        View comet = list.listView.getAdapter().getView(1, blaze, list.listView);
        // A reused row must make the date label visible again and replace Blaze's values with
        // Comet's.
        assertEquals(View.VISIBLE, comet.findViewById(R.id.r00_lbl_registration_date).getVisibility());
        assertEquals("Synced", text(comet, R.id.r00_lbl_reg_is_sync));
        assertEquals("30.0\u00B0C", text(comet, R.id.r00_lbl_temperature));
        // 30.0 °C lies inside 28 to 32 °C and gets the green colour. Humidity of 35 % is below 40
        // % and is blue.
        assertEquals(list.getResources().getColor(R.color.horsepalGreen), ((TextView) comet.findViewById(R.id.r00_lbl_temperature)).getCurrentTextColor());
        assertEquals(Color.parseColor("#1E88E5"), ((TextView) comet.findViewById(R.id.r00_lbl_humidity)).getCurrentTextColor());

        View starRow = row(list, 2); // a reading kept on the device, too warm
        assertEquals("Not synced", text(starRow, R.id.r00_lbl_reg_is_sync));
        // 36.5 °C is above 32 °C, so it is red. The local humidity shows as a whole number, 50%.
        assertEquals(Color.RED, ((TextView) starRow.findViewById(R.id.r00_lbl_temperature)).getCurrentTextColor());
        assertEquals("50%", text(starRow, R.id.r00_lbl_humidity));
    }

    @Test
    public void fahrenheitReadingShowsOneDecimal() {
        // Scale "1" selects Fahrenheit for this test.
        RuntimeEnvironment.getApplication().getSharedPreferences("HorsePal", Context.MODE_PRIVATE).edit().putString("TemperatureScale", "1").apply();
        long star = db.insert("ZHORSE", null, values("ZNAME", "Star", "ZSTABLE", 1, "ZSERVERID", 0, "ZRUGTYPE", 0));
        db.insert("ZREGISTRATION", null, values("ZHORSE", star, "ZTEMPERATURE", 36.5, "ZHUMIDITY", 50, "ZDATE", System.currentTimeMillis()));
        // 36.5 × 9/5 + 32 = 97.7, shown with one decimal and °F.
        assertEquals("97.7\u00B0F", text(row(openStableHorses(), 0), R.id.r00_lbl_temperature));
    }

    @Test
    public void addHorseFromTheListUploadsItAndListsIt() {
        a01_tabelle list = openStableHorses();
        a04_horse_l form = newHorseForm(list, "Star", "Starry");
        type(form, 104, "GB-123");
        type(form, 105, "985000001");
        type(form, 106, "2015");
        ((Switch) form.a04_lst_horse_l.findViewWithTag(111)).setChecked(true);
        // Each pick gives a form row and a list position. The uploaded values show the breed sent
        // as its name, and colour, condition and rug sent as the picked positions.
        pick(form, 1, 0);   // stable
        pick(form, 8, 11);  // breed: Thoroughbred
        pick(form, 9, 1);   // colour: Bay
        pick(form, 10, 3);  // condition: Good
        pick(form, 13, 1);  // rug: Mediumweight
        assertEquals("Thoroughbred", ((TextView) form.a04_lst_horse_l.findViewWithTag(108)).getText().toString());
        form.onSelectImageClick(null);
        ShadowActivity.IntentForResult photo = shadowOf(form).getNextStartedActivityForResult();
        // The photo result carries an 80 by 60 bitmap in the data extra; after the save, the
        // server record has a PictureURL for the horse's id.
        shadowOf(form).receiveResult(photo.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888)));
        saved(form);

        Map<String, Object> horse = serverHorse();
        assertEquals("Star", horse.get("Name"));
        assertEquals("Starry", horse.get("PetName"));
        assertEquals("GB-123", horse.get("PassportNumber"));
        assertEquals(2015L, horse.get("YOB"));
        assertEquals(7L, horse.get("StableID"));
        assertEquals("Thoroughbred", horse.get("Breed"));
        assertEquals(1L, horse.get("Color"));
        assertEquals(3L, horse.get("Condition"));
        assertEquals(1L, horse.get("RugType"));
        assertEquals(true, horse.get("Clipped"));
        assertTrue(String.valueOf(horse.get("PictureURL")).endsWith("HorsePicture.php?ID=" + horse.get("ID")));
        // The local row keeps the id the server gave, which links the two.
        assertEquals(horse.get("ID"), DatabaseUtils.longForQuery(db, "SELECT ZSERVERID FROM ZHORSE", null));

        list = backOnList();
        // Back on the list, the saved horse is its only row.
        assertEquals(1, list.listView.getAdapter().getCount());
        assertEquals("Star", text(row(list, 0), R.id.r00_lbl_horse_name));
    }

    @Test
    public void formRefusesMissingFieldsAndATakenName() {
        a01_tabelle list = openStableHorses();
        // A first horse named Star is saved so the second form can collide with its name.
        saved(newHorseForm(list, "Star", "Starry"));

        a04_horse_l form = newHorseForm(list, "Comet", "");
        form.onSaveHorseLClick(null);
        // An empty pet name is refused before any upload.
        assertEquals(form.getString(R.string.ERR_MANDATORY_FILEDS_HORSE), message());

        type(form, 102, "Star");
        type(form, 103, "Another");
        form.onSaveHorseLClick(null);
        // A name already taken is refused, the form stays open and the server still has one horse.
        assertEquals(form.getString(R.string.ERR_HORSE_NOT_UNIQUE), message());
        assertFalse(form.isFinishing());
        assertEquals(1, user.list("Horses").size());
    }

    @Test
    public void editHorseShowsItsNameAndUpdatesTheServer() {
        saved(newHorseForm(openStableHorses(), "Star", "Starry"));

        // IS_NEW false and HORSE_PK open the form on an existing horse.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), a04_horse_l.class) // as the horse dashboard opens it
                .putExtra("IS_NEW", false).putExtra("HORSE_PK", horsePk("Star"));
        a04_horse_l form = openForm(edit);
        assertEquals("Star", form.mTitle.getText().toString());
        type(form, 103, "Twinkle");
        // Rug row 13 at position 2 is uploaded as RugType 2.
        pick(form, 13, 2);
        saved(form);

        assertEquals("Twinkle", serverHorse().get("PetName"));
        assertEquals(2L, serverHorse().get("RugType"));
        // The edit changes both the server record and the local row.
        assertEquals("Twinkle", DatabaseUtils.stringForQuery(db, "SELECT ZPETNAME FROM ZHORSE", null));
    }

    @Test
    public void rugTypePickedFromTheListIsSavedForThatHorse() {
        a01_tabelle list = openStableHorses();
        saved(newHorseForm(list, "Star", "Starry"));
        list = backOnList();

        ((Button) row(list, 0).findViewById(R.id.r00_btn_rug_type)).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(list).getNextStartedActivityForResult();
        // The row's rug button asks a01_tabelle for a result with request code 1000. The picked
        // position 2 is stored as ZRUGTYPE, and the button then reads Heavyweight in red.
        assertEquals(1000, asked.requestCode);
        a01_tabelle rugs = Robolectric.buildActivity(a01_tabelle.class, asked.intent).setup().get();
        rugs.listView.performItemClick(null, 2, 2);
        shadowOf(list).receiveResult(asked.intent, shadowOf(rugs).getResultCode(), shadowOf(rugs).getResultIntent());

        assertEquals(2, DatabaseUtils.longForQuery(db, "SELECT ZRUGTYPE FROM ZHORSE", null));
        Button rug = (Button) row(list, 0).findViewById(R.id.r00_btn_rug_type);
        assertEquals("Heavyweight", rug.getText().toString());
        assertEquals(Color.RED, rug.getCurrentTextColor());
    }

    /** Confirms the deletion; returns the confirming dialog. */
    private static AlertDialog delete(a04_horse_l form) {
        // The delete handler shows a confirming AlertDialog. Clicking its positive button and
        // idling the main looper runs what the click posts.
        form.onDeleteHorseLClick(null);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return confirm;
    }

    private a04_horse_l editForm(String name) {
        return openForm(new Intent(RuntimeEnvironment.getApplication(), a04_horse_l.class)
                .putExtra("IS_NEW", false).putExtra("HORSE_PK", horsePk(name)));
    }

    @Test
    public void deleteHorseRemovesItFromTheServer() {
        saved(newHorseForm(openStableHorses(), "Star", "Starry"));

        a04_horse_l form = editForm("Star");
        // With a valid token, the removal goes to the server and the form finishes with
        // HORSE_DELETED set.
        delete(form);
        TestSupport.waitFor("the deletion", form::isFinishing);

        assertTrue(shadowOf(form).getResultIntent().getBooleanExtra("HORSE_DELETED", false));
        assertEquals(0, user.list("Horses").size());
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "ZHORSE"));
        // Nothing is left in ZDELETED, since the server deletion succeeded.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "ZDELETED"));
        assertEquals(0, backOnList().listView.getAdapter().getCount());
    }

    @Test
    public void deletionWithoutTokenIsQueuedAndANeverUploadedHorseOnlyGoesLocally() {
        a01_tabelle list = openStableHorses();
        saved(newHorseForm(list, "Star", "Starry"));
        long starId = (Long) serverHorse().get("ID");
        // With an empty token, Comet is saved only locally, with server id 0.
        setToken("");
        saved(newHorseForm(list, "Comet", "Cometty")); // kept on the device only: server id 0

        a04_horse_l form = editForm("Star");
        // Without a token, deleting the uploaded Star queues it in ZDELETED with ZTYPE 1 and its
        // server id, and the form finishes at once.
        delete(form);
        assertTrue(form.isFinishing());
        assertEquals(starId, DatabaseUtils.longForQuery(db, "SELECT ZSERVERID FROM ZDELETED WHERE ZTYPE = 1", null));

        setToken(Store.tokenFor(user));
        form = editForm("Comet");
        AlertDialog confirm = delete(form);
        assertSame(confirm, ShadowDialog.getLatestDialog()); // no RemoveHorse call (and its progress) for a horse the server never had
        assertTrue(form.isFinishing());
        // Deleting Comet adds nothing to ZDELETED, which still holds only Star's entry, and the
        // server still has Star.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "ZDELETED"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "ZHORSE"));
        assertEquals(1, user.list("Horses").size());
    }

    @Test
    public void refusedFirstUploadLeavesNoHorseBehind() {
        // The stub server refuses this token, so the first upload fails.
        setToken("expired");
        a01_tabelle list = openStableHorses();
        a04_horse_l form = newHorseForm(list, "Star", "Starry");
        form.onSaveHorseLClick(null);
        // The form shows ERR_HORSE_NOT_SAVED once the refusal comes back.
        TestSupport.waitFor("the error", () -> form.getString(R.string.ERR_HORSE_NOT_SAVED).equals(message()));

        assertEquals(0, DatabaseUtils.queryNumEntries(db, "ZHORSE"));
        // Neither the table nor the loaded horses list keeps the unsaved horse, and the list
        // screen shows no rows.
        assertFalse(u60_list_holder.horses.toString().contains("Star"));
        assertEquals(0, backOnList().listView.getAdapter().getCount());
    }
}

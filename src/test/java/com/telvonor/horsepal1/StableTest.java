/*
 * Robolectric tests drive the stable editor a03_stable the way the dashboard starts it, against a
 * stub backend that is started once for the class and reset before each test. A test signs in by
 * writing preferences and building the dashboard. It then opens the editor from the intent the
 * dashboard started, fills the fields and feeds a map answer through the WebViewClient. After
 * saving, it hands the editor's result back to the dashboard and checks the stub store, the local
 * tables ZSTABLE and ZDELETED, and the dashboard's list. openStable must run before closed,
 * because closed replies to the intent that openStable stored in opened.
 */
package com.telvonor.horsepal1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;
import stubserver.StubServer;

/** Add, edit and delete a stable with a03_stable, as the dashboard opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StableTest {

    private a00_dashboard dashboard;
    /**
     * The intent of the editor opened last; closed passes it back as the request so the dashboard
     * receives the result against the same intent it started.
     */
    private Intent opened;

    @BeforeClass
    public static void startBackend() {
        StubServer.start();
    }

    @Before
    public void resetBackend() {
        StubServer.reset();
    }

    private Store.User signIn(Store.User u) {
        // Written before the dashboard is built, so the token and account type are already in
        // place when setup() takes the activity through create, start and resume.
        RuntimeEnvironment.getApplication().getSharedPreferences("HorsePal", Context.MODE_PRIVATE).edit()
                .putString("access_token", Store.tokenFor(u)).putString("acctype", u.acctype).apply();
        dashboard = Robolectric.buildActivity(a00_dashboard.class).setup().get();
        return u;
    }

    private static u00_sql_helper db() {
        // Opens the app's database by file name and version; each call makes a new helper, and
        // both the test and the app see the same file.
        return new u00_sql_helper(RuntimeEnvironment.getApplication(), "HorsePal.sqlite", 1);
    }

    private ListView stableList() {
        return dashboard.findViewById(R.id.a00_lst_stables);
    }

    /**
     * true taps the dashboard's add button; false long-presses list row 0, which opens the first
     * stable for editing.
     */
    private a03_stable openStable(boolean isNew) {
        if (isNew) {
            dashboard.onAddStableClick(null);
        } else {
            stableList().getOnItemLongClickListener().onItemLongClick(stableList(), null, 0, 0);
        }
        opened = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        a03_stable stable = Robolectric.buildActivity(a03_stable.class, opened).setup().get();
        // On a loaded machine a cold first request can exceed the 2 s limit: the test then runs
        // the screen's speed test again, as a later visit would.
        long[] retryAt = {System.currentTimeMillis() + 3000};
        TestSupport.waitFor("the speed test", () -> {
            if (stable.isPoorNetwork && System.currentTimeMillis() > retryAt[0]) {
                retryAt[0] += 3000;
                stable.doSpeedTest();
            }
            return !stable.isPoorNetwork;
        });
        return stable;
    }

    /** The map page's answer, which the host hands to the screen's WebViewClient. */
    private static void mapAnswers(a03_stable stable, String url) {
        // shouldOverrideUrlLoading returning true means the screen's client consumed the map URL
        // itself instead of letting the page load it.
        assertTrue(shadowOf(stable.a03_web).getWebViewClient().shouldOverrideUrlLoading(stable.a03_web, url));
    }

    private a03_stable newStable(String name, String address) {
        a03_stable stable = openStable(true);
        stable.a03_txt_name.setText(name);
        stable.a03_txt_stalls.setText("8");
        // "%20" is an encoded space, so the location arrives as "(52.1, 4.3)"; the farrier test
        // expects Latitude "52.1" and Longitude "4.3" split out of it.
        mapAnswers(stable, "ios:addr=" + address + "&loc=(52.1,%204.3)");
        return stable;
    }

    /** The host returns a03_stable's result to the dashboard once it has finished. */
    private void closed(a03_stable stable) {
        TestSupport.waitFor("the stable screen to close", stable::isFinishing);
        // Replays what the host does on finish: the editor's result code and intent go to the
        // dashboard under the intent saved in opened.
        shadowOf(dashboard).receiveResult(opened, shadowOf(stable).getResultCode(), shadowOf(stable).getResultIntent());
    }

    private static void pickPhoto(a03_stable stable, int width, int height) throws Exception {
        stable.onSelectImageClick(null);
        // The editor must offer a chooser; its intent is then used as the request the photo result
        // answers.
        ShadowActivity.IntentForResult chooser = shadowOf(stable).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank ARGB bitmap of the requested size, written as PNG to a temp file whose file
            // Uri becomes the chooser's result data.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(stable).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    private static byte[] serverPicture() {
        return (byte[]) Store.shared("StablePictures").get(0).get("Data");
    }

    private static byte[] localPicture() {
        // Reads the first ZSTABLE row; the tests that call this hold a single stable, so that row
        // is the one saved.
        try (Cursor c = db().getReadableDatabase().rawQuery("SELECT ZIMAGE FROM ZSTABLE", null)) {
            c.moveToFirst();
            return c.getBlob(0);
        }
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void farrierAddsStableWithPhotoAndCurrency() throws Exception {
        Store.User farrier = signIn(Store.addFarrier("farrier@stable.test", "Hay-2026"));
        a03_stable stable = newStable("North Barn", "Lane 1");
        assertTrue(opened.getBooleanExtra("IS_NEW", false));
        // The currency choice is shown to a farrier; the test then picks USD and expects "USD" on
        // the server.
        assertEquals(View.VISIBLE, stable.findViewById(R.id.a03_linear_currency).getVisibility());
        stable.a03_usd.performClick();
        pickPhoto(stable, 1600, 1200);
        stable.saveStable(null);
        closed(stable);

        Map<String, Object> saved = farrier.list("Stables").get(0);
        assertEquals("North Barn", saved.get("Name"));
        assertEquals("Lane 1", saved.get("Address"));
        assertEquals("52.1", saved.get("Latitude"));
        assertEquals("4.3", saved.get("Longitude"));
        // The stalls text "8" is stored in the stub store as a Long, hence 8L.
        assertEquals(8L, saved.get("Size"));
        assertEquals("USD", saved.get("Currency"));
        // The 1600×1200 photo reaches the server only 400 pixels wide, so the upload is expected
        // to be scaled down.
        assertEquals(400, ImageIO.read(new ByteArrayInputStream(serverPicture())).getWidth());
        assertEquals(1, stableList().getAdapter().getCount());
        // The dashboard's cached list must carry the server's ID, as a string, in ZSERVERID.
        assertEquals(String.valueOf(saved.get("ID")), u60_list_holder.stables.getJSONObject(0).getString("ZSERVERID"));
    }

    @Test
    public void editStableUpdatesItAndKeepsItsPhoto() throws Exception {
        Store.User rider = signIn(Store.addUser("rider@stable.test", "Hay-2026", null));
        a03_stable added = newStable("North Barn", "Lane 1");
        pickPhoto(added, 800, 600);
        added.saveStable(null);
        closed(added);
        // Both copies of the picture are taken before the edit; the edit picks no new photo, so
        // both must stay byte for byte equal.
        byte[] onServer = serverPicture();
        byte[] onDevice = localPicture();

        a03_stable stable = openStable(false);
        assertEquals("North Barn", stable.a03_txt_name.getText().toString());
        stable.a03_txt_stalls.setText("12");
        // The answer holds only a location, so the address must remain "Lane 1" while the latitude
        // changes to "52.2".
        mapAnswers(stable, "ios:loc=(52.2,%204.4)");
        stable.saveStable(null);
        closed(stable);

        Map<String, Object> saved = rider.list("Stables").get(0);
        assertEquals(12L, saved.get("Size"));
        assertEquals("52.2", saved.get("Latitude"));
        assertEquals("Lane 1", saved.get("Address"));
        assertEquals("12", u60_list_holder.stables.getJSONObject(0).getString("ZSIZE"));
        assertArrayEquals(onServer, serverPicture());
        assertArrayEquals(onDevice, localPicture());
    }

    private static void confirmDelete(a03_stable stable) {
        stable.onDeleteStableClick(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Counts ZDELETED rows for that server ID with ZTYPE 0, the type these tests look stable
     * deletions up under; 1 means the deletion waits in the local queue.
     */
    private static int queuedDeletion(Object serverId) {
        try (Cursor c = db().getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM ZDELETED WHERE ZSERVERID = ? AND ZTYPE = 0", new String[]{String.valueOf(serverId)})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void deleteStableRemovesItEverywhere() {
        Store.User rider = signIn(Store.addUser("rider@stable.test", "Hay-2026", null));
        a03_stable added = newStable("North Barn", "Lane 1");
        added.saveStable(null);
        closed(added);
        Object id = rider.list("Stables").get(0).get("ID");

        a03_stable stable = openStable(false);
        confirmDelete(stable);
        closed(stable);

        assertTrue(shadowOf(stable).getResultIntent().getBooleanExtra("STABLE_DELETED", false));
        assertTrue(rider.list("Stables").isEmpty());
        assertEquals(0, stableList().getAdapter().getCount());
        // A deletion the server accepted leaves nothing queued.
        assertEquals(0, queuedDeletion(id));
    }

    @Test
    public void deletionIsQueuedWithoutTokenOrWhenServerRefuses() {
        Store.User rider = signIn(Store.addUser("rider@stable.test", "Hay-2026", null));
        for (String name : new String[]{"North Barn", "South Barn"}) {
            a03_stable added = newStable(name, "Lane 1");
            added.saveStable(null);
            closed(added);
        }
        List<Map<String, Object>> onServer = rider.list("Stables");
        Object north = onServer.get(0).get("ID");
        Object south = onServer.get(1).get("ID");

        // Gone from the server already: RemoveStable answers 404.
        onServer.remove(0);
        a03_stable refused = openStable(false);
        confirmDelete(refused);
        closed(refused);
        assertEquals(1, queuedDeletion(north));

        // Removing the token through the dashboard's own preferences means the next editor opened
        // finds no token.
        dashboard.appSettings.edit().remove("access_token").apply();
        a03_stable stable = openStable(false);
        confirmDelete(stable);
        closed(stable);
        assertEquals(1, queuedDeletion(south));
        // South Barn is still on the server, because its deletion was only queued; the dashboard's
        // list is empty all the same.
        assertEquals(1, onServer.size());
        assertEquals(0, stableList().getAdapter().getCount());
    }

    @Test
    public void saveRefusesMissingFieldsUnlocatedAddressAndDuplicate() {
        Store.User rider = signIn(Store.addUser("rider@stable.test", "Hay-2026", null));
        SQLiteDatabase db = db().getWritableDatabase();
        // A row added straight to the local table with ZSERVERID 0; loadStables reloads it, so the
        // duplicate check can see it.
        db.execSQL("INSERT INTO ZSTABLE (ZNAME, ZADDRESS, ZSERVERID) VALUES ('North Barn', 'Lane 1', 0)");
        dashboard.loadStables();
        a03_stable stable = openStable(true);

        // The three refusals come in order: empty fields, then an address with no map location,
        // then a name and address already held locally.
        stable.saveStable(null);
        assertEquals(stable.getString(R.string.ERR_MANDATORY_FILEDS_STABLE), message(ShadowDialog.getLatestDialog()));

        stable.a03_txt_name.setText("North Barn");
        stable.a03_txt_address.setText("Lane 1");
        stable.a03_txt_stalls.setText("8");
        stable.saveStable(null);
        assertEquals(stable.getString(R.string.ERR_LOCATE_STABLE), message(ShadowDialog.getLatestDialog()));

        mapAnswers(stable, "ios:loc=(52.1,%204.3)");
        stable.saveStable(null);
        assertEquals(stable.getString(R.string.ERR_STABLE_NOT_UNIQUE), message(ShadowDialog.getLatestDialog()));
        assertTrue(rider.list("Stables").isEmpty());
    }
}

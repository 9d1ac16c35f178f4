/*
 * Drives a farrier's part of the app, almost all through a23_invoicing, whose ID_TABELLA extra
 * picks the mode: price list, adding a service to a horse, generating and listing invoices, and
 * the appointment calendar. Setup signs in a farrier account and seeds a second account that owns
 * a stable and a horse on the StubServer Store. It also writes one price-list service into the
 * local SQLite database opened through u00_sql_helper. Tests chain screens by building each next
 * activity from the intent the previous one started, and they wait for speedTestDone on each
 * before acting. Results are checked in the Store, the local tables and the adapters' counts, with
 * CalendarProvider playing the device calendar.
 */
package com.telvonor.horsepal1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Store;
import stubserver.StubServer;

/** A farrier's price list, services on horses, invoices and calendar (a23_invoicing). */
@RunWith(RobolectricTestRunner.class)
public class FarrierTest {

    /**
     * The farrier's account in the Store; tests read its lists to see what the app sent.
     */
    private Store.User farrier;
    /**
     * Opened with u00_sql_helper on HorsePal.sqlite; rows written through it are read by the
     * screens, and rows the screens write are counted through it.
     */
    private SQLiteDatabase db;
    /**
     * Server id of the owner's horse, used both in the local horse row and in HORSEID extras.
     */
    private long horseId;

    @BeforeClass
    public static void startBackend() {
        StubServer.start();
    }

    @Before
    public void signedInFarrierWithACustomersHorse() {
        StubServer.reset();
        farrier = Store.addFarrier("smith@forge.test", "Anvil-1");
        RuntimeEnvironment.getApplication().getSharedPreferences("HorsePal", Context.MODE_PRIVATE).edit()
                .putString("access_token", Store.tokenFor(farrier)).putString("acctype", "F").apply();
        // the horse and its stable belong to the owner's account, made by the owner's app
        Store.User owner = Store.addUser("owner@stable.test", "Hay-2026", null);
        // This profile name is what the invoice details later show as the recipient.
        owner.profile.put("Name", "Olivia");
        long stableId = Store.nextId();
        owner.list("Stables").add(Store.record("ID", stableId, "Name", "North Barn"));
        horseId = Store.nextId();
        // The horse refers to its stable by id, which the by-stable and by-owner modes follow to
        // find its services.
        owner.list("Horses").add(Store.record("ID", horseId, "Name", "Star", "StableID", stableId));
        db = new u00_sql_helper(RuntimeEnvironment.getApplication(), "HorsePal.sqlite", 1).getWritableDatabase();
        // The one price-list service every test can pick: Trim, with its prices kept as strings
        // per currency, 40 in EUR; its server id comes from the Store.
        db.execSQL("INSERT INTO ZFARRIERSERVICESLIST (ZSERVERID, ZDESCRIPTION, ZPRICEEUR, ZPRICEUSD, ZPRICEGBP) VALUES (?, 'Trim', '40', '45', '35')",
                new Object[] {Store.nextId()});
    }

    private static a23_invoicing open(Intent intent) {
        a23_invoicing screen = Robolectric.buildActivity(a23_invoicing.class, intent).setup().get();
        // Waits for speedTestDone, so the screen is used only after its speed test has finished.
        TestSupport.waitFor("the speed test", () -> screen.speedTestDone);
        return screen;
    }

    private static Intent mode(int idTabella) {
        // ID_TABELLA picks the a23_invoicing mode; the numbers are passed exactly as the screens
        // expect them.
        return new Intent(RuntimeEnvironment.getApplication(), a23_invoicing.class).putExtra("ID_TABELLA", idTabella);
    }

    private static Intent next(Activity activity) {
        // Waits with peek, which leaves the intent in place, then consumes it with get so the next
        // call sees the following one.
        TestSupport.waitFor("the next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter, outside any window; clicks on its buttons run
        // the listeners the adapter sets on it.
        return list.getAdapter().getView(position, null, list);
    }

    /** Adds the price list's first service to the horse, as the farrier dashboard opens it (mode 3). */
    private void addServiceToHorse() {
        addServiceToHorse(null);
    }

    /** The same, with the price typed over the list's when one is given. */
    private void addServiceToHorse(String price) {
        // Mode 3 as the farrier dashboard sends it: HORSEID as a string, and the currency that
        // chooses which price is filled in.
        a23_invoicing screen = open(mode(3).putExtra("HORSEID", String.valueOf(horseId))
                .putExtra("HORSENAME", "Star").putExtra("CURRENCY", "EUR"));
        screen.findViewById(R.id.a23_farrier_service_add_to_horse_select).performClick();
        ListView list = screen.findViewById(R.id.a23_lst_tabelle);
        // Picking the first price-list row fills its price for the given currency: EUR gives 40.
        list.performItemClick(row(list, 0), 0, 0);
        assertEquals("40", ((EditText) screen.findViewById(R.id.a23_farrier_service_add_to_horse_3)).getText().toString());
        // An empty string leaves the service without a price, which
        // invoiceTotalFollowsTheListedServices relies on.
        if (price != null) type(screen, R.id.a23_farrier_service_add_to_horse_3, price);
        screen.onBottomButtonClick(null);
        // The screen finishes only once the save has been answered.
        TestSupport.waitFor("the service saved", screen::isFinishing);
    }

    @Test
    public void farrierDashboardListsAddsAndDeletesServices() {
        // The local stable carries EUR, which comes back below as the CURRENCY extra for adding a
        // service.
        db.execSQL("INSERT INTO ZSTABLE (Z_PK, ZNAME, ZADDRESS, ZSERVERID, ZCURRENCY) VALUES (1, 'North Barn', 'Lane 1', 0, 'EUR')");
        // The horse row's server id is horseId, so services added in mode 3 belong to this horse.
        db.execSQL("INSERT INTO ZHORSE (Z_PK, ZNAME, ZSTABLE, ZSERVERID, ZIMAGE, ZPETNAME, ZYOB, ZBREED, ZCOLOUR, ZCONDITION, ZRUGTYPE)"
                + " VALUES (1, 'Star', 1, ?, X'00', 'Twinkle', 2015, 1, 2, 3, 1)", new Object[] {horseId});
        // Loads stables and horses from the tables just written, before the hub reads them.
        u05_cursor_helper.load_stables(db);
        u05_cursor_helper.load_horses(db);
        // a farrier's horses list: the stable's row on the hub, then the horse's details
        a00_dashboard hub = TestSupport.openHubOffline();
        ((ListView) hub.findViewById(R.id.a00_lst_stables)).performItemClick(null, 0, 0);
        a01_tabelle horses = Robolectric.buildActivity(a01_tabelle.class, next(hub)).setup().get();
        // For this account the details image opens a04_horse_dashboard_farrier, as checked next.
        row(horses.listView, 0).findViewById(R.id.a04_horse_dashboard_details_image).performClick();
        Intent open = next(horses);
        assertEquals(a04_horse_dashboard_farrier.class.getName(), open.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<a04_horse_dashboard_farrier> controller =
                Robolectric.buildActivity(a04_horse_dashboard_farrier.class, open).setup();
        a04_horse_dashboard_farrier dashboard = controller.get();
        ListView services = dashboard.findViewById(R.id.a04_lst_tabelle);
        assertEquals(0, services.getAdapter().getCount());

        dashboard.onNewItemClicked(null);
        Intent add = next(dashboard);
        assertEquals(3, add.getIntExtra("ID_TABELLA", 0));
        assertEquals("EUR", add.getStringExtra("CURRENCY"));
        // Services are added through the same mode 3 screen; pause and resume then make the
        // dashboard reload its list.
        addServiceToHorse();
        addServiceToHorse();
        controller.pause().resume();
        assertEquals(2, services.getAdapter().getCount());

        // both rows tapped before the first delete has answered
        View first = row(services, 0), second = row(services, 1);
        first.findViewById(R.id.a04_btn_delete).performClick();
        second.findViewById(R.id.a04_btn_delete).performClick();
        // The server list empties first; the adapter follows once the answers are handled.
        TestSupport.waitFor("the services deleted", () -> farrier.list("FarrierServices").isEmpty());
        TestSupport.waitFor("the rows gone", () -> services.getAdapter().getCount() == 0);

        // signed out, a service kept on the phone only is deleted from the list too
        RuntimeEnvironment.getApplication().getSharedPreferences("HorsePal", Context.MODE_PRIVATE).edit().remove("access_token").apply();
        // A service kept only in the local table, with status "0" like a freshly added one.
        db.execSQL("INSERT INTO ZFARRIERSERVICES (ZSERVERID, ZHORSEID, ZDESCRIPTION, ZPRICE, ZDATE, ZSTATUS, ZCURRENCY)"
                + " VALUES (5001, ?, 'Trim', '40', '2026-12-16', '0', 'EUR')", new Object[] {String.valueOf(horseId)});
        controller.pause().resume();
        assertEquals(1, services.getAdapter().getCount());
        row(services, 0).findViewById(R.id.a04_btn_delete).performClick();
        // Signed out, the delete happens on the device alone and at once: the count drops without
        // a wait and the table is empty.
        assertEquals(0, services.getAdapter().getCount());
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM ZFARRIERSERVICES", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
        }
    }

    @Test
    public void priceListAddsAndEditsAService() {
        a00_dashboard hub = TestSupport.openHubOffline();
        // The view tagged "1" in the hub's farrier layout opens the price list.
        hub.findViewById(R.id.a00_lay_farrier).findViewWithTag("1").performClick();
        a23_invoicing list = open(next(hub));
        // The bottom button opens the add form.
        list.onBottomButtonClick(null);
        a23_invoicing add = open(next(list));
        // Field 1 is the description; field 2 is saved as Price and ZPRICEEUR and field 4 as
        // PriceGBP, as the assertions below show.
        type(add, R.id.a23_farrier_service_add_1, "Shoeing");
        type(add, R.id.a23_farrier_service_add_2, "90");
        type(add, R.id.a23_farrier_service_add_3, "100");
        type(add, R.id.a23_farrier_service_add_4, "80");
        add.onBottomButtonClick(null);
        TestSupport.waitFor("the service saved", add::isFinishing);

        Map<String, Object> stored = farrier.list("FarrierServicesList").get(0);
        assertEquals("Shoeing", stored.get("Description"));
        assertEquals("80", stored.get("PriceGBP"));

        // Reopened in mode 1, the list holds the seeded Trim and the new service as row 1.
        list = open(mode(1));
        ListView rows = list.findViewById(R.id.a23_lst_tabelle);
        assertEquals(2, rows.getAdapter().getCount());
        row(rows, 1).findViewById(R.id.a04_btn_edit).performClick();
        a23_invoicing edit = open(next(list));
        // The edit form is filled from the row: field 2 shows 90.
        assertEquals("90", ((EditText) edit.findViewById(R.id.a23_farrier_service_add_2)).getText().toString());
        type(edit, R.id.a23_farrier_service_add_2, "95");
        edit.onBottomButtonClick(null);
        TestSupport.waitFor("the service updated", edit::isFinishing);

        // stored was read before the edit; the Store updated that same record, so it now reads 95.
        assertEquals("95", stored.get("Price"));
        // The local row is found by the record's lowercase id key, and its EUR column follows the
        // edit.
        try (Cursor c = db.rawQuery("SELECT ZPRICEEUR FROM ZFARRIERSERVICESLIST WHERE ZSERVERID = ?", new String[] {String.valueOf(stored.get("id"))})) {
            assertTrue(c.moveToFirst());
            assertEquals("95", c.getString(0));
        }
    }

    @Test
    public void serviceAddedToHorseFromPriceList() {
        addServiceToHorse();

        Map<String, Object> service = farrier.list("FarrierServices").get(0);
        // HorseID equals the long horseId, so the server keeps it as a long.
        assertEquals(horseId, service.get("HorseID"));
        assertEquals("Trim", service.get("Description"));
        assertEquals("EUR", service.get("Currency"));
        try (Cursor c = db.rawQuery("SELECT ZDESCRIPTION, ZSTATUS FROM ZFARRIERSERVICES WHERE ZSERVERID = ?", new String[] {String.valueOf(service.get("id"))})) {
            assertTrue(c.moveToFirst());
            // Status "0" marks the service as not yet invoiced; generating an invoice turns it to
            // "1", as the invoice test shows.
            assertEquals("0", c.getString(1));
        }
    }

    @Test
    public void invoiceByHorseIsGeneratedShownSentAndListed() {
        addServiceToHorse();
        addServiceToHorse();
        a23_invoicing by = open(mode(6));
        ListView choices = by.findViewById(R.id.a23_lst_tabelle);
        // Row 1 of the choices opens a picker with table id 21; the test answers it with the
        // horse's server id.
        choices.performItemClick(row(choices, 1), 1, 1);
        Intent picker = next(by);
        assertEquals(21, picker.getIntExtra("ID_TABELLA", 0));
        shadowOf(by).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("SERVERID", (int) horseId));

        a23_invoicing generate = open(next(by));
        ListView pending = generate.findViewById(R.id.a23_lst_tabelle);
        TestSupport.waitFor("the pending services", () -> pending.getAdapter() != null && pending.getAdapter().getCount() == 2);
        // total is 80, the sum of the two 40 prices.
        assertEquals(80, generate.total);
        // Generate opens the invoice details screen.
        generate.onBottomButtonClick(null);

        a23_invoicing details = open(next(generate));
        TextView total = details.findViewById(R.id.a23_invoincing_farrier_to_name);
        // The details load asynchronously and are ready once the recipient field shows the owner's
        // profile name.
        TestSupport.waitFor("the invoice details", () -> "Olivia".equals(total.getText().toString()));
        // The farrier's first invoice is numbered 0001.
        assertEquals("0001", ((TextView) details.findViewById(R.id.a23_invoincing_farrier_invoice_number)).getText().toString());
        // Generating the invoice marked its service with status 1.
        assertEquals("1", farrier.list("FarrierServices").get(0).get("Status"));
        // Sending adds a mail to the Outbox addressed to the horse's owner; the latest entry is
        // checked.
        details.onBottomButtonClick(null);
        TestSupport.waitFor("the invoice sent", details::isFinishing);
        assertEquals("owner@stable.test", Store.shared("Outbox").get(Store.shared("Outbox").size() - 1).get("To"));

        // Mode 0 lists the farrier's invoices, now the one just made.
        a23_invoicing invoices = open(mode(0));
        ListView listed = invoices.findViewById(R.id.a23_lst_tabelle);
        TestSupport.waitFor("the invoices", () -> listed.getAdapter() != null && listed.getAdapter().getCount() == 1);
    }

    @Test
    public void invoiceByStableAndByOwnerListTheirPendingServices() {
        addServiceToHorse();
        // Mode 7 lists stables that have pending services: one, the owner's.
        a23_invoicing stables = open(mode(7));
        ListView stableRows = stables.findViewById(R.id.a23_lst_tabelle);
        TestSupport.waitFor("the stables", () -> stableRows.getAdapter() != null && stableRows.getAdapter().getCount() == 1);
        stableRows.performItemClick(row(stableRows, 0), 0, 0);
        a23_invoicing byStable = open(next(stables));
        ListView stableServices = byStable.findViewById(R.id.a23_lst_tabelle);
        TestSupport.waitFor("the stable's services", () -> stableServices.getAdapter() != null && stableServices.getAdapter().getCount() == 1);

        // Mode 8 does the same by owner.
        a23_invoicing owners = open(mode(8));
        ListView ownerRows = owners.findViewById(R.id.a23_lst_tabelle);
        TestSupport.waitFor("the owners", () -> ownerRows.getAdapter() != null && ownerRows.getAdapter().getCount() == 1);
        ownerRows.performItemClick(row(ownerRows, 0), 0, 0);
        a23_invoicing byOwner = open(next(owners));
        ListView ownerServices = byOwner.findViewById(R.id.a23_lst_tabelle);
        TestSupport.waitFor("the owner's services", () -> ownerServices.getAdapter() != null && ownerServices.getAdapter().getCount() == 1);
        // One service at 40.
        assertEquals(40, byOwner.total);

        // the only service taken off, Generate makes no invoice
        row(ownerServices, 0).findViewById(R.id.a04_btn_edit).performClick();
        assertEquals(0, byOwner.total);
        byOwner.onBottomButtonClick(null);
        // With nothing left, Generate sends no invoice, so Invoices stays empty.
        assertTrue(farrier.list("Invoices").isEmpty());
    }

    @Test
    public void invoiceTotalFollowsTheListedServices() {
        addServiceToHorse();
        addServiceToHorse();
        // Two services at 40 and one with its price cleared.
        addServiceToHorse("");
        // Built through a controller so the screen can be paused and resumed.
        org.robolectric.android.controller.ActivityController<a23_invoicing> controller = Robolectric.buildActivity(
                a23_invoicing.class, mode(4).putExtra("HORSEID", String.valueOf(horseId))).setup();
        a23_invoicing generate = controller.get();
        ListView pending = generate.findViewById(R.id.a23_lst_tabelle);
        TestSupport.waitFor("the pending services", () -> pending.getAdapter() != null && pending.getAdapter().getCount() == 3);
        // Resuming reloads the list; total stays 80, so the reload replaces the previous sum
        // rather than adding to it.
        controller.pause().resume();
        TestSupport.waitFor("the services again", () -> pending.getAdapter().getCount() == 3);
        // 80 = 40 + 40, with nothing added for the empty price.
        assertEquals(80, generate.total);

        // the service left without a price
        row(pending, 2).findViewById(R.id.a04_btn_edit).performClick();
        // Removing the priceless row leaves 2 rows and the total unchanged.
        assertEquals(2, pending.getAdapter().getCount());
        assertEquals(80, generate.total);
        row(pending, 0).findViewById(R.id.a04_btn_edit).performClick();
        // Removing a row priced 40 lowers the total to 40.
        assertEquals(40, generate.total);
    }

    @Test
    public void cloudListWithoutSignInShowsNotLogged() {
        // An empty token, not only a missing one, is treated as signed out.
        RuntimeEnvironment.getApplication().getSharedPreferences("HorsePal", Context.MODE_PRIVATE).edit().putString("access_token", "").apply();
        a23_invoicing invoices = open(mode(0));
        TestSupport.waitFor("the refusal", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(invoices.getString(R.string.MSG_NOT_LOGGED), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the message closes the screen.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the screen closed", invoices::isFinishing);
    }

    /** Plays the device's calendar: events and reminders kept in memory. */
    public static class CalendarProvider extends ContentProvider {
        /**
         * Inserted rows in call order; a row's id is its 1-based position in its list.
         */
        final List<ContentValues> events = new ArrayList<>();
        final List<ContentValues> reminders = new ArrayList<>();
        /**
         * URIs passed to delete, in call order.
         */
        final List<Uri> deleted = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // the phone's one calendar that takes events
            MatrixCursor calendars = new MatrixCursor(p);
            // The four values must match the projection the app asks for, since MatrixCursor
            // rejects a row of another length; 7 is the id the app then writes as CALENDAR_ID.
            calendars.addRow(new Object[] {7L, "smith@forge.test", "Work", "smith@forge.test"});
            // Any other URI gets null.
            return uri.equals(CalendarContract.Calendars.CONTENT_URI) ? calendars : null;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Reminders go to their own list; every other insert, events included, goes to events.
            List<ContentValues> table = uri.equals(CalendarContract.Reminders.CONTENT_URI) ? reminders : events;
            table.add(values);
            // Appends the new size, so the first event comes back ending in 1, the id the app
            // stores as CalendarID.
            return Uri.withAppendedPath(uri, String.valueOf(table.size()));
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            deleted.add(uri);
            // Always reports one row deleted.
            return 1;
        }
    }

    @Test
    public void reminderAsksForTheCalendarAndTheAppointmentGoesIntoItAndIsDeleted() {
        // Registers the provider under the calendar authority so the app's resolver calls reach
        // it.
        CalendarProvider calendar = Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        a23_invoicing list = open(mode(11));
        list.onBottomButtonClick(null);
        a23_invoicing add = open(next(list));
        type(add, R.id.a23_farrier_calendar_add_1, "Shoeing Star");
        type(add, R.id.a23_farrier_calendar_add_2, "Front feet");
        type(add, R.id.a23_farrier_calendar_add_3, "20/12/2026");
        type(add, R.id.a23_farrier_calendar_add_5, "9:30");
        type(add, R.id.a23_farrier_calendar_add_4, "Lane 1");
        ((Switch) add.findViewById(R.id.a23_reminder)).setChecked(true);
        // Turning the reminder on asks for both calendar permissions; the test grants them
        // afterwards, before saving.
        assertArrayEquals(new String[] {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                shadowOf(add).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        add.onBottomButtonClick(null);
        TestSupport.waitFor("the appointment saved", add::isFinishing);

        assertEquals("Shoeing Star", calendar.events.get(0).getAsString(CalendarContract.Events.TITLE));
        // The event goes to calendar 7, the only calendar the provider lists.
        assertEquals(Long.valueOf(7), calendar.events.get(0).getAsLong(CalendarContract.Events.CALENDAR_ID));
        // The reminder is 24 × 60 = 1440 minutes, one day ahead.
        assertEquals(Integer.valueOf(24 * 60), calendar.reminders.get(0).getAsInteger(CalendarContract.Reminders.MINUTES));
        Map<String, Object> stored = farrier.list("FarrierCalendar").get(0);
        // The date and time fields are joined with a space.
        assertEquals("20/12/2026 9:30", stored.get("Date"));
        // CalendarID "1" is the event id taken from the provider's insert URI.
        assertEquals("1", stored.get("CalendarID"));

        a23_invoicing shown = open(mode(11));
        ListView rows = shown.findViewById(R.id.a23_lst_tabelle);
        assertEquals(1, rows.getAdapter().getCount());
        // In the calendar list the edit button deletes the appointment, both on the server and in
        // the device calendar by its stored event id.
        row(rows, 0).findViewById(R.id.a04_btn_edit).performClick();
        TestSupport.waitFor("the appointment deleted", () -> farrier.list("FarrierCalendar").isEmpty());
        assertEquals(Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, "1"), calendar.deleted.get(0));
        TestSupport.waitFor("the row gone", () -> rows.getAdapter().getCount() == 0);
    }

    /** Adds an appointment without touching its reminder (mode 12). */
    private static void addAppointment(String title) {
        // Opened directly in mode 12 rather than through mode 11's bottom button.
        a23_invoicing add = open(mode(12));
        type(add, R.id.a23_farrier_calendar_add_1, title);
        type(add, R.id.a23_farrier_calendar_add_2, "Hinds");
        type(add, R.id.a23_farrier_calendar_add_3, "21/12/2026");
        type(add, R.id.a23_farrier_calendar_add_5, "10:00");
        type(add, R.id.a23_farrier_calendar_add_4, "Lane 2");
        // The switch is never touched and no calendar permission is granted here, yet the save
        // goes through.
        add.onBottomButtonClick(null);
        TestSupport.waitFor("the appointment saved", add::isFinishing);
    }

    @Test
    public void appointmentWithoutTouchingTheReminderIsSaved() {
        addAppointment("Trim");
        // An untouched reminder is stored as OFF.
        assertEquals("OFF", farrier.list("FarrierCalendar").get(0).get("Reminder"));
        // The Store gave the appointment an id.
        assertNotNull(farrier.list("FarrierCalendar").get(0).get("id"));

        // both rows deleted before the first delete has answered
        addAppointment("Shoes");
        a23_invoicing shown = open(mode(11));
        ListView rows = shown.findViewById(R.id.a23_lst_tabelle);
        assertEquals(2, rows.getAdapter().getCount());
        // Both row views exist before either delete runs, so each tap carries its own appointment.
        View first = row(rows, 0), second = row(rows, 1);
        first.findViewById(R.id.a04_btn_edit).performClick();
        second.findViewById(R.id.a04_btn_edit).performClick();
        TestSupport.waitFor("the appointments deleted", () -> farrier.list("FarrierCalendar").isEmpty());
        TestSupport.waitFor("the rows gone", () -> rows.getAdapter().getCount() == 0);
        // Both deletes also removed the local ZFARRIERCALENDAR rows.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM ZFARRIERCALENDAR", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
        }
    }
}

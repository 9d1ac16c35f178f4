/*
 * Robolectric tests for the staff member form a09_staff_member and the staff list on the
 * dashboard, against the stub backend. Before each test, the setup puts the user's stable both in
 * the store and in ZSTABLE. load_stables fills u60_list_holder.stables, from which stablePk takes
 * the stable's local key, and the token and email go into preferences. seedVet adds a vet the same
 * way on both sides. Tests reach form fields by their integer tag, type into them, save and wait
 * for the form to finish. They then compare the store's StaffMembers with ZSTAFFMEMBER and
 * ZDELETED. The tall h2000dp screen lets the form's list draw every row.
 */
package com.telvonor.horsepal1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;
import stubserver.StubServer;

/** Staff of the dashboard's stable: add, edit, delete, copy from the list, call; refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class StaffTest {

    SQLiteDatabase db;
    Store.User user;
    /**
     * The stable's ID in the stub store; stablePk is the same stable's local Z_PK.
     */
    long stableId;
    int stablePk;

    @BeforeClass
    public static void startBackend() {
        StubServer.start();
    }

    /** A signed-in user whose stable is in the cloud and on the phone, as sign-in and sync leave them. */
    @Before
    public void signedInWithStable() {
        StubServer.reset();
        user = Store.addUser("owner@stable.test", "Hay-2026", null);
        stableId = Store.nextId();
        user.list("Stables").add(Store.record("ID", stableId, "Name", "North Barn"));
        db = new u00_sql_helper(RuntimeEnvironment.getApplication(), "HorsePal.sqlite", 1).getWritableDatabase();
        // ZSERVERID links the local stable to the store record added above.
        db.execSQL("INSERT INTO ZSTABLE (ZNAME, ZADDRESS, ZSERVERID) VALUES ('North Barn', 'Lane 1', ?)", new Object[]{stableId});
        u05_cursor_helper.load_stables(db);
        // The first loaded stable is North Barn, the only one at this point.
        stablePk = u60_list_holder.stables.optJSONObject(0).optInt("Z_PK");
        RuntimeEnvironment.getApplication().getSharedPreferences("HorsePal", Context.MODE_PRIVATE).edit()
                .putString("access_token", Store.tokenFor(user)).putString("user_email", user.email).apply();
    }

    /** A vet of the stable, synced: in the cloud and on the phone. */
    private long seedVet(String name, String mobile, String landline) {
        long id = Store.nextId();
        // Role 2 on both sides; dashboardOnVets shows these members under "Vet".
        user.list("StaffMembers").add(Store.record("ID", id, "Name", name, "Role", 2, "StableID", stableId));
        // The local row points at the stable by its local key and at the store by the server ID.
        // Its contact details "Mornings only" are what the edit and copy tests check.
        db.execSQL("INSERT INTO ZSTAFFMEMBER (ZNAME, ZADDRESS, ZMOBILEPHONENUMBER, ZLANDLINE, ZEMAIL, ZBUSINESSNAME, ZBUSINESSADDRESS, "
                + "ZBILLINGADDRESS, ZPRIMARYCONTACT, ZCONTACTDETAILS, ZSTAFFMEMBERSDETAILS, ZROLE, ZSTABLE, ZSERVERID) "
                + "VALUES (?, 'Mill Road', ?, ?, 'vet@clinic.test', '', '', '', '', 'Mornings only', '', 2, ?, ?)",
                new Object[]{name, mobile, landline, stablePk, id});
        return id;
    }

    private a00_dashboard dashboardOnVets() {
        return dashboardOnVets(Robolectric.buildActivity(a00_dashboard.class).setup().get());
    }

    private static a00_dashboard dashboardOnVets(a00_dashboard dash) {
        // The role button is clicked twice to move from the starting role to the one labelled
        // "Vet", as the assertion below checks.
        dash.onStaffRoleClick(null);
        dash.onStaffRoleClick(null);
        assertEquals("Vet", ((TextView) dash.findViewById(R.id.a00_btn_staff_role)).getText().toString());
        return dash;
    }

    private static a09_staff_member startForm(Intent intent) {
        assertEquals(a09_staff_member.class.getName(), intent.getComponent().getClassName());
        a09_staff_member form = Robolectric.buildActivity(a09_staff_member.class, intent).setup().get();
        // The form is usable only once its network check no longer reports a poor network.
        TestSupport.waitFor("the network check", () -> !form.isPoorNetwork);
        return form;
    }

    private static a09_staff_member openFirstVet(a00_dashboard dash) {
        ListView staff = dash.findViewById(R.id.a00_lst_staff);
        staff.performItemClick(null, 0, 0);
        return startForm(shadowOf(dash).getNextStartedActivity());
    }

    /**
     * Fields are found by tag, from what the tests show: 100 name, 101 address, 102 mobile, 103
     * landline, 104 email, 109 contact details.
     */
    private static EditText field(a09_staff_member form, int type) {
        return (EditText) form.a09_lst_staff_member.findViewWithTag(type);
    }

    /** Typed text reaches the form when the field loses focus, as on a device. */
    private static void type(a09_staff_member form, int type, String text) {
        // Focusing first means the field loses focus when another one is typed into, as on a
        // device; the address test saves while its field still holds focus.
        field(form, type).requestFocus();
        field(form, type).setText(text);
    }

    private static String latestMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // null when no dialog has been shown or it has no message view.
        TextView message = d == null ? null : d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private Cursor row(String where) {
        // where is pasted in as raw SQL; columns are 0 name, 1 role, 2 server ID, 3 mobile.
        // Returns null when no row matches, so row("1") checks that any row exists.
        Cursor c = db.rawQuery("SELECT ZNAME, ZROLE, ZSERVERID, ZMOBILEPHONENUMBER FROM ZSTAFFMEMBER WHERE " + where, null);
        return c.moveToFirst() ? c : null;
    }

    @Test
    public void addStaffMemberWithPickedRole() {
        a00_dashboard dash = Robolectric.buildActivity(a00_dashboard.class).setup().get();
        dash.onNewStaffMemberClick(null);
        a09_staff_member form = startForm(shadowOf(dash).getNextStartedActivity());
        type(form, 101, "Mill Road");
        type(form, 100, "Dr Hoof");
        type(form, 102, "0851234567");
        type(form, 103, "015550000");
        type(form, 104, "vet@clinic.test");

        // Row 12 is the role row. It opens the table picker with ID_TABELLA 206, and picking item
        // 2 leads to Role 2 below.
        form.a09_lst_staff_member.performItemClick(null, 12, 12);
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(206, pick.getIntExtra("ID_TABELLA", 0));
        a01_tabelle picker = Robolectric.buildActivity(a01_tabelle.class, pick).setup().get();
        picker.listView.performItemClick(null, 2, 2);
        // The picker's result is passed straight to the form under request code 206.
        form.onActivityResult(206, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        form.onSaveStaffMemberClick(null);

        TestSupport.waitFor("the saved member", form::isFinishing);
        Map<String, Object> saved = user.list("StaffMembers").get(0);
        assertEquals("Dr Hoof", saved.get("Name"));
        assertEquals("Mill Road", saved.get("Address"));
        assertEquals("015550000", saved.get("Landline"));
        assertEquals("vet@clinic.test", saved.get("Email"));
        assertEquals(2, saved.get("Role"));
        // The member is saved against the signed-in user's only synced stable.
        assertEquals(stableId, saved.get("StableID"));
        Cursor local = row("ZNAME = 'Dr Hoof'");
        assertEquals(2, local.getInt(1));
        assertEquals(String.valueOf(saved.get("ID")), local.getString(2));
    }

    @Test
    public void editKeepsShownRoleAndShowsContactDetails() {
        long id = seedVet("Dr Hoof", "0851234567", "");
        a09_staff_member form = openFirstVet(dashboardOnVets());
        // Contact details are shown when editing, and saving keeps them and the vet role.
        assertEquals(View.VISIBLE, field(form, 109).getVisibility());
        assertEquals("Mornings only", field(form, 109).getText().toString());

        type(form, 102, "0860000000");
        form.onSaveStaffMemberClick(null);

        TestSupport.waitFor("the update", form::isFinishing);
        Map<String, Object> saved = user.list("StaffMembers").get(0);
        assertEquals(2, saved.get("Role"));
        assertEquals("0860000000", saved.get("MobilePhoneNumber"));
        assertEquals("Mornings only", saved.get("ContactDetails"));
        assertEquals(2, row("ZSERVERID = " + id).getInt(1));
    }

    /** On a phone-sized screen, where the form's last rows (stable, role) are not drawn. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void addressTypedLastIsSaved() {
        seedVet("Dr Hoof", "0851234567", "");
        a09_staff_member form = openFirstVet(dashboardOnVets());
        type(form, 101, "Oak Lane");
        form.onSaveStaffMemberClick(null);

        TestSupport.waitFor("the update", form::isFinishing);
        assertEquals("Oak Lane", user.list("StaffMembers").get(0).get("Address"));
    }

    @Test
    public void hubListsThePickedStablesStaff() {
        // A second stable exists locally but is not loaded into the list holder. Before a pick,
        // the vets list is empty.
        seedVet("Dr Hoof", "0851234567", "");
        long acornId = Store.nextId();
        user.list("Stables").add(Store.record("ID", acornId, "Name", "Acorn Yard"));
        db.execSQL("INSERT INTO ZSTABLE (ZNAME, ZADDRESS, ZSERVERID) VALUES ('Acorn Yard', 'Lane 2', ?)", new Object[]{acornId});
        ActivityController<a00_dashboard> hub = Robolectric.buildActivity(a00_dashboard.class).setup();
        a00_dashboard dash = dashboardOnVets(hub.get());
        ListView staff = dash.findViewById(R.id.a00_lst_staff);
        assertEquals(0, staff.getCount());

        dash.onStaffStableClick(null);
        Intent pick = shadowOf(dash).getNextStartedActivityForResult().intent;
        a01_tabelle picker = Robolectric.buildActivity(a01_tabelle.class, pick).setup().get();
        // Row 1 of the stable picker is North Barn: after it the seeded vet appears, and its form
        // carries stablePk.
        picker.listView.performItemClick(null, 1, 1);
        // The result arrives while the dashboard is paused, and the resume after it runs as when
        // returning on a device.
        hub.pause();
        shadowOf(dash).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        hub.resume();
        assertEquals(1, staff.getCount());
        assertEquals(stablePk, openFirstVet(dash).current_stable_pk);
    }

    @Test
    public void deleteRemovesMemberEverywhere() {
        seedVet("Dr Hoof", "0851234567", "");
        a09_staff_member form = openFirstVet(dashboardOnVets());
        form.onDeleteStaffMemberClick(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestSupport.waitFor("the removal", form::isFinishing);
        assertTrue(user.list("StaffMembers").isEmpty());
        assertNull(row("1"));
        // A successful server delete queues nothing in ZDELETED.
        assertFalse(db.rawQuery("SELECT ZSERVERID FROM ZDELETED", null).moveToFirst());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }

    @Test
    public void copyFromListAsNewMember() {
        seedVet("Dr Hoof", "0851234567", "015550000");
        a00_dashboard dash = Robolectric.buildActivity(a00_dashboard.class).setup().get();
        // Only one role click here, so the dashboard is not on "Vet". The copy is saved with Role
        // 1 rather than the source's 2.
        dash.onStaffRoleClick(null);
        dash.onNewStaffMemberClick(null);
        a09_staff_member form = startForm(shadowOf(dash).getNextStartedActivity());

        form.onStaffMemberSelect(null);
        a18_staff_member_list list = Robolectric.buildActivity(a18_staff_member_list.class,
                shadowOf(form).getNextStartedActivityForResult().intent).setup().get();
        list.listView.performItemClick(null, 0, 0);
        // Request code 1 carries the list's choice back to the form.
        form.onActivityResult(1, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // Runs the main looper's pending work so the copied values are in the fields before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Dr Hoof", field(form, 100).getText().toString());
        form.onSaveStaffMemberClick(null);

        TestSupport.waitFor("the copy", form::isFinishing);
        List<Map<String, Object>> staff = user.list("StaffMembers");
        // The original stays, and the copy is a second record with the landline and contact
        // details carried over.
        assertEquals(2, staff.size());
        assertEquals("Dr Hoof", staff.get(1).get("Name"));
        assertEquals("015550000", staff.get(1).get("Landline"));
        assertEquals("Mornings only", staff.get(1).get("ContactDetails"));
        assertEquals(1, staff.get(1).get("Role"));
    }

    @Test
    public void callButtonsDialTheMembersNumbers() {
        seedVet("Dr Hoof", "0851234567", "015550000");
        seedVet("Dr Mane", "0869999999", "");
        // With CALL_PHONE granted, the call buttons are expected to start ACTION_CALL directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        a00_dashboard dash = dashboardOnVets();
        ListView staff = dash.findViewById(R.id.a00_lst_staff);

        View hoof = staff.getAdapter().getView(0, null, staff);
        hoof.findViewById(R.id.r09_btn_call_mobile).performClick();
        Intent call = shadowOf(dash).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:0851234567"), call.getData());
        hoof.findViewById(R.id.r09_btn_call_landline).performClick();
        assertEquals(Uri.parse("tel:015550000"), shadowOf(dash).getNextStartedActivity().getData());

        View mane = staff.getAdapter().getView(1, null, staff);
        // The second vet has an empty landline, so its landline button is hidden.
        assertEquals(View.GONE, mane.findViewById(R.id.r09_btn_call_landline).getVisibility());
    }

    @Test
    public void missingNameAndServerRefusalKeepNothing() {
        a00_dashboard dash = Robolectric.buildActivity(a00_dashboard.class).setup().get();
        dash.onNewStaffMemberClick(null);
        a09_staff_member form = startForm(shadowOf(dash).getNextStartedActivity());
        type(form, 102, "0851234567");
        form.onSaveStaffMemberClick(null);
        // A save without a name shows the message and leaves the form open.
        assertEquals(form.getString(R.string.ERR_MANDATORY_FIELDS_STAFF_MEMBER), latestMessage());
        assertFalse(form.isFinishing());

        // With the user's stables gone from the store, the next save is expected to be refused.
        // Nothing may then be kept, locally or in the store.
        user.list("Stables").clear();
        type(form, 100, "Dr Hoof");
        form.onSaveStaffMemberClick(null);
        TestSupport.waitFor("the refusal", () -> form.getString(R.string.ERR_STAFF_MEMBER_NOT_SAVED).equals(latestMessage()));
        assertNull(row("1"));
        assertTrue(user.list("StaffMembers").isEmpty());
    }

    @Test
    public void withoutTokenChangesStayOnPhone() {
        RuntimeEnvironment.getApplication().getSharedPreferences("HorsePal", Context.MODE_PRIVATE).edit().remove("access_token").apply();
        long id = seedVet("Dr Hoof", "0851234567", "");
        a00_dashboard dash = dashboardOnVets();
        dash.onNewStaffMemberClick(null);
        a09_staff_member form = startForm(shadowOf(dash).getNextStartedActivity());
        type(form, 100, "Dr Mane");
        form.onSaveStaffMemberClick(null);
        // Without a token, the form finishes at once. The new member stays local with ZSERVERID 0,
        // and its role is 2, taken from the dashboard's vets filter.
        assertTrue(form.isFinishing());
        assertEquals(0, row("ZNAME = 'Dr Mane'").getInt(2));
        assertEquals(2, row("ZNAME = 'Dr Mane'").getInt(1));

        form = openFirstVet(dash);
        form.onDeleteStaffMemberClick(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the confirmed delete run its queued work on the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());
        assertNull(row("ZSERVERID = " + id));
        Cursor deleted = db.rawQuery("SELECT ZTYPE FROM ZDELETED WHERE ZSERVERID = " + id, null);
        assertTrue(deleted.moveToFirst());
        // The local row goes, and a ZDELETED row with ZTYPE 5 holds the vet's server ID. The store
        // still has the record.
        assertEquals(5, deleted.getInt(0));
        assertEquals(1, user.list("StaffMembers").size());
    }
}

/*
 * Tests the invitations screen and the dashboard's notification list against the stub backend and
 * the app's own SQLite database. Before each test, ownerWithHorses creates two users and a stable
 * holding two local horses, of which only Star also exists on the server. The helpers sign a user
 * in through the "HorsePal" preferences, open a13_invitations, answer its pick-list requests
 * through a real a01_tabelle, and read list counts and row labels. Server replies arrive
 * asynchronously, so each test waits with TestSupport.waitFor before asserting on them.
 */
package com.telvonor.horsepal1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;
import stubserver.StubServer;

/** Invitations for a horse (sent, received, refused) and the dashboard's notifications. */
@RunWith(RobolectricTestRunner.class)
public class InvitationTest {

    SQLiteDatabase db;
    Store.User owner;
    Store.User friend;
    /**
     * starPk and stablePk are local primary keys read back after inserting; starId is Star's
     * server ID, stored both in the owner's Horses list and in the local row's ZSERVERID.
     */
    int stablePk;
    long starId;
    int starPk;

    @BeforeClass
    public static void startBackend() {
        // Started once for the class; reset in ownerWithHorses clears users and records so tests
        // do not see each other's data.
        StubServer.start();
    }

    /** The owner's horse Star is in the cloud and on the phone; Comet only on the phone. */
    @Before
    public void ownerWithHorses() {
        StubServer.reset();
        owner = Store.addUser("owner@stable.test", "Hay-2026", null);
        friend = Store.addUser("friend@stable.test", "Oats-2026", null);
        starId = Store.nextId();
        // Giving the server record the same ID as the local ZSERVERID is what puts Star in the
        // cloud as well as on the phone.
        owner.list("Horses").add(Store.record("ID", starId, "Name", "Star"));
        // Version 1 of the app's database file; getWritableDatabase creates the tables that the
        // inserts below rely on.
        db = new u00_sql_helper(RuntimeEnvironment.getApplication(), "HorsePal.sqlite", 1).getWritableDatabase();
        db.execSQL("INSERT INTO ZSTABLE (ZNAME, ZADDRESS, ZSERVERID) VALUES ('North Barn', 'Lane 1', 0)");
        // MAX(Z_PK) straight after the insert yields the new row's key, because nothing else
        // writes to this database during setup.
        stablePk = (int) db.compileStatement("SELECT MAX(Z_PK) FROM ZSTABLE").simpleQueryForLong();
        starPk = localHorse("Star", starId);
        // A server ID of 0 leaves Comet on the phone only, which sendingRefusals needs for its
        // "not in cloud" refusal.
        localHorse("Comet", 0);
    }

    private int localHorse(String name, long serverId) {
        db.execSQL("INSERT INTO ZHORSE (ZNAME, ZSERVERID, ZSTABLE) VALUES (?, ?, ?)", new Object[]{name, serverId, stablePk});
        return (int) db.compileStatement("SELECT MAX(Z_PK) FROM ZHORSE").simpleQueryForLong();
    }

    private static void signIn(Store.User u) {
        // The same preference file and keys the app reads; apply updates the in-memory values at
        // once, so the next screen sees them.
        RuntimeEnvironment.getApplication().getSharedPreferences("HorsePal", Context.MODE_PRIVATE).edit()
                .putString("access_token", Store.tokenFor(u)).putString("user_email", u.email).apply();
    }

    /** As the horse dashboard's invite button opens it. */
    private static a13_invitations openForHorse(int pk, long id, String name) {
        // HORSE_ID is put as an int, so the long server ID is narrowed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), a13_invitations.class)
                .putExtra("HORSE_PK", pk).putExtra("HORSE_ID", (int) id).putExtra("HORSE_NAME", name);
        return Robolectric.buildActivity(a13_invitations.class, intent).setup().get();
    }

    /** Opens the asked pick-list, picks the row and hands the answer back as Android would. */
    private static void pick(a13_invitations inv, int table, int position) {
        // Pops the last startActivityForResult; the ID_TABELLA check fails if the screen asked for
        // a different pick-list.
        ShadowActivity.IntentForResult asked = shadowOf(inv).getNextStartedActivityForResult();
        assertEquals(table, asked.intent.getIntExtra("ID_TABELLA", 0));
        a01_tabelle picker = Robolectric.buildActivity(a01_tabelle.class, asked.intent).setup().get();
        picker.listView.performItemClick(null, position, position);
        // The picker's result is handed back by hand, since it is built separately and Robolectric
        // does not return it on its own.
        inv.onActivityResult(asked.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static void send(a13_invitations inv, String email, int role) {
        inv.a13_txt_invitation_email.setText(email);
        inv.onSelectPropertyRoleInvitationsClick(null);
        pick(inv, 201, role);
        inv.onSendInvitationClick(null);
    }

    private static int shown(a13_invitations inv) {
        // -1 means no adapter yet (still loading) and 0 means an empty loaded list, so waiting for
        // 0 is a real wait.
        return inv.a13_lst_invitations.getAdapter() == null ? -1 : inv.a13_lst_invitations.getAdapter().getCount();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String latestMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // android.R.id.message is the message view of the platform's alert dialog; null is
        // returned if no dialog or no such view exists.
        TextView message = d == null ? null : d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void sentInvitationShowsForSenderAndInvited() {
        signIn(owner);
        a13_invitations inv = openForHorse(starPk, starId, "Star");
        // Position 1 in the role list is labelled "Associate".
        send(inv, "friend@stable.test", 1);
        assertEquals("Associate", inv.a13_btn_select_role.getText().toString());

        TestSupport.waitFor("the sent invitation", () -> shown(inv) == 1);
        View row = inv.a13_lst_invitations.getAdapter().getView(0, null, inv.a13_lst_invitations);
        assertEquals("Star", text(row, R.id.r13_lbl_horse));
        assertEquals("friend@stable.test", text(row, R.id.r13_lbl_email));
        assertEquals("Associate", text(row, R.id.r13_lbl_role));

        signIn(friend);
        a13_invitations theirs = Robolectric.buildActivity(a13_invitations.class).setup().get();
        // Opened with no horse extras; waiting for an empty sent list confirms that the friend's
        // screen has loaded.
        TestSupport.waitFor("the friend's invitations", () -> shown(theirs) == 0);
        // The received count is asserted straight after switching segment, without waiting.
        theirs.onSegmentInvitationClick(theirs.a13_btn_received);
        assertEquals(1, shown(theirs));
    }

    @Test
    public void sendingRefusals() {
        signIn(owner);
        a13_invitations inv = Robolectric.buildActivity(a13_invitations.class).setup().get();
        // Nothing is filled in yet, so the mandatory-fields message comes up.
        inv.onSendInvitationClick(null);
        assertEquals(inv.getString(R.string.ERR_MANDATORY_FILEDS_INVITATION), latestMessage());

        inv.onSelectHorseInvitationsClick(null);
        pick(inv, 6, 0);
        // Position 0 of the horse list is Comet, even though Star was inserted first.
        assertEquals("Comet", inv.a13_btn_select_horse.getText().toString());
        send(inv, "friend@stable.test", 0);
        // Comet's server ID is 0, so the send is refused on the phone.
        assertEquals(inv.getString(R.string.MSG_HORSE_NOT_IN_CLOUD), latestMessage());

        inv.onSelectHorseInvitationsClick(null);
        pick(inv, 6, 1);
        send(inv, "friend-at-stable", 0);
        // Star passes the cloud check, so the malformed address reaches the server; String.valueOf
        // turns a missing dialog into "null" and keeps polling.
        TestSupport.waitFor("the server's refusal", () -> String.valueOf(latestMessage()).contains("not a valid e-mail"));

        // Only the token is removed; the form still holds Star and a role.
        RuntimeEnvironment.getApplication().getSharedPreferences("HorsePal", Context.MODE_PRIVATE).edit().remove("access_token").apply();
        inv.onSendInvitationClick(null);
        assertEquals(inv.getString(R.string.MSG_NOT_LOGGED), latestMessage());
        // None of the four attempts stored an invitation.
        assertTrue(Store.shared("Invitations").isEmpty());
    }

    @Test
    public void notificationsOpenInvitationsAndReadings() {
        long blazeId = Store.nextId();
        friend.list("Horses").add(Store.record("ID", blazeId, "Name", "Blaze"));
        signIn(friend);
        a13_invitations inv = openForHorse(localHorse("Blaze", blazeId), blazeId, "Blaze");
        // The friend invites the owner, which gives the owner's dashboard its invitation
        // notification.
        send(inv, "owner@stable.test", 0);
        TestSupport.waitFor("the sent invitation", () -> shown(inv) == 1);
        long now = System.currentTimeMillis();
        // Two readings for Star: 40.0 two hours ago (7200000 ms) and 30.0 one hour ago.
        Store.shared("Registrations").add(Store.record("HorseID", starId, "Date", new Date(now - 7200000), "Temperature", 40.0, "Humidity", 50.0));
        Store.shared("Registrations").add(Store.record("HorseID", starId, "Date", new Date(now - 3600000), "Temperature", 30.0, "Humidity", 50.0));

        signIn(owner);
        a00_dashboard dash = Robolectric.buildActivity(a00_dashboard.class).setup().get();
        ListView list = dash.findViewById(R.id.a00_lst_notifications);
        TestSupport.waitFor("the notifications", () -> list.getAdapter() != null);
        // Three rows: the invitation, a new reading, and a wellbeing alert whose message contains
        // the 40.0 temperature.
        assertEquals(3, list.getAdapter().getCount());
        View invitation = list.getAdapter().getView(0, null, list);
        View reading = list.getAdapter().getView(1, null, list);
        View alert = list.getAdapter().getView(2, null, list);
        assertEquals("Invitation", text(invitation, R.id.r04_lbl_type));
        assertTrue(text(invitation, R.id.r04_lbl_message).contains("friend@stable.test"));
        assertEquals("New reading", text(reading, R.id.r04_lbl_type));
        assertEquals("Wellbeing alert", text(alert, R.id.r04_lbl_type));
        assertTrue(text(alert, R.id.r04_lbl_message).contains("40.0"));

        invitation.findViewById(R.id.r04_btn_action).performClick();
        // The invitation's action opens a13_invitations; getNextStartedActivity removes it from
        // the queue, so the next call returns the alert's intent.
        assertEquals(a13_invitations.class.getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
        alert.findViewById(R.id.r04_btn_action).performClick();
        Intent readings = shadowOf(dash).getNextStartedActivity();
        assertEquals(301, readings.getIntExtra("ID_TABELLA", 0));
        // The alert's intent carries Star's local key, not its server ID.
        assertEquals(starPk, readings.getIntExtra("HORSE_PK", 0));
    }
}

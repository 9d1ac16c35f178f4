// Stand-in for the app's backend (for runs and tests): stable staff, horse invitations and the notifications computed from them and from readings.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Staff members are per user in User.list("StaffMembers"), with the keys the sync reads (ID, Name,
 * Address, Role, MobilePhoneNumber, Landline, Email, BusinessName, BusinessAddress, BillingAddress,
 * PrimaryContact, ContactDetails, StaffMembersDetails, StableID, LastUpdate "yyyy-MM-dd'T'HH:mm:ss").
 * Invitations are shared (Store.shared(INVITATIONS)) as {ID, From, Email, Role, HorseID, Horse,
 * Date, State}: the sender and the invited email both see them. Error replies are plain text, which
 * the app shows as they are.
 */
final class Staff {
    private Staff() {}

    static final String INVITATIONS = "Invitations";
    private static final String[] FIELDS = {"Name", "Address", "MobilePhoneNumber", "Landline", "Email", "BusinessName",
            "BusinessAddress", "BillingAddress", "PrimaryContact", "ContactDetails", "StaffMembersDetails"};

    static void register() {
        StubServer.route("/apiv2/AddStaffMembers.php", Staff::add);
        StubServer.route("/apiv2/UpdateStaffMembers.php", Staff::update);
        StubServer.route("/apiv2/RemoveStaffMembers.php", Staff::remove);
        StubServer.route("/apiv2/AddInvitations.php", Staff::invite);
        StubServer.route("/apiv2/GetInvitations.php", Staff::invitations);
        StubServer.route("/apiv2/GetNotifications.php", Staff::notifications);
    }

    private static String format(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, String id) {
        for (Map<String, Object> r : list) if (String.valueOf(r.get("ID")).equals(id)) return r;
        return null;
    }

    /** Form fields as FIELDS, StableID, Role, LastUpdate ("yyyy-MM-dd HH:mm:ss"); ID too for an update. */
    private static String fill(Store.User u, Map<String, Object> r, Map<String, String> f) {
        if (f.get("Name") == null || f.get("Name").trim().isEmpty()) return "The Name field is required.";
        if (find(u.list("Stables"), f.get("StableID")) == null) return "The stable " + f.get("StableID") + " does not exist.";
        for (String k : FIELDS) r.put(k, f.get(k) == null ? "" : f.get(k));
        r.put("Role", Integer.parseInt(f.get("Role")));
        r.put("StableID", Long.parseLong(f.get("StableID")));
        r.put("LastUpdate", f.get("LastUpdate") == null ? format(new Date()) : f.get("LastUpdate").replace(' ', 'T'));
        return null;
    }

    /** 201 {"ID"}. */
    static Reply add(Exchange ex) {
        Store.User u = ex.user();
        if (u == null) return Reply.unauthorized();
        Map<String, Object> r = Store.record("ID", Store.nextId());
        String error = fill(u, r, ex.form());
        if (error != null) return Reply.text(400, error);
        u.list("StaffMembers").add(r);
        return Reply.json(201, Store.record("ID", r.get("ID")));
    }

    static Reply update(Exchange ex) {
        Store.User u = ex.user();
        if (u == null) return Reply.unauthorized();
        Map<String, String> f = ex.form();
        Map<String, Object> r = find(u.list("StaffMembers"), f.get("ID"));
        if (r == null) return Reply.notFound("The staff member " + f.get("ID") + " does not exist.");
        String error = fill(u, r, f);
        return error == null ? Reply.empty(200) : Reply.text(400, error);
    }

    /** Form ID. */
    static Reply remove(Exchange ex) {
        Store.User u = ex.user();
        if (u == null) return Reply.unauthorized();
        Map<String, Object> r = find(u.list("StaffMembers"), ex.form().get("ID"));
        if (r == null) return Reply.notFound("The staff member does not exist.");
        u.list("StaffMembers").remove(r);
        return Reply.empty(200);
    }

    /** JSON {"Email","Role","HorseID"} (strings) for one of the user's horses; 201 {"ID"}. */
    static Reply invite(Exchange ex) {
        Store.User u = ex.user();
        if (u == null) return Reply.unauthorized();
        Map<String, Object> in;
        try { in = ex.jsonObject(); }
        catch (IllegalArgumentException e) { return Reply.text(400, "The request is invalid."); }
        String email = String.valueOf(in.get("Email")).trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Reply.text(400, "The Email field is not a valid e-mail address.");
        Map<String, Object> horse = find(u.list("Horses"), String.valueOf(in.get("HorseID")));
        if (horse == null) return Reply.text(400, "The horse " + in.get("HorseID") + " does not exist.");
        Map<String, Object> r = Store.record("ID", Store.nextId(), "From", u.email, "Email", email,
                "Role", Integer.parseInt(String.valueOf(in.get("Role"))), "HorseID", horse.get("ID"),
                "Horse", horse.get("Name"), "Date", new Date(), "State", 0);
        Store.shared(INVITATIONS).add(r);
        return Reply.json(201, Store.record("ID", r.get("ID")));
    }

    private static boolean mine(String email, Store.User u) {
        return Store.key(email).equals(Store.key(u.email));
    }

    /** The user's sent and received invitations, newest first: [{Email, InvitationDate, Horse, Role, State}]. */
    static Reply invitations(Exchange ex) {
        Store.User u = ex.user();
        if (u == null) return Reply.unauthorized();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : Store.shared(INVITATIONS)) {
            if (mine((String) r.get("From"), u) || mine((String) r.get("Email"), u)) {
                out.add(0, Store.record("Email", r.get("Email"), "InvitationDate", format((Date) r.get("Date")),
                        "Horse", r.get("Horse"), "Role", r.get("Role"), "State", r.get("State")));
            }
        }
        return Reply.ok(out);
    }

    private static double limit(Store.User u, String name) {
        return Double.parseDouble(String.valueOf(u.settings.get(name))) / 10;
    }

    /**
     * Newest first: [{NotificationDate, NotificationType, Message, DestinationID}]. Type 0: an
     * invitation received (DestinationID the horse); for each of the user's horses, type 1: a
     * reading outside the user's limits, and type 2: its newest reading.
     */
    static Reply notifications(Exchange ex) {
        Store.User u = ex.user();
        if (u == null) return Reply.unauthorized();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : Store.shared(INVITATIONS)) {
            if (mine((String) r.get("Email"), u)) {
                out.add(notification((Date) r.get("Date"), 0, r.get("From") + " invited you to " + r.get("Horse")
                        + ((Integer) r.get("Role") == 0 ? " as owner." : " as associate."), r.get("HorseID")));
            }
        }
        for (Map<String, Object> h : u.list("Horses")) {
            Map<String, Object> newest = null;
            for (Map<String, Object> r : Store.shared(Readings.REGISTRATIONS)) {
                if (!String.valueOf(r.get("HorseID")).equals(String.valueOf(h.get("ID")))) continue;
                double t = (Double) r.get("Temperature"), m = (Double) r.get("Humidity");
                if (t < limit(u, "TemperatureLowerLimit") || t > limit(u, "TemperatureUpperLimit")
                        || m < limit(u, "HumidityLowerLimit") || m > limit(u, "HumidityUpperLimit")) {
                    out.add(notification((Date) r.get("Date"), 1, h.get("Name") + ": temperature " + t + ", humidity " + m
                            + " outside the limits.", h.get("ID")));
                }
                if (newest == null || ((Date) r.get("Date")).after((Date) newest.get("Date"))) newest = r;
            }
            if (newest != null) {
                out.add(notification((Date) newest.get("Date"), 2, h.get("Name") + ": temperature " + newest.get("Temperature")
                        + ", humidity " + newest.get("Humidity") + ".", h.get("ID")));
            }
        }
        out.sort(Comparator.comparing((Map<String, Object> n) -> (String) n.get("NotificationDate")).reversed());
        return Reply.ok(out);
    }

    private static Map<String, Object> notification(Date date, int type, String message, Object destination) {
        return Store.record("NotificationDate", format(date), "NotificationType", type, "Message", message, "DestinationID", destination);
    }
}

// Stand-in for the app's backend (for runs and tests): the two-way sync (SyncData, SyncDataToCloud).
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * SyncData returns a user's own lists as they are stored, so every area that stores these records
 * (AddStables, AddHorse, AddStaffMembers, the farrier endpoints, ...) keeps exactly these keys and
 * value kinds in Store.User.list(NAME), as the app's sync reads them. Ids come from Store.nextId().
 * "text" is a String, "number" a Long (Height a Double), "flag" a Boolean. Stamps are written with
 * the default time zone, as the app reads them:
 *   STAMP  = "yyyy-MM-dd'T'HH:mm:ss" (lastUpdate(date) below)
 *   FSTAMP = "yyyy-MM-dd HH:mm:ss"   (farrier lists)
 *
 * "Stables":           ID number, UserID text (String.valueOf(owner.id)), Name, Address, Latitude,
 *                      Longitude text, Size number, Currency text, PictureURL text ("" when none), LastUpdate STAMP
 * "Horses":            ID number, StableID number (the stable's ID), Name, PetName, RFID,
 *                      PassportNumber text, Role, YOB, Condition, Color, RugType number,
 *                      Height Double, Breed text (the breed's name, as the app sends it),
 *                      BreedDad, BreedMom, BreedGranPaDad, BreedGranMaDad, BreedGranPaMom,
 *                      BreedGranMaMom text, Clipped, Pony flag, DateOfDeath text ("" or STAMP),
 *                      BeaconID text (beacon UUID, "" when none), BeaconName text,
 *                      PictureURL text ("" when none), LastUpdate STAMP
 * "StaffMembers":      ID number, StableID number, Role number, Name, Address, MobilePhoneNumber,
 *                      Landline, Email, BusinessName, BusinessAddress, BillingAddress,
 *                      PrimaryContact, ContactDetails, StaffMembersDetails text, LastUpdate STAMP
 * "PurchaseHistories": HorseID number, AmountPaid, PricePaid number, DateOfPurchase,
 *                      DateSold text ("" or STAMP), NameOfBuyer, PurchasedFrom text
 * "FarrierServices":   id number (lower case), HorseID number, StaffID text (farrier's user id),
 *                      Description, Date, Status, Note, Price, InvoiceID, Currency text,
 *                      LastUpdated FSTAMP
 * "FarrierServicesList": id number, UserID text, Description text, Price text (euro), PriceGBP,
 *                      PriceUSD text, LastUpdated FSTAMP
 * "FarrierCalendar":   id number, UserID, Title, Address, Date, Note, Reminder, CalendarID text,
 *                      LastUpdated FSTAMP
 * The profile (UserProfile) is Store.User.profile over the defaults below, the settings
 * (UserSettings) Store.User.settings.
 */
public final class Sync {
    private Sync() {}

    /** The server's breed table: the same names, in the same order, as the app's horse_breeds. */
    static final List<String> BREEDS = Arrays.asList("Not specified", "Appaloosa", "Arabian", "Cob",
            "Connemara", "Friesian", "Hanoverian", "Irish Draught", "Irish Sport Horse", "Quarter Horse",
            "Shetland Pony", "Thoroughbred", "Warmblood", "Welsh Pony", "Other");

    /** Deletion types the app queues (ZDELETED.ZTYPE) and the lists they remove from. */
    private static final Map<String, String> DELETED = Map.of("0", "Stables", "1", "Horses", "5", "StaffMembers");

    public static void register() {
        StubServer.route("/apiv2/SyncData.php", Sync::syncData);
        StubServer.route("/apiv2/SyncDataToCloud.php", Sync::toCloud);
    }

    /** A STAMP for the given time. */
    public static String lastUpdate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(date);
    }

    /** The breed name at an index of the app's horse_breeds, "" if there is none. */
    public static String breedName(String index) {
        int i = (int) num(index);
        return i >= 0 && i < BREEDS.size() ? BREEDS.get(i) : "";
    }

    /** GET with a bearer token: the user's profile, settings and lists (farrier lists for acctype F). */
    static Reply syncData(Exchange ex) {
        Store.User u = ex.user();
        if (u == null) return Reply.unauthorized();
        if (!ex.method().equals("GET")) return Reply.methodNotAllowed("GET");
        Map<String, Object> profile = Store.record("UserID", String.valueOf(u.id), "Name", "", "Address", "",
                "MobilePhoneNumber", "", "DateOfBirth", "", "PrimaryInterest", "", "Landline", "", "Gender", 0L,
                "Occupation", "", "BillPayer", false, "Kids", false, "KidsRide", false, "OwnStable", false,
                "ContactForMarketing", false, "BusinessName", "", "BusinessAddress", "", "BillingAddress", "",
                "PrimaryContact", "", "ContactDetails", "", "StaffMembersDetails", "", "PictureURL", "");
        profile.putAll(u.profile);
        Map<String, Object> out = Store.record("UserProfile", profile, "UserSettings", u.settings);
        List<String> names = new ArrayList<>(List.of("Stables", "Horses", "StaffMembers", "PurchaseHistories"));
        if (Store.FARRIER.equals(u.acctype)) names.addAll(List.of("FarrierServices", "FarrierServicesList", "FarrierCalendar"));
        for (String name : names) out.put(name, u.list(name));
        return Reply.ok(out);
    }

    /**
     * POST JSON {Stables, StaffMembers, FarrierServices, FarrierServicesList, Horses, Registrations,
     * Deleted}, every value a string. A record whose ID is one of the user's is overwritten, any other
     * is created. Replies 200 with [{Type, Action "Created"|"Updated", ID, Name, StableID, UserID}]:
     * Type 0 stable, 1 horse, 5 staff member, 98 farrier service, 99 price list entry; for 98/99
     * StableID carries the ID the app sent (its temporary one).
     */
    @SuppressWarnings("unchecked")
    static Reply toCloud(Exchange ex) throws Exception {
        Store.User u = ex.user();
        if (u == null) return Reply.unauthorized();
        if (!ex.method().equals("POST")) return Reply.methodNotAllowed("POST");
        Map<String, Object> in;
        try { in = ex.jsonObject(); }
        catch (IllegalArgumentException e) { return Reply.text(400, "The request is invalid."); }
        List<Map<String, Object>> ids = new ArrayList<>();
        for (Map<String, String> s : section(in, "Stables")) {
            Map<String, Object> r = save(u, "Stables", "ID", s, 0, ids);
            r.putIfAbsent("UserID", String.valueOf(u.id));
            r.putIfAbsent("PictureURL", "");
            copy(r, s, "Name", "Address", "Latitude", "Longitude", "Currency");
            r.put("Size", num(s.get("Size")));
            r.put("LastUpdate", stamp(s.get("LastUpdate")));
        }
        for (Map<String, String> s : section(in, "StaffMembers")) {
            Map<String, Object> r = save(u, "StaffMembers", "ID", s, 5, ids);
            r.put("StableID", num(s.get("StableID")));
            r.put("Role", num(s.get("Role")));
            copy(r, s, "Name", "Address", "MobilePhoneNumber", "Landline", "Email", "BusinessName", "BusinessAddress",
                    "BillingAddress", "PrimaryContact", "ContactDetails", "StaffMembersDetails");
            r.put("LastUpdate", stamp(s.get("LastUpdate")));
        }
        for (Map<String, String> s : section(in, "FarrierServices")) {
            Map<String, Object> r = save(u, "FarrierServices", "id", s, 98, ids);
            r.put("StaffID", String.valueOf(u.id));
            r.put("HorseID", num(s.get("HorseID")));
            copy(r, s, "Description", "Date", "Status", "Note", "Price", "InvoiceID", "Currency");
            r.put("LastUpdated", farrierStamp(s.get("LastUpdate")));
        }
        for (Map<String, String> s : section(in, "FarrierServicesList")) {
            Map<String, Object> r = save(u, "FarrierServicesList", "id", s, 99, ids);
            r.put("UserID", String.valueOf(u.id));
            copy(r, s, "Description", "PriceGBP", "PriceUSD");
            r.put("Price", s.get("PriceEUR"));
            r.put("LastUpdated", farrierStamp(s.get("LastUpdate")));
        }
        for (Map<String, String> s : section(in, "Horses")) {
            Map<String, Object> r = save(u, "Horses", "ID", s, 1, ids);
            for (String k : List.of("StableID", "Role", "YOB", "Condition", "Color", "RugType")) r.put(k, num(s.get(k)));
            r.put("Height", s.get("Height") == null || s.get("Height").isBlank() ? 0.0 : Double.parseDouble(s.get("Height")));
            copy(r, s, "Name", "PetName", "RFID", "PassportNumber", "BreedDad", "BreedMom", "BreedGranPaDad",
                    "BreedGranMaDad", "BreedGranPaMom", "BreedGranMaMom", "BeaconName", "Breed");
            r.put("BeaconID", "0".equals(s.get("BeaconUUID")) ? "" : s.get("BeaconUUID"));
            r.put("DateOfDeath", "null".equals(s.get("DateOfDeath")) ? "" : stamp(s.get("DateOfDeath")));
            r.putIfAbsent("Clipped", false);
            r.putIfAbsent("Pony", false);
            r.putIfAbsent("PictureURL", "");
            r.put("LastUpdate", stamp(s.get("LastUpdate")));
        }
        SimpleDateFormat regDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT);
        regDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (Map<String, String> s : section(in, "Registrations")) {
            Store.shared(Readings.REGISTRATIONS).add(Store.record("HorseID", num(s.get("HorseID")),
                    "Date", regDate.parse(s.get("RegistrationDate")),
                    "Temperature", Double.parseDouble(s.get("Temperature")), "Humidity", Double.parseDouble(s.get("Humidity")),
                    "RugType", num(s.get("RugType"))));
        }
        for (Map<String, String> s : section(in, "Deleted")) {
            String list = DELETED.get(s.get("Type"));
            if (list != null) u.list(list).removeIf(r -> num(String.valueOf(r.get("ID"))) == num(s.get("ID")));
        }
        return Reply.ok(ids);
    }

    /** The user's record with the sent ID, or a new one with a fresh id; notes it in the reply. */
    private static Map<String, Object> save(Store.User u, String list, String idKey, Map<String, String> sent, int type,
                                            List<Map<String, Object>> ids) {
        long sentId = num(sent.get("ID"));
        Map<String, Object> r = null;
        for (Map<String, Object> x : u.list(list)) if (num(String.valueOf(x.get(idKey))) == sentId) r = x;
        String action = r == null ? "Created" : "Updated";
        if (r == null) {
            r = new LinkedHashMap<>();
            r.put(idKey, Store.nextId());
            u.list(list).add(r);
        }
        long stableId = type >= 98 ? sentId : num(sent.get("StableID"));
        ids.add(Store.record("Type", type, "Action", action, "ID", r.get(idKey), "Name", sent.getOrDefault("Name", ""),
                "StableID", stableId, "UserID", String.valueOf(u.id)));
        return r;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> section(Map<String, Object> in, String name) {
        Object v = in.get(name);
        return v instanceof List ? (List<Map<String, String>>) v : List.of();
    }

    private static void copy(Map<String, Object> r, Map<String, String> s, String... keys) {
        for (String k : keys) r.put(k, s.get(k) == null ? "" : s.get(k));
    }

    private static long num(String s) {
        try { return s == null ? 0 : (long) Double.parseDouble(s.trim()); }
        catch (NumberFormatException e) { return 0; }
    }

    /** "yyyy-MM-dd HH:mm:ss +0000" as the app sends it (UTC) to a STAMP. */
    private static String stamp(String sent) {
        if (sent == null || sent.length() < 19) return "";
        try { return lastUpdate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT).parse(sent)); }
        catch (java.text.ParseException e) { return sent.substring(0, 19).replace(' ', 'T'); }
    }

    /** "yyyy-MM-dd HH:mm" as the app sends it to an FSTAMP. */
    private static String farrierStamp(String sent) {
        return sent == null || sent.length() < 16 ? "" : sent.substring(0, 16) + ":00";
    }
}

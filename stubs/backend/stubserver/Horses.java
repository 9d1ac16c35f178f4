// Stand-in for the app's backend (for runs and tests): adding, updating and removing a user's horses.
package stubserver;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A user's horses are User.list(HORSES) records with the keys the app's sync reads for a horse from
 * SyncData (ID, Name, Role, YOB, RFID, Height, DateOfDeath, PassportNumber, Condition, Color, the six
 * Breed* ancestors, PetName, PictureURL, Breed (a breed name), StableID, Clipped, Pony, RugType,
 * LastUpdate "yyyy-MM-dd'T'HH:mm:ss", BeaconID, BeaconName). The uploaded photo ("userfile") is kept in
 * Store.shared(PICTURES) as {ID, Type, Data} and served at PictureURL.
 */
public final class Horses {
    private Horses() {}

    static final String HORSES = "Horses";
    static final String PICTURES = "HorsePictures";

    /** The server's breed table, in the order of the app's list: the app sends an index, sync reads the name. */
    static final List<String> BREEDS = Arrays.asList("Not specified", "Appaloosa", "Arabian", "Cob", "Connemara",
            "Friesian", "Hanoverian", "Irish Draught", "Irish Sport Horse", "Quarter Horse", "Shetland Pony",
            "Thoroughbred", "Warmblood", "Welsh Pony", "Other");

    private static final String[] TEXTS = {"Name", "RFID", "PassportNumber", "PetName", "BeaconName",
            "BreedDad", "BreedMom", "BreedGranPaDad", "BreedGranMaDad", "BreedGranPaMom", "BreedGranMaMom"};
    private static final String[] NUMBERS = {"YOB", "Condition", "Color", "RugType", "StableID"};

    static void register() {
        StubServer.route("/apiv2/AddHorse.php", Horses::add);
        StubServer.route("/apiv2/UpdateHorse.php", Horses::update);
        StubServer.route("/apiv2/RemoveHorse.php", Horses::remove);
        StubServer.route("/apiv2/HorsePicture.php", Horses::picture);
    }

    /** For runs and tests: pairs a beacon (its address, as the app scans it) with a horse, as the backend's own side does. */
    public static void pairBeacon(long horseId, String beaconId, String beaconName) {
        for (Store.User u : Store.users()) {
            Map<String, Object> horse = find(u, String.valueOf(horseId));
            if (horse != null) {
                horse.put("BeaconID", beaconId);
                horse.put("BeaconName", beaconName);
            }
        }
    }

    /** For runs and tests: a purchase record of a horse, which SyncData gives its owner (dates "" or a STAMP). */
    public static void givePurchase(long horseId, String dateOfPurchase, String dateSold, long pricePaid, long amountPaid,
                                    String purchasedFrom, String nameOfBuyer) {
        for (Store.User u : Store.users()) {
            if (find(u, String.valueOf(horseId)) != null) {
                u.list("PurchaseHistories").add(Store.record("HorseID", horseId, "DateOfPurchase", dateOfPurchase, "DateSold", dateSold,
                        "PricePaid", pricePaid, "AmountPaid", amountPaid, "PurchasedFrom", purchasedFrom, "NameOfBuyer", nameOfBuyer));
            }
        }
    }

    /** Multipart as the app's horse form sends it; 201 {"ID"}. */
    static Reply add(Exchange ex) {
        if (!ex.method().equals("POST")) return Reply.methodNotAllowed("POST");
        Store.User u = ex.user();
        if (u == null) return Reply.unauthorized();
        Map<String, Object> horse = Store.record("ID", Store.nextId(), "Role", 0L, "Pony", false, "BeaconID", "");
        Reply invalid = fill(horse, ex.multipart());
        if (invalid != null) return invalid;
        u.list(HORSES).add(horse);
        return Reply.json(201, Store.record("ID", horse.get("ID")));
    }

    /** The same multipart plus "ID"; 200. */
    static Reply update(Exchange ex) {
        if (!ex.method().equals("POST")) return Reply.methodNotAllowed("POST");
        Store.User u = ex.user();
        if (u == null) return Reply.unauthorized();
        Exchange.Multipart in = ex.multipart();
        Map<String, Object> horse = find(u, in.field("ID"));
        if (horse == null) return Reply.notFound("No horse with ID " + in.field("ID"));
        Map<String, Object> updated = new LinkedHashMap<>(horse);
        Reply invalid = fill(updated, in);
        if (invalid != null) return invalid;
        horse.putAll(updated);
        return Reply.empty(200);
    }

    /** Form "ID"; 200. */
    static Reply remove(Exchange ex) {
        if (!ex.method().equals("POST")) return Reply.methodNotAllowed("POST");
        Store.User u = ex.user();
        if (u == null) return Reply.unauthorized();
        Map<String, Object> horse = find(u, ex.form().get("ID"));
        if (horse == null) return Reply.notFound("No horse with ID " + ex.form().get("ID"));
        u.list(HORSES).remove(horse);
        Store.shared(PICTURES).removeIf(p -> p.get("ID").equals(horse.get("ID")));
        return Reply.empty(200);
    }

    /** Query "ID": the horse's last uploaded photo. */
    static Reply picture(Exchange ex) {
        for (Map<String, Object> p : Store.shared(PICTURES)) {
            if (String.valueOf(p.get("ID")).equals(ex.query("ID"))) return new Reply(200, (String) p.get("Type"), (byte[]) p.get("Data"));
        }
        return Reply.notFound("No picture for horse " + ex.query("ID"));
    }

    private static Map<String, Object> find(Store.User u, String id) {
        for (Map<String, Object> h : u.list(HORSES)) if (String.valueOf(h.get("ID")).equals(id)) return h;
        return null;
    }

    /** Copies the sent fields into the record, converted to the forms sync reads; a 400 reply if one is unusable. */
    private static Reply fill(Map<String, Object> horse, Exchange.Multipart in) {
        String name = in.field("Name");
        if (name == null || name.trim().isEmpty()) return Reply.text(400, "The Name field is required.");
        try {
            for (String k : NUMBERS) horse.put(k, Long.parseLong(value(in, k, "0")));
            horse.put("Height", Double.parseDouble(value(in, "Height", "0")));
            int breed = Integer.parseInt(value(in, "Breed", "0"));
            horse.put("Breed", breed >= 0 && breed < BREEDS.size() ? BREEDS.get(breed) : "");
        } catch (NumberFormatException e) {
            return Reply.text(400, "The request is invalid: " + e.getMessage());
        }
        for (String k : TEXTS) horse.put(k, value(in, k, ""));
        horse.put("Clipped", "1".equals(in.field("Clipped")) || "true".equalsIgnoreCase(in.field("Clipped")));
        horse.put("DateOfDeath", "null".equals(value(in, "DateOfDeath", "null")) ? "" : in.field("DateOfDeath"));
        // sent as "yyyy-MM-dd HH:mm:ss" in the device's time; kept in the form sync parses
        horse.put("LastUpdate", value(in, "LastUpdate", "").replace(' ', 'T'));
        Exchange.Part photo = in.file("userfile");
        if (photo != null) {
            Store.shared(PICTURES).removeIf(p -> p.get("ID").equals(horse.get("ID")));
            Store.shared(PICTURES).add(Store.record("ID", horse.get("ID"),
                    "Type", photo.contentType == null ? "application/octet-stream" : photo.contentType, "Data", photo.data));
            horse.put("PictureURL", "https://api.example/apiv2/HorsePicture.php?ID=" + horse.get("ID"));
        } else if (!horse.containsKey("PictureURL")) {
            horse.put("PictureURL", "");
        }
        return null;
    }

    private static String value(Exchange.Multipart in, String key, String otherwise) {
        String v = in.field(key);
        return v == null ? otherwise : v.trim();
    }
}

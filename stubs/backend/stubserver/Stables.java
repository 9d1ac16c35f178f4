// Stand-in for the app's backend (for runs and tests): a user's stables, added, updated and removed.
package stubserver;

import java.util.List;
import java.util.Map;

/**
 * Stables are kept in User.list(STABLES) with the keys SyncData returns for a stable: ID (long),
 * UserID, Name, Address, Latitude, Longitude, Currency (strings), Size (long), LastUpdate
 * ("yyyy-MM-dd'T'HH:mm:ss", the wall-clock time the app sent) and PictureURL, which serves the
 * uploaded picture (kept in Store.shared(PICTURES) as {ID, Data, ContentType}).
 */
final class Stables {
    private Stables() {}

    static final String STABLES = "Stables";
    static final String PICTURES = "StablePictures";
    static final String[] FIELDS = {"Name", "Address", "Latitude", "Longitude", "Currency", "Size", "LastUpdate"};

    static void register() {
        StubServer.route("/apiv2/AddStables.php", Stables::add);
        StubServer.route("/apiv2/UpdateStables.php", Stables::update);
        StubServer.route("/apiv2/RemoveStable.php", Stables::remove);
        StubServer.route("/apiv2/StablePicture.php", Stables::picture);
    }

    /** Multipart fields FIELDS (and Phone, not kept) with the picture as file "userfile"; 201 {"ID","UserID"}. */
    static Reply add(Exchange ex) {
        if (!ex.method().equals("POST")) return Reply.methodNotAllowed("POST");
        Store.User u = ex.user();
        if (u == null) return Reply.unauthorized();
        Exchange.Multipart in = ex.multipart();
        Map<String, Object> stable = Store.record("ID", Store.nextId(), "UserID", String.valueOf(u.id));
        Reply refused = fill(stable, in);
        if (refused != null) return refused;
        if (in.file("userfile") == null) return Reply.text(400, "The picture is required.");
        keepPicture(stable, in.file("userfile"));
        u.list(STABLES).add(stable);
        return Reply.json(201, Store.record("ID", stable.get("ID"), "UserID", stable.get("UserID")));
    }

    /** Multipart ID, UserID and FIELDS; a "userfile" replaces the picture, else it is kept; 200. */
    static Reply update(Exchange ex) {
        if (!ex.method().equals("POST")) return Reply.methodNotAllowed("POST");
        Store.User u = ex.user();
        if (u == null) return Reply.unauthorized();
        Exchange.Multipart in = ex.multipart();
        Map<String, Object> stable = find(u.list(STABLES), in.field("ID"));
        if (stable == null) return Reply.notFound("No stable with ID " + in.field("ID"));
        Map<String, Object> changed = Store.record();
        changed.putAll(stable);
        Reply refused = fill(changed, in);
        if (refused != null) return refused;
        stable.putAll(changed);
        if (in.file("userfile") != null) keepPicture(stable, in.file("userfile"));
        return Reply.empty(200);
    }

    /** Form ID; 200. */
    static Reply remove(Exchange ex) {
        if (!ex.method().equals("POST")) return Reply.methodNotAllowed("POST");
        Store.User u = ex.user();
        if (u == null) return Reply.unauthorized();
        Map<String, Object> stable = find(u.list(STABLES), ex.form().get("ID"));
        if (stable == null) return Reply.notFound("No stable with ID " + ex.form().get("ID"));
        u.list(STABLES).remove(stable);
        Store.shared(PICTURES).removeIf(p -> p.get("ID").equals(stable.get("ID")));
        return Reply.empty(200);
    }

    /** Query ID: the stable's picture as uploaded. */
    static Reply picture(Exchange ex) {
        for (Map<String, Object> p : Store.shared(PICTURES)) {
            if (String.valueOf(p.get("ID")).equals(ex.query("ID"))) {
                return new Reply(200, (String) p.get("ContentType"), (byte[]) p.get("Data"));
            }
        }
        return Reply.notFound("No picture for stable " + ex.query("ID"));
    }

    /** Copies FIELDS from the request; a refusal if one is missing or Size is not a whole number. */
    private static Reply fill(Map<String, Object> stable, Exchange.Multipart in) {
        for (String name : FIELDS) {
            if (in.field(name) == null) return Reply.text(400, "The " + name + " field is required.");
            stable.put(name, in.field(name));
        }
        if (in.field("Name").trim().isEmpty()) return Reply.text(400, "The Name field is required.");
        try { stable.put("Size", Long.parseLong(in.field("Size").trim())); }
        catch (NumberFormatException e) { return Reply.text(400, "The Size field must be a number."); }
        stable.put("LastUpdate", in.field("LastUpdate").trim().replace(' ', 'T'));
        return null;
    }

    private static void keepPicture(Map<String, Object> stable, Exchange.Part file) {
        Object id = stable.get("ID");
        Store.shared(PICTURES).removeIf(p -> p.get("ID").equals(id));
        Store.shared(PICTURES).add(Store.record("ID", id, "Data", file.data,
                "ContentType", file.contentType == null ? "application/octet-stream" : file.contentType));
        stable.put("PictureURL", "https://server.example/apiv2/StablePicture.php?ID=" + id);
    }

    private static Map<String, Object> find(List<Map<String, Object>> stables, String id) {
        for (Map<String, Object> s : stables) if (String.valueOf(s.get("ID")).equals(id)) return s;
        return null;
    }
}

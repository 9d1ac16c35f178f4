// Stand-in for the app's backend (for runs and tests): beacon readings uploaded per horse, and read back.
package stubserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Readings are kept per horse in Store.shared(REGISTRATIONS) as {HorseID (long), Date (java.util.Date),
 * Temperature, Humidity (double), RugType (number)}, so every user who sees a horse sees its readings.
 */
final class Readings {
    private Readings() {}

    static final String REGISTRATIONS = "Registrations";

    static void register() {
        StubServer.route("/apiv2/AddRegistrations.php", Readings::add);
        StubServer.route("/apiv2/GetRegistrations.php", Readings::get);
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /**
     * JSON object {"Registrations": [{RegistrationDate "yyyy-MM-dd HH:mm:ss +0000", Temperature, Humidity,
     * HorseName, RugType, HorseID}, ...]}; 200 when stored (the app takes only 200 as success).
     */
    static Reply add(Exchange ex) throws ParseException {
        if (ex.user() == null) return Reply.unauthorized();
        Object in;
        try { in = ex.jsonObject().get("Registrations"); }
        catch (IllegalArgumentException e) { return Reply.text(400, "The request is invalid."); }
        if (!(in instanceof List)) return Reply.text(400, "The request is invalid.");
        List<Map<String, Object>> added = new ArrayList<>();
        for (Object o : (List<?>) in) {
            Map<?, ?> r = (Map<?, ?>) o;
            added.add(Store.record(
                    "HorseID", Long.parseLong(String.valueOf(r.get("HorseID"))),
                    "Date", format("yyyy-MM-dd HH:mm:ss Z").parse(String.valueOf(r.get("RegistrationDate"))),
                    "Temperature", Double.parseDouble(String.valueOf(r.get("Temperature"))),
                    "Humidity", Double.parseDouble(String.valueOf(r.get("Humidity"))),
                    "RugType", Integer.parseInt(String.valueOf(r.get("RugType")))));
        }
        Store.shared(REGISTRATIONS).addAll(added);
        return Reply.ok(Store.record("Added", added.size()));
    }

    /** Query ID (horse), start and end (yyyy-MM-dd, both days included); newest first. */
    static Reply get(Exchange ex) throws ParseException {
        if (ex.user() == null) return Reply.unauthorized();
        long horse = Long.parseLong(ex.query("ID"));
        Date start = format("yyyy-MM-dd").parse(ex.query("start"));
        Date end = new Date(format("yyyy-MM-dd").parse(ex.query("end")).getTime() + 24L * 3600 * 1000);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> r : Store.shared(REGISTRATIONS)) {
            Date d = (Date) r.get("Date");
            if (((Long) r.get("HorseID")) == horse && !d.before(start) && d.before(end)) found.add(r);
        }
        found.sort(Comparator.comparing((Map<String, Object> r) -> (Date) r.get("Date")).reversed());
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : found) {
            out.add(Store.record("RegistrationDate", format("yyyy-MM-dd'T'HH:mm:ss").format((Date) r.get("Date")),
                    "Temperature", r.get("Temperature"), "Humidity", r.get("Humidity"), "RugType", r.get("RugType")));
        }
        return Reply.ok(out);
    }
}

// Stand-in for the app's backend (for runs and tests): a farrier's price list, services on horses, invoices and calendar.
package stubserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The farrier's lists, with the keys SyncData returns them under (LastUpdated "yyyy-MM-dd HH:mm:ss"):
 * FarrierServicesList {id, Description, Price (EUR), PriceGBP, PriceUSD, UserID, LastUpdated},
 * FarrierServices {id, HorseID, Description, Price, Currency, Date, Status ("0" pending, "1" invoiced),
 * InvoiceID, Note, StaffID, LastUpdated}, FarrierCalendar {id, Title, Note, Date, Address, Reminder,
 * CalendarID, UserID, LastUpdated}; and Invoices {id, InvoiceID, InvoiceDate, Total, InvoiceCurrency,
 * HorseID, Services (ids)}. Horses, stables and owners are looked up in every user's "Horses" and
 * "Stables" lists (keys as SyncData returns them: ID, Name, StableID / ID, Name).
 */
final class Farrier {
    private Farrier() {}

    static void register() {
        StubServer.route("/apiv2/AddNewService.php", Farrier::addService);
        StubServer.route("/apiv2/UpdateService.php", Farrier::updateService);
        StubServer.route("/apiv2/AddServiceToHorse.php", Farrier::addServiceToHorse);
        StubServer.route("/apiv2/DeleteHorseService.php", ex -> remove(ex, "FarrierServices"));
        StubServer.route("/apiv2/GetHorseServices", Farrier::horseServices);
        StubServer.route("/apiv2/GetInvoiceStables.php", Farrier::invoiceStables);
        StubServer.route("/apiv2/GetInvoiceOwners.php", Farrier::invoiceOwners);
        StubServer.route("/apiv2/AddInvoice.php", Farrier::addInvoice);
        StubServer.route("/apiv2/GetInvoices.php", Farrier::invoices);
        StubServer.route("/apiv2/GetInvoicesDetails.php", Farrier::invoiceDetails);
        StubServer.route("/apiv2/SendInvoice.php", Farrier::sendInvoice);
        StubServer.route("/apiv2/AddCalendarFarrier.php", Farrier::addCalendar);
        StubServer.route("/apiv2/RemoveCalendarFarrier.php", ex -> remove(ex, "FarrierCalendar"));
    }

    /** The app sends "yyyy-MM-dd HH:mm"; SyncData gives "yyyy-MM-dd HH:mm:ss". */
    static String lastUpdated(Map<String, String> f) throws ParseException {
        Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).parse(f.get("LastUpdated"));
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(d);
    }

    static Map<String, Object> byId(List<Map<String, Object>> list, String key, Object id) {
        for (Map<String, Object> r : list) if (String.valueOf(r.get(key)).equals(String.valueOf(id))) return r;
        return null;
    }

    static Reply addService(Exchange ex) throws ParseException {
        Store.User u = ex.user();
        if (u == null) return Reply.unauthorized();
        Map<String, String> f = ex.form();
        if (f.getOrDefault("Description", "").isEmpty()) return Reply.text(400, "The Description field is required.");
        long id = Store.nextId();
        u.list("FarrierServicesList").add(Store.record("id", id, "Description", f.get("Description"), "Price", f.get("Price"),
                "PriceGBP", f.get("PriceGBP"), "PriceUSD", f.get("PriceUSD"), "UserID", String.valueOf(u.id), "LastUpdated", lastUpdated(f)));
        return Reply.ok(Store.record("ID", id));
    }

    static Reply updateService(Exchange ex) throws ParseException {
        Store.User u = ex.user();
        if (u == null) return Reply.unauthorized();
        Map<String, String> f = ex.form();
        Map<String, Object> r = byId(u.list("FarrierServicesList"), "id", f.get("ID"));
        if (r == null) return Reply.notFound("No such service.");
        for (String k : new String[] {"Description", "Price", "PriceGBP", "PriceUSD"}) r.put(k, f.get(k));
        r.put("LastUpdated", lastUpdated(f));
        return Reply.ok(Store.record("ID", r.get("id")));
    }

    static Reply addServiceToHorse(Exchange ex) throws ParseException {
        Store.User u = ex.user();
        if (u == null) return Reply.unauthorized();
        Map<String, String> f = ex.form();
        if (horse(f.get("HorseID")) == null) return Reply.notFound("No such horse.");
        long id = Store.nextId();
        u.list("FarrierServices").add(Store.record("id", id, "HorseID", Long.parseLong(f.get("HorseID")),
                "Description", f.get("Description"), "Price", f.get("Price"), "Currency", f.get("Currency"), "Date", f.get("Date"),
                "Status", "0", "InvoiceID", "", "Note", "", "StaffID", String.valueOf(u.id), "LastUpdated", lastUpdated(f)));
        return Reply.ok(Store.record("ID", id));
    }

    /** Query ID: the record's id in the named list of the signed-in user. */
    static Reply remove(Exchange ex, String list) {
        Store.User u = ex.user();
        if (u == null) return Reply.unauthorized();
        Map<String, Object> r = byId(u.list(list), "id", ex.query("ID"));
        if (r == null) return Reply.notFound("Not found.");
        u.list(list).remove(r);
        return Reply.ok(Store.record("ID", r.get("id")));
    }

    /** A horse record and the user whose list holds it (the owner), or null. */
    static Object[] horse(Object horseId) {
        for (Store.User owner : Store.users()) {
            Map<String, Object> h = byId(owner.list("Horses"), "ID", horseId);
            if (h != null) return new Object[] {h, owner};
        }
        return null;
    }

    static List<Map<String, Object>> pending(Store.User u) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> s : u.list("FarrierServices")) if ("0".equals(s.get("Status"))) out.add(s);
        return out;
    }

    /** Query id and type: pending (a horse), pendingstable (a stable's horses), pendingall (an owner's horses). */
    static Reply horseServices(Exchange ex) {
        Store.User u = ex.user();
        if (u == null) return Reply.unauthorized();
        String id = ex.query("id"), type = ex.query("type");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> s : pending(u)) {
            Object[] h = horse(s.get("HorseID"));
            boolean match = "pending".equals(type) ? String.valueOf(s.get("HorseID")).equals(id)
                    : "pendingstable".equals(type) ? h != null && String.valueOf(((Map<?, ?>) h[0]).get("StableID")).equals(id)
                    : "pendingall".equals(type) && h != null && String.valueOf(((Store.User) h[1]).id).equals(id);
            if (match) out.add(Store.record("id", s.get("id"), "Description", s.get("Description"), "Price", s.get("Price"),
                    "Currency", s.get("Currency"), "Date", s.get("Date"), "hid", s.get("HorseID")));
        }
        return Reply.ok(out);
    }

    /** The stables of the horses with pending services: [{stableID, stableName}]. */
    static Reply invoiceStables(Exchange ex) {
        Store.User u = ex.user();
        if (u == null) return Reply.unauthorized();
        Map<Object, Map<String, Object>> out = new LinkedHashMap<>();
        for (Map<String, Object> s : pending(u)) {
            Object[] h = horse(s.get("HorseID"));
            if (h == null) continue;
            Object stableId = ((Map<?, ?>) h[0]).get("StableID");
            for (Store.User owner : Store.users()) {
                Map<String, Object> st = byId(owner.list("Stables"), "ID", stableId);
                if (st != null) out.put(String.valueOf(stableId), Store.record("stableID", String.valueOf(stableId), "stableName", st.get("Name")));
            }
        }
        return Reply.ok(new ArrayList<>(out.values()));
    }

    static String name(Store.User owner) {
        String name = (String.valueOf(owner.profile.getOrDefault("Name", "")) + " " + owner.profile.getOrDefault("Surname", "")).trim();
        return name.isEmpty() ? owner.email : name;
    }

    /** The owners of the horses with pending services: [{id, Name}]. */
    static Reply invoiceOwners(Exchange ex) {
        Store.User u = ex.user();
        if (u == null) return Reply.unauthorized();
        Map<Long, Map<String, Object>> out = new LinkedHashMap<>();
        for (Map<String, Object> s : pending(u)) {
            Object[] h = horse(s.get("HorseID"));
            if (h != null) out.put(((Store.User) h[1]).id, Store.record("id", String.valueOf(((Store.User) h[1]).id), "Name", name((Store.User) h[1])));
        }
        return Reply.ok(new ArrayList<>(out.values()));
    }

    /** Form HorseID, json (the listed services, each with "id"), Total, LastUpdated; answers the invoice id as text. */
    static Reply addInvoice(Exchange ex) throws ParseException {
        Store.User u = ex.user();
        if (u == null) return Reply.unauthorized();
        Map<String, String> f = ex.form();
        List<Object> ids = new ArrayList<>();
        String currency = "";
        int total = 0;
        for (Object o : (List<?>) Json.parse(f.get("json"))) {
            Map<String, Object> s = byId(pending(u), "id", ((Map<?, ?>) o).get("id"));
            if (s == null) return Reply.text(400, "A service is not pending.");
            ids.add(s.get("id"));
            currency = String.valueOf(s.get("Currency"));
            total += Integer.parseInt(String.valueOf(s.get("Price")));
        }
        if (ids.isEmpty()) return Reply.text(400, "No services to invoice.");
        long id = Store.nextId();
        String number = String.format(Locale.ROOT, "%04d", u.list("Invoices").size() + 1);
        for (Object sid : ids) {
            Map<String, Object> s = byId(u.list("FarrierServices"), "id", sid);
            s.put("Status", "1");
            s.put("InvoiceID", String.valueOf(id));
            s.put("LastUpdated", lastUpdated(f));
        }
        u.list("Invoices").add(Store.record("id", id, "InvoiceID", number, "InvoiceDate", lastUpdated(f).substring(0, 10),
                "Total", String.valueOf(total), "InvoiceCurrency", currency, "HorseID", f.get("HorseID"), "Services", ids));
        return Reply.text(200, String.valueOf(id));
    }

    static Reply invoices(Exchange ex) {
        Store.User u = ex.user();
        if (u == null) return Reply.unauthorized();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> i : u.list("Invoices")) {
            out.add(Store.record("id", i.get("id"), "InvoiceID", i.get("InvoiceID"), "InvoiceDate", i.get("InvoiceDate"),
                    "Total", i.get("Total"), "InvoiceCurrency", i.get("InvoiceCurrency")));
        }
        return Reply.ok(out);
    }

    static String profile(Store.User u, String key) {
        return String.valueOf(u.profile.getOrDefault(key, ""));
    }

    /** Query invoiceid: one row per service, with the farrier's headings and the owner's details. */
    static Reply invoiceDetails(Exchange ex) {
        Store.User u = ex.user();
        if (u == null) return Reply.unauthorized();
        Map<String, Object> inv = byId(u.list("Invoices"), "id", ex.query("invoiceid"));
        if (inv == null) return Reply.notFound("No such invoice.");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object sid : (List<?>) inv.get("Services")) {
            Map<String, Object> s = byId(u.list("FarrierServices"), "id", sid);
            Object[] h = horse(s.get("HorseID"));
            Store.User owner = h == null ? u : (Store.User) h[1];
            out.add(Store.record("id", s.get("id"), "StaffID", s.get("StaffID"), "HorseID", s.get("HorseID"),
                    "Description", s.get("Description"), "Date", s.get("Date"), "Price", s.get("Price"), "Currency", s.get("Currency"),
                    "Heading1", name(u), "Heading2", profile(u, "BusinessAddress"), "Heading3", u.email, "Heading4", profile(u, "MobilePhoneNumber"),
                    "InvoicePrefix", "INV", "InvoiceDate", inv.get("InvoiceDate"), "InvoiceID", inv.get("InvoiceID"), "Total", inv.get("Total"),
                    "HorseName", h == null ? "" : ((Map<?, ?>) h[0]).get("Name"), "Name", name(owner), "Address", profile(owner, "Address"),
                    "Email", owner.email, "Phone", profile(owner, "MobilePhoneNumber")));
        }
        return Reply.ok(out);
    }

    /** Query ID: mails the invoice to the owner of its horse. */
    static Reply sendInvoice(Exchange ex) {
        Store.User u = ex.user();
        if (u == null) return Reply.unauthorized();
        Map<String, Object> inv = byId(u.list("Invoices"), "id", ex.query("ID"));
        if (inv == null) return Reply.notFound("No such invoice.");
        Object[] h = horse(inv.get("HorseID"));
        Store.User owner = h == null ? u : (Store.User) h[1];
        Store.shared(Accounts.OUTBOX).add(Store.record("To", owner.email, "Kind", "Invoice", "InvoiceID", inv.get("InvoiceID")));
        return Reply.ok(Store.record("ID", inv.get("id")));
    }

    static Reply addCalendar(Exchange ex) throws ParseException {
        Store.User u = ex.user();
        if (u == null) return Reply.unauthorized();
        Map<String, String> f = ex.form();
        long id = Store.nextId();
        u.list("FarrierCalendar").add(Store.record("id", id, "Title", f.get("Title"), "Note", f.get("Note"), "Date", f.get("Date"),
                "Address", f.get("Address"), "Reminder", f.get("Reminder"), "CalendarID", f.get("CalendarID"),
                "UserID", String.valueOf(u.id), "LastUpdated", lastUpdated(f)));
        return Reply.ok(Store.record("ID", id));
    }
}

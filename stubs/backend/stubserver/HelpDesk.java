// Stand-in for the app's backend (for runs and tests): user settings, support messages and the FAQ page.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Settings go to the user's Store.User.settings (what SyncData returns as UserSettings); support
 * messages are kept in Store.shared(MESSAGES) as {Name, Email, Subject, Message}.
 */
final class HelpDesk {
    private HelpDesk() {}

    static final String MESSAGES = "SupportMessages";
    static final String[] LIMITS = {"TemperatureLowerLimit", "TemperatureUpperLimit", "HumidityLowerLimit", "HumidityUpperLimit"};

    /** The site's questions and answers, as the FAQ page shows them. */
    static final String[][] FAQ = {
        {"How do I add a horse?", "Open a stable, then add the horse with its details and photo."},
        {"Which unit are the alarm limits in?", "Pick Celsius or Fahrenheit in Settings; the limits follow the scale you pick."},
        {"How do I reach support?", "Send us a message from the Support screen."},
    };

    static void register() {
        StubServer.route("/apiv2/UpdateUserSettings.php", HelpDesk::updateSettings);
        StubServer.route("/app/index.php", HelpDesk::supportMessage);
        StubServer.route("/faq.php", HelpDesk::faq);
    }

    /** Form TemperatureScale ("0" Celsius, "1" Fahrenheit), the four limits in whole tenths, LastUpdate. */
    static Reply updateSettings(Exchange ex) {
        if (!ex.method().equals("POST")) return Reply.methodNotAllowed("POST");
        Store.User u = ex.user();
        if (u == null) return Reply.unauthorized();
        Map<String, String> f = ex.form();
        String scale = f.get("TemperatureScale");
        if (!"0".equals(scale) && !"1".equals(scale)) return Reply.text(400, "The TemperatureScale field must be 0 or 1.");
        for (String k : LIMITS) {
            if (f.get(k) == null || !f.get(k).matches("-?\\d+")) return Reply.text(400, "The " + k + " field must be a whole number.");
        }
        u.settings.put("TemperatureScale", scale);
        for (String k : LIMITS) u.settings.put(k, f.get(k));
        return Reply.empty(200);
    }

    /** Query name, email, subject, message; the app looks for "Message Sent OK" in the body. */
    static Reply supportMessage(Exchange ex) {
        Map<String, String> q = ex.query();
        for (String k : new String[] {"name", "email", "subject", "message"}) {
            if (q.get(k) == null || q.get(k).trim().isEmpty()) return Reply.text(400, "Message not sent: the " + k + " is missing.");
        }
        if (!q.get("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Reply.text(400, "Message not sent: the email address is not valid.");
        Store.shared(MESSAGES).add(Store.record("Name", q.get("name"), "Email", q.get("email"),
                "Subject", q.get("subject"), "Message", q.get("message")));
        return Reply.text(200, "Message Sent OK");
    }

    static Reply faq(Exchange ex) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>FAQ</title></head><body><h1>FAQ</h1>");
        for (String[] qa : FAQ) b.append("<h2>").append(qa[0]).append("</h2><p>").append(qa[1]).append("</p>");
        return new Reply(200, "text/html; charset=utf-8", b.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }
}

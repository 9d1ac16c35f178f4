// Stand-in for the app's backend (for runs and tests): all server state, in memory.
package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every request is handled while holding the lock of Store.class (see StubServer), and every
 * static method here takes it too, so areas and tests can read and change records freely.
 * Areas keep their data in named lists of records, per user (User.list) or shared (Store.shared).
 */
public final class Store {
    private Store() {}

    public static final class User {
        public final long id;
        public final String email;
        public String password;
        public String acctype;
        public String token;
        /** What the app reads as UserSettings (strings, defaults as the app's first run). */
        public final Map<String, Object> settings = new LinkedHashMap<>();
        /** Profile fields (what the app reads as UserProfile) and anything sent at sign-up. */
        public final Map<String, Object> profile = new LinkedHashMap<>();
        public final Map<String, List<Map<String, Object>>> lists = new LinkedHashMap<>();

        User(long id, String email, String password, String acctype) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.acctype = acctype;
            settings.put("TemperatureScale", "0");
            settings.put("TemperatureLowerLimit", "250");
            settings.put("TemperatureUpperLimit", "350");
            settings.put("HumidityLowerLimit", "200");
            settings.put("HumidityUpperLimit", "600");
        }

        /** The user's list of that name (e.g. "Stables", "Horses"), created empty on first use. */
        public List<Map<String, Object>> list(String name) {
            synchronized (Store.class) { return lists.computeIfAbsent(name, k -> new ArrayList<>()); }
        }
    }

    /** Account type the app treats as farrier; everything else is a plain account. */
    public static final String FARRIER = "F";
    /** Account type of users registered through the app, which never sends one. */
    public static final String DEFAULT_ACCTYPE = "U";

    private static final Map<String, User> users = new LinkedHashMap<>();
    private static final Map<String, List<Map<String, Object>>> shared = new LinkedHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static long lastId;

    static String key(String email) { return email.trim().toLowerCase(Locale.ROOT); }

    /** Next id from one counter for every kind of record (1, 2, 3, ... after each reset). */
    public static synchronized long nextId() { return ++lastId; }

    /** Adds a user; null if the email is already registered. */
    public static synchronized User addUser(String email, String password, String acctype) {
        if (users.containsKey(key(email))) return null;
        User u = new User(nextId(), email.trim(), password, acctype == null ? DEFAULT_ACCTYPE : acctype);
        users.put(key(email), u);
        return u;
    }

    /** For tests: the app has no way to register a farrier, so make one here. */
    public static synchronized User addFarrier(String email, String password) {
        return addUser(email, password, FARRIER);
    }

    public static synchronized User userByEmail(String email) {
        return email == null ? null : users.get(key(email));
    }

    public static synchronized User userByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (User u : users.values()) if (token.equals(u.token)) return u;
        return null;
    }

    public static synchronized List<User> users() { return new ArrayList<>(users.values()); }

    /** The user's token, made on first use and kept afterwards (until reset). */
    public static synchronized String tokenFor(User u) {
        if (u.token == null) {
            byte[] b = new byte[24];
            random.nextBytes(b);
            StringBuilder s = new StringBuilder();
            for (byte x : b) s.append(String.format("%02x", x));
            u.token = s.toString();
        }
        return u.token;
    }

    /** A list shared by all users (e.g. "Outbox" for mails the server would have sent). */
    public static synchronized List<Map<String, Object>> shared(String name) {
        return shared.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** record("ID", 1, "Name", "x") builds a LinkedHashMap record from key/value pairs. */
    public static Map<String, Object> record(Object... keyValues) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int k = 0; k + 1 < keyValues.length; k += 2) r.put(String.valueOf(keyValues[k]), keyValues[k + 1]);
        return r;
    }

    public static synchronized void clear() {
        users.clear();
        shared.clear();
        lastId = 0;
    }
}

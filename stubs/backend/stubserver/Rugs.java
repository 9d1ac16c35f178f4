// Stand-in for the app's backend (for runs and tests): the rug advisor's weather forecast and rug suggestions.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Forecasts are what a run or test gives for a location (giveForecast), kept in
 * Store.shared(FORECASTS) as {Latitude, Longitude, Date (epoch seconds), Weather, EveningWeather,
 * MorningTemperature, EveningTemperature (whole degrees Celsius)}. Products are kept in
 * Store.shared(PRODUCTS) with the nine keys the app reads plus Fill (grams) and Types ("horse",
 * "pony" or both); while none were given, suggest chooses from the stand-in's own small list.
 * Both endpoints use one rule for the rug fill a horse needs at a temperature.
 */
public final class Rugs {
    private Rugs() {}

    static final String FORECASTS = "Forecasts";
    static final String PRODUCTS = "Products";
    /** The weather labels of the forecasts (the app shows each with the drawable of that name). */
    public static final List<String> WEATHER = List.of("Clear", "Clouds", "Rain", "Snow", "Fog");
    static final int[] FILLS = {0, 50, 100, 200, 300, 400};
    static final String[] COLOURS = {"#89CC5E", "#C0CA33", "#F9A825", "#FB8C00", "#E53935", "#8E24AA"};
    static final String[] KEYS = {"turnoutBrand", "turnoutName", "small_imgSource", "turnoutDesc", "colour",
            "priceDollar", "priceEuro", "priceSterling", "weightChart"};

    static void register() {
        StubServer.route("/apiv2/GetForecast.php", Rugs::forecast);
        StubServer.route("/suggest", Rugs::suggest);
    }

    /** For runs and tests: one day's forecast at a location. */
    public static void giveForecast(double lat, double lon, long date, String weather, String eveningWeather,
                                    long morningCelsius, long eveningCelsius) {
        if (!WEATHER.contains(weather) || !WEATHER.contains(eveningWeather)) throw new IllegalArgumentException("weather is one of " + WEATHER);
        Store.shared(FORECASTS).add(Store.record("Latitude", lat, "Longitude", lon, "Date", date, "Weather", weather,
                "EveningWeather", eveningWeather, "MorningTemperature", morningCelsius, "EveningTemperature", eveningCelsius));
    }

    /** The index in FILLS of the rug a horse needs at a temperature: one step per 5 degrees below 15 °C. */
    static int fill(double celsius, Map<String, String> horse) {
        double felt = celsius - ("true".equals(horse.get("clipped")) ? 5 : 0)
                - (Integer.parseInt(horse.get("horseCondition")) <= 1 ? 3 : 0) + ("pony".equals(horse.get("horseType")) ? 2 : 0);
        return (int) Math.max(0, Math.min(FILLS.length - 1, Math.ceil((15 - felt) / 5)));
    }

    private static Reply badHorse(Map<String, String> q) {
        if (!"true".equals(q.get("clipped")) && !"false".equals(q.get("clipped"))) return Reply.text(400, "clipped is true or false.");
        if (q.get("horseCondition") == null || !q.get("horseCondition").matches("\\d+")) return Reply.text(400, "horseCondition is a number.");
        if (!"horse".equals(q.get("horseType")) && !"pony".equals(q.get("horseType"))) return Reply.text(400, "horseType is horse or pony.");
        return null;
    }

    /** Query Latitude, Longitude, clipped, horseCondition, horseType; the location's days, earliest first. */
    static Reply forecast(Exchange ex) {
        Map<String, String> q = ex.query();
        Reply bad = badHorse(q);
        if (bad != null) return bad;
        double lat, lon;
        try {
            lat = Double.parseDouble(q.get("Latitude"));
            lon = Double.parseDouble(q.get("Longitude"));
        } catch (RuntimeException e) {
            return Reply.text(400, "Latitude and Longitude are numbers.");
        }
        List<Map<String, Object>> days = new ArrayList<>();
        for (Map<String, Object> f : Store.shared(FORECASTS)) {
            if (Math.abs((Double) f.get("Latitude") - lat) < 0.01 && Math.abs((Double) f.get("Longitude") - lon) < 0.01) days.add(f);
        }
        days.sort(Comparator.comparing(f -> (Long) f.get("Date")));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> f : days) {
            int m = fill((Long) f.get("MorningTemperature"), q), e = fill((Long) f.get("EveningTemperature"), q);
            out.add(Store.record("date", f.get("Date"), "weather", f.get("Weather"), "eveningWeather", f.get("EveningWeather"),
                    "morningWeight", FILLS[m], "morningWeightColor", COLOURS[m], "morningTemperature", f.get("MorningTemperature"),
                    "eveningWeight", FILLS[e], "eveningWeightColor", COLOURS[e], "eveningTemperature", f.get("EveningTemperature")));
        }
        return Reply.ok(out);
    }

    /** Query clipped, horseCondition, horseType, temp; the models of the products with the fill needed, for that type. */
    static Reply suggest(Exchange ex) {
        Map<String, String> q = ex.query();
        Reply bad = badHorse(q);
        if (bad != null) return bad;
        double temp;
        try { temp = Double.parseDouble(q.get("temp")); }
        catch (RuntimeException e) { return Reply.text(400, "temp is a number."); }
        int need = FILLS[fill(temp, q)];
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : Store.shared(PRODUCTS).isEmpty() ? ownProducts() : Store.shared(PRODUCTS)) {
            if (((Number) p.get("Fill")).intValue() != need || !String.valueOf(p.get("Types")).contains(q.get("horseType"))) continue;
            Map<String, Object> r = Store.record();
            for (String k : KEYS) r.put(k, String.valueOf(p.get(k)));
            out.add(r);
        }
        return Reply.ok(out);
    }

    /** The fills by temperature for a horse that is neither clipped, thin nor a pony. */
    static String weightChart() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < FILLS.length; i++) {
            if (i > 0) b.append('\n');
            b.append(FILLS[i]).append(" g: ").append(i == 0 ? "15 °C and above" : i == FILLS.length - 1
                    ? "below " + (20 - 5 * i) + " °C" : (15 - 5 * i) + " to " + (20 - 5 * i) + " °C");
        }
        return b.toString();
    }

    private static List<Map<String, Object>> ownProducts() {
        List<Map<String, Object>> l = new ArrayList<>();
        String[][] rows = {
            // brand, name, fill, types, colours, dollar price
            {"Northfield", "Breeze Sheet", "0", "horse,pony", "Navy,Green", "59"},
            {"Northfield", "Shore Lite", "50", "horse,pony", "Navy", "79"},
            {"Meadowline", "Harbour Turnout", "100", "horse,pony", "Black,Burgundy", "99"},
            {"Northfield", "Ridge Medium", "200", "horse", "Navy,Grey", "129"},
            {"Meadowline", "Paddock Medium", "200", "horse,pony", "Black", "119"},
            {"Meadowline", "Summit Heavy", "300", "horse,pony", "Black,Green", "149"},
            {"Northfield", "Polar Extra", "400", "horse", "Navy", "179"},
        };
        for (String[] r : rows) {
            for (String colour : r[4].split(",")) {
                int dollar = Integer.parseInt(r[5]);
                l.add(Store.record("turnoutBrand", r[0], "turnoutName", r[1],
                        "small_imgSource", "https://products-api.example/img/" + r[1].toLowerCase().replace(' ', '_') + ".png",
                        "turnoutDesc", r[1] + ": a " + r[2] + " g turnout rug by " + r[0] + ".", "colour", colour,
                        "priceDollar", dollar + ".00", "priceEuro", (dollar * 92 / 100) + ".00", "priceSterling", (dollar * 79 / 100) + ".00",
                        "weightChart", weightChart(), "Fill", Integer.parseInt(r[2]), "Types", r[3]));
            }
        }
        return l;
    }
}
